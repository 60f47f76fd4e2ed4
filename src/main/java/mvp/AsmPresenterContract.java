package mvp;

import android.content.Intent;

import java.security.Signature;

/**
 * The presenter's own vocabulary. The screen's calls (U3.AsmPresenterContract) reach these methods
 * through the defaults below.
 */
public interface AsmPresenterContract extends U3.AsmPresenterContract {
    void startUiFlow();

    void stopUiFlow();

    void resumeUiFlow();

    void cancelUiFlow();

    void handleIntent(Intent intent, String callerId);

    void handleAuthenticatorResponse(String authResultStr, String appId, String callerId, String authenticatorIndex, String asmRequest);

    void onAuthenticatorError(int errorCode);

    void onClientError(int errorCode);

    void onSignatureReady(Signature signature);

    @Override
    default void handleRequest(Intent intent, String callerId) {
        handleIntent(intent, callerId);
    }

    @Override
    default void handleAuthCommandResponse(String authCommandResponse, String appId, String callerId, String authenticatorIndex, String asmRequest) {
        handleAuthenticatorResponse(authCommandResponse, appId, callerId, authenticatorIndex, asmRequest);
    }

    /** Starting the UI flow shows the transaction text that the command carries. */
    @Override
    default void prepareTransactionConfirmation() {
        startUiFlow();
    }

    @Override
    default void confirmCancel() {
        cancelUiFlow();
    }

    @Override
    default void pauseAuthentication() {
        stopUiFlow();
    }

    @Override
    default void resumeAuthentication() {
        resumeUiFlow();
    }

    @Override
    default void completeAuthentication(Signature signature) {
        onSignatureReady(signature);
    }

    @Override
    default void forceCancel(int errorCode) {
        onClientError(errorCode);
    }

    @Override
    default void cancel(int errorCode) {
        onAuthenticatorError(errorCode);
    }
}
