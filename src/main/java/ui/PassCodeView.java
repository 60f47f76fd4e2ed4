/*
 * Builds the PIN panel and keeps the PIN in app-private shared preferences as a random 16-byte
 * salt and a Base64 SHA-256 over the salt and then the PIN. setStageType must come first, because
 * submit branches on the stored stage. At the register stage it stores a new salt and hash; at any
 * other stage it compares against the stored hash. A PIN that passes hands the signature set
 * earlier through setSignature to the AsmView, and a failing one reports VERIFY_FAIL through the
 * AsmView without handing it on.
 */
package ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.UserVerificationResult;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;

import mvp.AsmView;

/**
 * The PIN authenticator's view. At REGISTER_PASSCODE it sets the PIN (4 digits or more, kept as a
 * salted SHA-256); at VERIFY_PASSCODE it checks it. A good PIN hands the waiting signature to the
 * screen.
 */
public class PassCodeView extends LinearLayout {
    /**
     * Name of the preferences file; KEY_SALT and KEY_HASH are its two entries, written together in
     * one edit on registration.
     */
    private static final String PREFS = "fido_passcode";
    private static final String KEY_SALT = "salt";
    private static final String KEY_HASH = "hash";
    private static final int MIN_LENGTH = 4;

    private final AsmView asmView;
    private final TextView title;
    private final EditText input;
    private final TextView status;
    /**
     * Set by setStageType; it decides which branch submit takes and is reported through its
     * ordinal.
     */
    private AsmUiController.Stage stage;
    /**
     * This panel only hands the signature back through onSignatureReady once the PIN passes.
     */
    private Signature signature;

    public PassCodeView(AsmView view) {
        super(view.getHostActivity());
        asmView = view;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        setPadding(48, 48, 48, 48);
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        title = new TextView(getContext());
        title.setTextColor(Color.BLACK);
        title.setTextSize(18);
        input = new EditText(getContext());
        // Numeric password input: the keyboard offers digits and the text is masked.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        status = new TextView(getContext());
        status.setTextColor(Color.RED);
        Button ok = new Button(getContext());
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so whatever it holds then is what submit
                // checks.
                submit(input.getText().toString());
            }
        });
        addView(title);
        addView(input);
        addView(status);
        addView(ok);
    }

    public static boolean hasPassCode(Context context) {
        // The hash entry alone marks a PIN as set.
        return preferences(context).contains(KEY_HASH);
    }

    public void setStageType(AsmUiController.Stage stage) {
        this.stage = stage;
        title.setText(stage == AsmUiController.Stage.REGISTER_PASSCODE ? "Choose a PIN of 4 digits or more" : "Enter your PIN");
        // Empties the field and the status so nothing from an earlier stage carries over.
        input.setText("");
        status.setText("");
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }

    public void updateStatus(int stage, int event, String message) {
        // Only the message is shown; the status text keeps the red set in the constructor.
        status.setText(message);
    }

    private void submit(String pin) {
        SharedPreferences preferences = preferences(getContext());
        if (stage == AsmUiController.Stage.REGISTER_PASSCODE) {
            // Only the length is checked: "1234" passes and "123" fails. The field is not cleared,
            // so the user can go on typing.
            if (pin.length() < MIN_LENGTH) {
                asmView.updateAuthenticationStatus(stage.ordinal(), UserVerificationResult.VERIFY_FAIL, "Use 4 digits or more");
                return;
            }
            // A fresh salt on every registration, so setting the same PIN again stores a different
            // hash that replaces the old pair.
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the new pair for the next submit or hasPassCode.
            preferences.edit().putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                    .putString(KEY_HASH, hash(salt, pin)).apply();
        } else {
            byte[] salt = Base64.decode(preferences.getString(KEY_SALT, ""), Base64.NO_WRAP);
            // Compares Base64 strings; if no hash is stored, the default null never equals the
            // computed hash.
            if (!hash(salt, pin).equals(preferences.getString(KEY_HASH, null))) {
                // Clears the wrong PIN so the next try starts from an empty field.
                input.setText("");
                asmView.updateAuthenticationStatus(stage.ordinal(), UserVerificationResult.VERIFY_FAIL, "Wrong PIN. Try again.");
                return;
            }
        }
        // Reached both after a new PIN is stored and after a stored PIN matches.
        asmView.onSignatureReady(signature);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The digest covers the salt bytes and then the PIN's UTF-8 bytes. For salt s and PIN "1234"
     * this is Base64 of SHA-256(s followed by 31 32 33 34), with no line breaks.
     */
    private static String hash(byte[] salt, String pin) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return Base64.encodeToString(digest.digest(pin.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            // Wraps the checked exceptions of getInstance, so callers have nothing to catch.
            throw new IllegalStateException(e);
        }
    }
}
