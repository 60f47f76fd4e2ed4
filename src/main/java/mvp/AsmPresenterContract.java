/*
 * Lets the ASM screen drive a presenter with the screen's own call names. Each default method
 * forwards to one abstract method, so an implementation supplies only the abstract set. Overriding
 * a default replaces the forwarding for that one call.
 */
package mvp;

import android.content.Intent;

import java.security.Signature;

/**
 * The presenter as the ASM screen calls it. The screen's calls reach the presenter's own methods
 * through the defaults below.
 */
public interface AsmPresenterContract {
    void startUiFlow();

    void stopUiFlow();

    void resumeUiFlow();

    void cancelUiFlow();

    void handleIntent(Intent intent, String callerId);

    void handleAuthenticatorResponse(String authResultStr, String appId, String callerId, String authenticatorIndex, String asmRequest);

    void onAuthenticatorError(int errorCode);

    void onClientError(int errorCode);

    void onSignatureReady(Signature signature);

    default void handleRequest(Intent intent, String callerId) {
        handleIntent(intent, callerId);
    }

    default void handleAuthCommandResponse(String authCommandResponse, String appId, String callerId, String authenticatorIndex, String asmRequest) {
        handleAuthenticatorResponse(authCommandResponse, appId, callerId, authenticatorIndex, asmRequest);
    }

    /** Starting the UI flow shows the transaction text that the command carries. */
    default void prepareTransactionConfirmation() {
        startUiFlow();
    }

    default void confirmCancel() {
        cancelUiFlow();
    }

    /**
     * Pausing and resuming map to stopping and resuming the UI flow, not to cancelling it.
     */
    default void pauseAuthentication() {
        stopUiFlow();
    }

    default void resumeAuthentication() {
        resumeUiFlow();
    }

    default void completeAuthentication(Signature signature) {
        onSignatureReady(signature);
    }

    /**
     * A forced cancel is reported as a client error, while cancel below goes to
     * onAuthenticatorError. The error code passes through unchanged in both cases.
     */
    default void forceCancel(int errorCode) {
        onClientError(errorCode);
    }

    default void cancel(int errorCode) {
        onAuthenticatorError(errorCode);
    }
}
