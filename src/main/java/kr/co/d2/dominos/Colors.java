/*
 * Holds named int values for colour entries as public static fields that callers read directly;
 * the class is final but the fields are not, so any code can reassign them. From rgb_000000 on,
 * values climb by exactly one in name order.
 */
package kr.co.d2.dominos;

public final class Colors {
    public static int colorAccent = 2131034164;
    public static int colorPrimary = 2131034165;
    public static int colorPrimaryDark = 2131034166;
    public static int default_dim = 2131034188;
    public static int dim_70 = 2131034227;
    public static int rgb_000000 = 2131034906;
    public static int rgb_0078ae = 2131034907;
    public static int rgb_0d4380 = 2131034908;
    public static int rgb_111111 = 2131034909;
    public static int rgb_38474f = 2131034910;
    public static int rgb_554b3c = 2131034911;
    public static int rgb_767067 = 2131034912;
    public static int rgb_808486 = 2131034913;
    public static int rgb_888888 = 2131034914;
    public static int rgb_aaaaaa = 2131034915;
    public static int rgb_bebebe = 2131034916;
    public static int rgb_dd0000 = 2131034917;
    /**
     * rgb_ddd and rgb_dddddd are distinct fields with different values.
     */
    public static int rgb_ddd = 2131034918;
    public static int rgb_dddddd = 2131034919;
    public static int rgb_e2e2e2 = 2131034920;
    public static int rgb_e51937 = 2131034921;
    public static int rgb_ecede9 = 2131034922;
    public static int rgb_eeece9 = 2131034923;
    public static int rgb_f06418 = 2131034924;
    public static int rgb_f5f5f5 = 2131034925;
    /**
     * rgb_ff1338 and rgb_ff143c likewise differ, by one.
     */
    public static int rgb_ff1338 = 2131034926;
    public static int rgb_ff143c = 2131034927;
    public static int rgb_ffffff = 2131034928;
    
}
