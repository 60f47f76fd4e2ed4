/*
 * Base for FIDO UAF client operations that run as an Android activity. The constructors build a
 * FIDO_OPERATION intent aimed explicitly at the bundled combo activity and add the intent type
 * and, depending on the overload, the protocol message, a response code or channel bindings.
 * execute() launches it with the code from setRequestCode, and the host activity must pass its
 * activity result to setResult, which checks the returned extras and calls either the subclass's
 * handleSuccess or the callback's onError. setOperationCallback must be called before a result or
 * an error is delivered.
 */
package com.skplanet.fido.uaf.tidclient.operataion;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BaseBundle;

import com.skplanet.fido.uaf.tidclient.UafIntentType;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.util.AppLogger;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

abstract class AbstractOperation implements Operation {
    protected abstract String getTag();

    /**
     * getErrorCode compares this with the returned UAFIntentType extra; the default throws, so a
     * subclass that receives results must override it.
     */
    protected String getUafIntentType() {
        throw new UnsupportedOperationException();
    }

    /**
     * setResult calls this only when both the activity result code and the returned errorCode
     * report success.
     */
    protected void handleSuccess(final Intent intent) {
        throw new UnsupportedOperationException();
    }

    private static final String SKP_FIDO_COMBO_CLASS_NAME = "com.skplanet.fido.uaf.tidclient.combolib.ComboActivity";

    /**
     * getTag() runs here while the base class is still being built, so an override that reads
     * subclass instance fields sees their default values.
     */
    private String TAG = getTag();
    private OperationCallback mOperationCallback;
    private int mRequestCode;
    protected Activity mActivity;
    protected Intent mIntent;

    AbstractOperation(final Activity activity, final int uafIntentType, final boolean invokeFidoListMatcher) {
        mActivity = activity;

        mIntent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
        mIntent.setType("application/fido.uaf_client+json");
        // setClassName with a Context uses that context's package, so the intent resolves to this
        // combo activity inside the calling app.
        mIntent.setClassName(mActivity, SKP_FIDO_COMBO_CLASS_NAME);
        mIntent.putExtra("UAFIntentType", UafIntentType.valueOf(uafIntentType));
    }

    AbstractOperation(final Activity activity, final int uafIntentType, final String uafProtocolMessage,
            final boolean invokeFidoListMatcher) {
        this(activity, uafIntentType, invokeFidoListMatcher);
        mIntent.putExtra("message", uafProtocolMessage);
    }

    AbstractOperation(final Activity activity, final int uafIntentType, final String uafProtocolMessage,
            final int fidoResponseCode, final boolean invokeFidoListMatcher) {
        this(activity, uafIntentType, uafProtocolMessage, invokeFidoListMatcher);
        // Stored as a short, so values outside -32768 to 32767 wrap: 40000 becomes -25536.
        mIntent.putExtra("responseCode", (short) fidoResponseCode);
    }

    AbstractOperation(final Activity activity, final int uafIntentType, final String uafProtocolMessage,
            final String channelBindings, final boolean invokeFidoListMatcher) {
        this(activity, uafIntentType, uafProtocolMessage, invokeFidoListMatcher);
        mIntent.putExtra("channelBindings", channelBindings);
    }

    /**
     * A null intent, a missing or mismatched UAFIntentType, or a null or empty componentName each
     * give ERR_UNKNOWN. Otherwise the short errorCode extra is widened to int, and ERR_UNKNOWN is
     * used when that extra is absent.
     */
    private int getErrorCode(final Intent intentData) {
        if (intentData == null) {
            AppLogger.debug(TAG, "Intent data is null");
            return AuthenticatorStatus.ERR_UNKNOWN.getCode();
        }

        final String uafIntentType = intentData.getStringExtra("UAFIntentType");

        if (uafIntentType == null || uafIntentType.equals(getUafIntentType()) == false) {
            AppLogger.info(TAG, "UafIntentType is null or received UafIntentType differs from request");
            return AuthenticatorStatus.ERR_UNKNOWN.getCode();
        }

        final String componentName = intentData.getStringExtra("componentName");
        if (componentName == null || componentName.equals("")) {
            AppLogger.info(TAG, "Invalid component name of FIDO Client");
            return AuthenticatorStatus.ERR_UNKNOWN.getCode();
        }

        return intentData.getShortExtra("errorCode", (short) AuthenticatorStatus.ERR_UNKNOWN.getCode());
    }

    private List<ResolveInfo> getListOfInstalledFIDOClient() {
        final PackageManager pm = mActivity.getPackageManager();
        return pm.queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /**
     * Takes the first activity the package manager resolves for mIntent and returns null when none
     * resolves.
     */
    private ComponentName getSelectedFIDOClientComponentName() {
        final List<ResolveInfo> componentNameList = getListOfInstalledFIDOClient();
        ComponentName componentName = null;

        if (componentNameList.size() > 0) {
            final ResolveInfo resolveInfo = componentNameList.get(0);
            final ActivityInfo activityInfo = resolveInfo.activityInfo;
            AppLogger.info(TAG,"Package Name: " +  activityInfo.packageName);
            AppLogger.info(TAG,"Name: " + activityInfo.name);

            componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
        }
        return componentName;
    }

    /**
     * mOperationCallback must already be set through setOperationCallback, or this call fails.
     */
    protected void invokeOnComplete(final String message) {
        mOperationCallback.onComplete(message);
    }

    protected void invokeOnError(final int errorCode) {
        mOperationCallback.onError(errorCode);
    }

    protected void setOperationCallback(final OperationCallback operationCallback) {
        mOperationCallback = operationCallback;
    }

    /**
     * Logs every extra as [key=value] at debug level, and logs nothing when there is no intent or it
     * has no extras.
     */
    public void dumpIntent(final Intent intentData) {
        final BaseBundle extras = intentData == null ? null : intentData.getExtras();
        if (extras != null) {
            final Set<String> keySet = extras.keySet();
            final Iterator<String> iterator = keySet.iterator();
            final String tag = TAG;

            AppLogger.debug(tag, "Dumping Intent start");
            while (iterator.hasNext()) {
                final String key = iterator.next();
                AppLogger.debug(tag, "[" + key + "=" + extras.get(key) + "]");
            }
            AppLogger.debug(tag, "Dumping Intent end");

        }
    }

    public boolean execute() {
        try {
            // When no activity matches, startActivityForResult throws ActivityNotFoundException;
            // it is caught and reported as false, and no callback is invoked.
            mActivity.startActivityForResult(mIntent, mRequestCode);
            return true;

        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public Operation setRequestCode(final int code) {
        mRequestCode = code;

        // Returns this instance so a caller can chain further calls.
        return AbstractOperation.this;
    }

    public void setResult(final int requestCode, final int resultCode, final Intent IntentData) {
        AppLogger.debug(TAG, "setResult requestCode: " + requestCode + ", resultCode: " + resultCode + ", IntentData: ");
        dumpIntent(IntentData);

        int errorCode = getErrorCode(IntentData);
        // Both checks must pass. RESULT_OK with ERR_UNKNOWN goes to invokeOnError, and so does
        // RESULT_CANCELED with an OK errorCode, in which case the error callback receives the OK
        // code itself.
        if (AuthenticatorStatus.OK.getCode() == errorCode && Activity.RESULT_OK == resultCode) {
            handleSuccess(IntentData);
        } else {
            invokeOnError(errorCode);
        }
    }
}
