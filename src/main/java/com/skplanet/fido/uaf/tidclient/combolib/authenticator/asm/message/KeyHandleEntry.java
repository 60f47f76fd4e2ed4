/*
 * Pairs a user name with a key handle. Both are byte arrays stored and returned by reference, so
 * changing an array returned by a getter changes the entry.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message;

/** One user's key handle, as the authenticator lists them for a choice. */
public class KeyHandleEntry {
    private final byte[] userName;
    private final byte[] keyHandle;

    public KeyHandleEntry(byte[] userName, byte[] keyHandle) {
        this.userName = userName;
        this.keyHandle = keyHandle;
    }

    public byte[] getUserName() {
        return userName;
    }

    public byte[] getKeyHandle() {
        return keyHandle;
    }
}
