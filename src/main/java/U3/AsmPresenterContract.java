package U3;

import android.content.Intent;

import java.security.Signature;

/** The presenter as the ASM screen calls it. */
public interface AsmPresenterContract {
    void handleRequest(Intent intent, String callerId);

    void handleAuthCommandResponse(String authCommandResponse, String appId, String callerId, String authenticatorIndex, String asmRequest);

    void prepareTransactionConfirmation();

    void confirmCancel();

    void pauseAuthentication();

    void resumeAuthentication();

    void completeAuthentication(Signature signature);

    void forceCancel(int errorCode);

    void cancel(int errorCode);
}
