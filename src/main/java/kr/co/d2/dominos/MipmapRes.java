/*
 * Holds one public static, non-final int field, ic_launcher.
 */
package kr.co.d2.dominos;

public final class MipmapRes {
    public static int ic_launcher = 2131623936;
    
}
