/*
 * Shares three string values through public static fields that are not final.
 */
package kr.co.d2.dominos;

public class StorageKeys {

    public static String cookieKey = "cookie";
    public static String expiresKey = "expires";

    public static String pushLinkKey = "pushLink";

}
