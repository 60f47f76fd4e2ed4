/*
 * Shows the content bytes as UTF-8 text in an alert with a fixed title and an OK button whose null
 * listener only dismisses it. The bytes travel in the fragment's arguments bundle, which is kept
 * when the fragment is recreated. For that reason the fragment is built through create; with the
 * bare constructor onCreateDialog finds no arguments.
 */
package ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

/** Shows the transaction text that the user confirms by verifying. */
public class TransactionDialog extends DialogFragment {
    private static final String KEY_CONTENT = "content";

    public static TransactionDialog create(byte[] content) {
        TransactionDialog dialog = new TransactionDialog();
        Bundle arguments = new Bundle();
        arguments.putByteArray(KEY_CONTENT, content);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        byte[] content = getArguments().getByteArray(KEY_CONTENT);
        return new AlertDialog.Builder(getActivity())
                .setTitle("Transaction")
                .setMessage(new String(content, StandardCharsets.UTF_8))
                .setPositiveButton("OK", null)
                .create();
    }
}
