/*
 * Adds where an authenticator lives: its index within its ASM, and that ASM's flattened
 * ComponentName, which GetInfoRequest writes in.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.Authenticator;

/** An authenticator as an ASM reported it, with its index there and the ASM that serves it. */
public class AuthenticatorInfo extends Authenticator {
    public int authenticatorIndex;
    public String asmComponent;

    public String getTitle() {
        return title;
    }
}
