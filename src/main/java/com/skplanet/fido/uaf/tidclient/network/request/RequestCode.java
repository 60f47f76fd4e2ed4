/*
 * Defines seven request-type constants, 0 to 6, and turns them into text in two ways. valueOf
 * returns the constant's own name from a static table, so 2 gives "REGISTER". getOperation returns
 * a short operation label, so 2 gives "Reg".
 */
package com.skplanet.fido.uaf.tidclient.network.request;

import java.util.HashMap;
import java.util.Map;

public class RequestCode {
    /**
     * Throwing here stops even reflective instantiation, since the class is meant to be used only
     * through its statics.
     */
    private RequestCode() {
        throw new AssertionError();
    }

    public static final int CHECK_POLICY = 0;
    public static final int DISCOVER = 1;
    public static final int REGISTER = 2;
    public static final int AUTHENTICATE = 3;
    public static final int TRANSACTION_CONFIRM = 4;
    public static final int DEREGISTER = 5;
    public static final int NOTIFY = 6;
    
    private static Map<Integer, String> mRequestCode;
    
    static {
        mRequestCode = new HashMap<Integer, String>();
        mRequestCode.put(CHECK_POLICY, "CHECK_POLICY");
        mRequestCode.put(DISCOVER, "DISCOVER");
        mRequestCode.put(REGISTER, "REGISTER");
        mRequestCode.put(AUTHENTICATE, "AUTHENTICATE");
        mRequestCode.put(TRANSACTION_CONFIRM, "TRANSACTION_CONFIRM");
        mRequestCode.put(DEREGISTER, "DEREGISTER");
        mRequestCode.put(NOTIFY, "NOTIFY");
    }
    
    /**
     * Accepts null and returns false for it.
     */
    public static boolean contains(final Integer code) {
        if (code != null && mRequestCode.containsKey(code) == true) {
            return true;
        }
        
        return false;
    }
    
    /**
     * TRANSACTION_CONFIRM shares the "Auth" label with AUTHENTICATE, and NOTIFY has no case, so 6
     * returns "undefined" just like an unknown code such as 9.
     */
    public static String getOperation(int code) {
        switch (code) {
            case RequestCode.CHECK_POLICY:
                return "CheckPolicy";
            case RequestCode.DISCOVER:
                return "Discover";
            case RequestCode.REGISTER:
                return "Reg";
            case RequestCode.AUTHENTICATE:
                return "Auth";
            case RequestCode.TRANSACTION_CONFIRM:
                return "Auth";
            case RequestCode.DEREGISTER:
                return "Dereg";

            default:
                return "undefined";
        }
    }
    
    /**
     * A null or unknown code gives "" rather than null.
     */
    public static String valueOf(final Integer code) {
        if (code != null && contains(code) == true) {
            return mRequestCode.get(code);
        }
        return "";
    }
}
