/*
 * Builds the popup's layout in code: an optional title, the message and a row of buttons, stacked
 * vertically with 16dp padding, and with the platform title bar removed.
 */
package tid.sktelecom.ssolib.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A message with one button (TYPE_ONE_BUTTON) or two (TYPE_TWO_BUTTON, left and right). */
public class PopupDialog extends Dialog {
    public static final int TYPE_ONE_BUTTON = 1;
    public static final int TYPE_TWO_BUTTON = 2;

    public PopupDialog(Context context, int type, String title, String message, String button, View.OnClickListener listener) {
        // A one-button popup, with null as the right button's text and listener.
        this(context, type, title, message, button, null, listener, null);
    }

    public PopupDialog(Context context, int type, String title, String message, String leftButton, String rightButton,
                       View.OnClickListener leftListener, View.OnClickListener rightListener) {
        super(context);
        // requestWindowFeature must run before setContentView below, or the call fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at density 2.0 the padding is 32 px on each side.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad, pad, pad);
        // A null title adds no view, so the message sits at the top.
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            // The size is in sp, so it follows the user's font scale.
            titleView.setTextSize(18);
            body.addView(titleView);
        }
        TextView messageView = new TextView(context);
        messageView.setText(message);
        body.addView(messageView);
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(button(context, leftButton, leftListener));
        // Any type other than TYPE_TWO_BUTTON shows only the left button.
        if (type == TYPE_TWO_BUTTON) {
            buttons.addView(button(context, rightButton, rightListener));
        }
        body.addView(buttons);
        setContentView(body);
    }

    private static Button button(Context context, String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }
}
