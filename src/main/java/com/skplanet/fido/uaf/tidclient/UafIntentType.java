/*
 * Gives plain int names to the UAF client's intent types and turns them back into the enum names
 * that the client reads.
 */
package com.skplanet.fido.uaf.tidclient;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFIntentType;

/** The UAF client intent types by number, for the RP side's operations. */
public final class UafIntentType {
    public static final int DISCOVER = 0;
    public static final int DISCOVER_RESULT = 1;
    public static final int CHECK_POLICY = 2;
    public static final int CHECK_POLICY_RESULT = 3;
    public static final int UAF_OPERATION = 4;
    public static final int UAF_OPERATION_RESULT = 5;
    public static final int UAF_OPERATION_COMPLETION_STATUS = 6;

    private UafIntentType() {
    }

    /** The intent type's name, as the client reads the UAFIntentType extra. */
    public static String valueOf(int type) {
        // Maps a number by its position in UAFIntentType's declaration order, so these constants
        // must follow that order. A number outside the range throws
        // ArrayIndexOutOfBoundsException.
        return UAFIntentType.values()[type].name();
    }
}
