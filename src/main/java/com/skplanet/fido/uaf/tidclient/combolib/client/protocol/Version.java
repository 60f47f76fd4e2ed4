/*
 * Major and minor held as boxed Shorts, so either can be null after parsing. The setters take
 * primitives and so can never store null.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

/** A UAF protocol or client version. */
public class Version {
    private Short major;
    private Short minor;

    public Version(Short major, Short minor) {
        this.major = major;
        this.minor = minor;
    }

    public Short getMajor() {
        return major;
    }

    public Short getMinor() {
        return minor;
    }

    public void setMajor(short major) {
        this.major = major;
    }

    public void setMinor(short minor) {
        this.minor = minor;
    }
}
