/*
 * The two outcomes of an operation: a message string on completion, or an integer error code.
 */
package com.skplanet.fido.uaf.tidclient.operataion;

/** The outcome of an operation: the client's message, or its error code. */
public interface OperationCallback {
    void onComplete(String message);

    void onError(int errorCode);
}
