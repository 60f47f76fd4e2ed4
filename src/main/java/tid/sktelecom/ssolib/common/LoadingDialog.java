/*
 * A spinner dialog whose show and hide calls can repeat freely, because each one checks isShowing
 * first.
 */
package tid.sktelecom.ssolib.common;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/** A spinner over the screen while the SDK waits; the user can cancel it with back. */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
        setCancelable(true);
    }

    /** Shows the spinner; a style other than -1 is the dialog window's animation style. */
    public void showWithStyle(int style) {
        // A style of -1 keeps the default animation. The window is checked because getWindow can
        // return null.
        if (style != -1 && getWindow() != null) {
            getWindow().setWindowAnimations(style);
        }
        showLoading();
    }

    public void showLoading() {
        if (!isShowing()) {
            show();
        }
    }

    public void hideLoading() {
        if (isShowing()) {
            dismiss();
        }
    }
}
