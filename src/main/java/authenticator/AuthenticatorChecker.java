/*
 * Answers whether an authenticator index can be used right now by returning it boxed, or null when
 * it cannot. The fingerprint check asks FingerprintManager again on every call and keeps nothing
 * between calls.
 */
package authenticator;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import ui.AsmUiController;

/** Which of this app's authenticators can be used now: 0 fingerprint (a finger enrolled), 1 PIN. */
public class AuthenticatorChecker {
    private final Context context;

    public AuthenticatorChecker(Context context) {
        this.context = context;
    }

    /** The authenticator's index when it can be used, else null. */
    public Object getAuthenticator(int index) {
        if (index == AsmUiController.PASSCODE_INDEX) {
            return index;
        }
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        // Any index other than the two known ones yields null. A device without the fingerprint
        // service also yields null, because the service lookup then returns a null manager.
        boolean ready = index == AsmUiController.FINGERPRINT_INDEX && manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        return ready ? index : null;
    }
}
