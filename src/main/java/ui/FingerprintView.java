/*
 * Builds a white, centered vertical panel in code, with a large black title line over a gray
 * status line. setStageType sets the title from the stage and clears the status. updateStatus then
 * shows each touch result: green for success, gray for help and red for anything else.
 */
package ui;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.UserVerificationResult;

import mvp.AsmView;

/** The fingerprint prompt: what to do at this stage and how the last touch went. */
public class FingerprintView extends LinearLayout {
    private final TextView title;
    private final TextView status;

    public FingerprintView(AsmView view) {
        super(view.getHostActivity());
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        setPadding(48, 48, 48, 48);
        // These are RelativeLayout parameters, so they are read by a RelativeLayout parent; the
        // panel spans its width and is as tall as its two lines.
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        title = new TextView(getContext());
        title.setTextColor(Color.BLACK);
        title.setTextSize(18);
        status = new TextView(getContext());
        status.setTextColor(Color.DKGRAY);
        addView(title);
        addView(status);
    }

    public void setStageType(AsmUiController.Stage stage) {
        // Only the fingerprint-registration stage gets the register text; every other stage value
        // shows the sign-in text.
        title.setText(stage == AsmUiController.Stage.VERITY_REG_FINGERPRINT
                ? "Touch the sensor to register your fingerprint" : "Touch the sensor to sign in");
        // Clears the status so the message from the previous stage does not stay on screen.
        status.setText("");
    }

    public void updateStatus(int stage, int event, String message) {
        status.setText(message);
        status.setTextColor(event == UserVerificationResult.VERIFY_SUCCESS ? Color.rgb(0, 128, 0)
                : event == UserVerificationResult.VERIFY_HELP ? Color.DKGRAY : Color.RED);
    }
}
