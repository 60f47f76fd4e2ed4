/*
 * Holds four named int values as public static fields that callers read directly.
 */
package kr.co.d2.dominos;

public final class Styles {
    public static int AppTheme = 2131886091;
    public static int TextInCellDescription = 2131886670;
    public static int TextInCellTitle = 2131886671;
    public static int TranslucentDialog = 2131886892;
    
}
