/*
 * Layout resource ids held as static ints. Screens and dialogs pass them to setContentView, as
 * PopupDialog does with its web dialog layout.
 */
package kr.co.d2.dominos;

/**
 * The fields are non-final ints and can be reassigned at runtime. Values are unevenly spaced.
 */
public final class LayoutRes {
    public static int activity_gps_agree = 2131492892;
    public static int activity_main = 2131492894;
    public static int activity_permission_confirm_new = 2131492896;
    public static int activity_setting = 2131492897;
    public static int view_progress_dialog = 2131492996;
    public static int window_open_webview_dialog_layout = 2131492997;
    
}
