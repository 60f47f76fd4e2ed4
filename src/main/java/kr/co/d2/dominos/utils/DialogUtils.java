/*
 * Builds the push-result alert from string resources. Its message is the push kind and the agreed
 * or refused state, joined by a space.
 */
package kr.co.d2.dominos.utils;

import android.app.AlertDialog;
import android.content.Context;

import kr.co.d2.dominos.StringRes;

/** Dialogs shared by the screens. */
public final class DialogUtils {

    private DialogUtils() {
    }

    /** Tells the result of a consent change: which push (info or ad) was agreed or refused. */
    public static void showPushResult(Context context, boolean agree, boolean isInfo) {
        String kind = context.getString(isInfo ? StringRes.setting_push_info : StringRes.setting_push_adver);
        String state = context.getString(agree ? StringRes.push_receive_agree : StringRes.push_receive_degree);
        // The confirm button has no listener, so pressing it only closes the dialog. The context
        // must be able to show windows, as an Activity can.
        new AlertDialog.Builder(context)
                .setTitle(StringRes.push_title_text)
                .setMessage(kind + " " + state)
                .setPositiveButton(StringRes.action_confirm, null)
                .show();
    }
}
