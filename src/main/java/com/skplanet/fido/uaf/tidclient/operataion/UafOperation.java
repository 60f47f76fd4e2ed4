/*
 * Builds a UAF_OPERATION intent for the UAF client through AbstractOperation. It adds the user
 * name and the current and next authenticator kinds as extras, and reports the client's reply
 * message through the OperationCallback.
 */
package com.skplanet.fido.uaf.tidclient.operataion;

import android.app.Activity;
import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.UafIntentType;

/**
 * A UAF_OPERATION: hands the server's UAF request message to the client, with the user and the
 * authenticator kinds to use, and completes with the client's UAF response message.
 */
public class UafOperation extends AbstractOperation {
    public UafOperation(Activity activity, String uafMessage, String userName, String fidoType, String nextFidoType,
            OperationCallback callback) {
        super(activity, UafIntentType.UAF_OPERATION, uafMessage, "{}", false);
        // mIntent comes from the base class and exists only once super has run, so the extras are
        // added after it, next to the UAF message.
        mIntent.putExtra("userName", userName);
        mIntent.putExtra("fidoType", fidoType);
        mIntent.putExtra("nextFidoType", nextFidoType);
        setOperationCallback(callback);
    }

    @Override
    protected String getTag() {
        return "UafOperation";
    }

    @Override
    protected String getUafIntentType() {
        return UafIntentType.valueOf(UafIntentType.UAF_OPERATION_RESULT);
    }

    @Override
    protected void handleSuccess(Intent intent) {
        // If the reply has no message extra, getStringExtra returns null and onComplete receives
        // null.
        invokeOnComplete(intent.getStringExtra("message"));
    }
}
