/*
 * Lists what the presenter and the authenticator need from the ASM screen: its host activity and
 * context, the user and FIDO type values, the view to show for each stage, and the calls that
 * report status and end the flow.
 */
package mvp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.security.Signature;

import ui.AsmUiController;

/** The ASM screen as the presenter and the authenticator see it. */
public interface AsmView {
    void onAuthenticatorResult(Intent data);

    Activity getHostActivity();

    String getUserName();

    String getFidoType();

    String getNextFidoType();

    void showFingerprintView(AsmUiController.Stage stage, boolean txConfirmation);

    void showPassCodeView(Signature signature, AsmUiController.Stage stage);

    void showTransactionConfirmation(byte[] description);

    void onSignatureReady(Signature signature);

    void updateAuthenticationStatus(int stage, int event, CharSequence message);

    void endAuthentication(boolean force, int errorCode);

    Context getAppContext();

    /**
     * Alias of getAppContext, as getActivity below is of getHostActivity.
     */
    default Context getContext() {
        return getAppContext();
    }

    default Activity getActivity() {
        return getHostActivity();
    }
}
