/*
 * Wraps AlertDialog.Builder in a chained API whose button listeners are View.OnClickListener, and
 * adapts each one so it receives the dialog's button view. Set the message and buttons first, then
 * call show, which builds and displays the dialog.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** A message dialog with up to two buttons; a button's listener gets the button view. */
public class AppDialog {
    private final AlertDialog.Builder builder;

    public AppDialog(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public AppDialog setMessage(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public AppDialog setPositiveButton(CharSequence text, View.OnClickListener listener) {
        builder.setPositiveButton(text, toDialogListener(listener));
        return this;
    }

    public AppDialog setNegativeButton(CharSequence text, View.OnClickListener listener) {
        builder.setNegativeButton(text, toDialogListener(listener));
        return this;
    }

    public AlertDialog show() {
        return builder.show();
    }

    private static DialogInterface.OnClickListener toDialogListener(final View.OnClickListener listener) {
        // A null listener stays null, so that button only dismisses the dialog.
        if (listener == null) {
            return null;
        }
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getButton maps which, such as BUTTON_POSITIVE, to its Button. The cast holds
                // because this builder only creates an AlertDialog.
                listener.onClick(((AlertDialog) dialog).getButton(which));
            }
        };
    }
}
