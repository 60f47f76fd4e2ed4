/*
 * Hosts the ASM screen: it checks who started it, hands the request to an ASMPresenter, and shows
 * the fingerprint or passcode view the presenter asks for through the AsmView callbacks. onCreate
 * builds both views and the hidden title bar, reads the userName, fidoType and nextFidoType
 * extras, then encodes the calling package's signing certificate and either passes it with the
 * intent to the presenter or cancels. The currentAuthentication field records which view is
 * active; status updates, pause handling and cancellation read or clear it. Back key and close
 * button cancels go through endAuthentication, and a RESULT_OK reply with request code 0 is
 * forwarded to the presenter.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import common.SignatureEncoder;
import common.DebugLogger;

import mvp.AsmPresenterContract;
import mvp.AsmView;

import ui.AsmUiController;
import ui.FingerprintView;
import ui.PassCodeView;
import ui.TransactionDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.util.AppDialog;
import com.skplanet.fido.uaf.tidclient.util.AppLogger;
import com.skplanet.fido.uaf.tidclient.util.DeviceIdProvider;
import com.skplanet.fido.uaf.tidclient.util.UafBaseActivity;
import com.skplanet.fido.uaf.tidclient.util.UiStrings;

import java.security.Signature;

import tid.sktelecom.ssolib.R;

public class ASMActivity extends UafBaseActivity implements AsmView {
    private static final String logTag = "ASMActivity";

    private AsmPresenterContract presenter;
    private String userName;
    private String fidoType;
    private String nextFidoType;
    /**
     * Last stage shown; back and close handling ask for confirmation only in
     * VERITY_REG_FINGERPRINT.
     */
    private AsmUiController.Stage currentStage;

    private RelativeLayout contentLayout;
    private FingerprintView fingerprintView;
    private PassCodeView passCodeView;
    private View titleBar;
    /**
     * Either "Fingerprint Authentication" or "passCode Authentication", or null when no view is
     * active; updateAuthenticationStatus matches these exact strings, so both places must change
     * together.
     */
    private String currentAuthentication;
    private TransactionDialog transactionDialog;

    /**
     * Returns the package's first signing certificate encoded by SignatureEncoder, or null when
     * the package is not found; only signatures[0] is read.
     */
    private String getPackageSignature(String packageName) {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            android.content.pm.Signature signature = info.signatures[0];

            return SignatureEncoder.encode(signature.toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Without a signature the request never reaches the presenter and the caller receives
     * RESULT_CANCELED.
     */
    private void handleCallingPackage(Intent intent) {
        String callingPackage = getCallingPackage();
        String signature = getPackageSignature(callingPackage);
        if (signature != null) {
            presenter.handleRequest(intent, signature);
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Forwards a reply only when it carries AuthCommandResponse; the other four extras are passed
     * as read and may be null, and a reply without that extra sets no result.
     */
    @Override
    public void onAuthenticatorResult(Intent data) {
        DebugLogger.log(logTag, data);

        if (data.hasExtra("AuthCommandResponse")) {
            String authCommandResponse = data.getStringExtra("AuthCommandResponse");
            String appID = data.getStringExtra("AppID");
            String callerID = data.getStringExtra("CallerID");
            String authenticatorIndex = data.getStringExtra("AuthenticatorIndex");
            String asmRequest = data.getStringExtra("ASMRequest");
            presenter.handleAuthCommandResponse(authCommandResponse, appID, callerID, authenticatorIndex, asmRequest);
        }
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getFidoType() {
        return fidoType;
    }

    @Override
    public String getNextFidoType() {
        // Null and empty both come back as the empty string, so callers never see null.
        if (TextUtils.isEmpty(nextFidoType)) {
            return "";
        }

        return nextFidoType;
    }

    @Override
    public void showFingerprintView(AsmUiController.Stage stage, boolean txConfirmation) {
        // Transaction confirmation is prepared before the view is added; the title bar, hidden
        // since onCreate, appears only now.
        if (txConfirmation) {
            presenter.prepareTransactionConfirmation();
        }

        currentStage = stage;
        fingerprintView.setStageType(stage);
        contentLayout.addView(fingerprintView);
        currentAuthentication = "Fingerprint Authentication";
        titleBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or result, including a user back-out, cancels this activity
        // toward its own caller.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            onAuthenticatorResult(data);
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Asks first only in the fingerprint registration stage with a view on screen, letting the
        // presenter handle the confirmed cancel. Otherwise it ends at once as a forced
        // USER_FORCE_CANCEL; super is never called, so the default finish does not happen.
        if (currentStage == AsmUiController.Stage.VERITY_REG_FINGERPRINT) {
            if (contentLayout != null && contentLayout.getChildCount() > 0) {
                AppDialog dialog = new AppDialog(this);
                dialog.setMessage(UiStrings.cancelConfirmMessage());
                dialog.setPositiveButton(UiStrings.confirmText(), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.confirmCancel();
                    }
                });
                dialog.setNegativeButton(UiStrings.cancelText(), null);
                dialog.show();
                return;
            }
        }
        boolean isConfirmed = true;
        int errorCode = AuthenticatorStatus.USER_FORCE_CANCEL.getCode();
        endAuthentication(isConfirmed, errorCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An IllegalStateException from the orientation request is ignored so setup continues.
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException e) {
        }

        setContentView(R.layout.fido_combo_activity_main);

        Intent intent = getIntent();
        DebugLogger.log(logTag, intent);

        contentLayout = (RelativeLayout) findViewById(R.id.content);
        fingerprintView = new FingerprintView((AsmView) this);
        passCodeView = new PassCodeView((AsmView) this);
        titleBar = (View) findViewById(R.id.titleBar);
        titleBar.setVisibility(View.GONE);

        View closeButton = (View) titleBar.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike onBackPressed, this checks only the stage, not whether a view is on
                // screen, and a confirmed cancel calls endAuthentication instead of
                // presenter.confirmCancel.
                if (currentStage == AsmUiController.Stage.VERITY_REG_FINGERPRINT) {
                    AppDialog dialog = new AppDialog(ASMActivity.this);
                    dialog.setMessage(UiStrings.cancelConfirmMessage());
                    dialog.setPositiveButton(UiStrings.confirmText(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean isConfirmed = true;
                            int errorCode = AuthenticatorStatus.USER_FORCE_CANCEL.getCode();
                            endAuthentication(isConfirmed, errorCode);
                        }
                    });
                    dialog.setNegativeButton(UiStrings.cancelText(), null);
                    dialog.show();
                } else {
                    boolean isConfirmed = true;
                    int errorCode = AuthenticatorStatus.USER_FORCE_CANCEL.getCode();
                    endAuthentication(isConfirmed, errorCode);
                }
            }
        });

        presenter = new ASMPresenter(this);

        userName = getIntent().getStringExtra("userName");
        fidoType = getIntent().getStringExtra("fidoType");
        nextFidoType = getIntent().getStringExtra("nextFidoType");

        // Runs last so that the presenter and the extra fields are in place before the request is
        // handed over.
        handleCallingPackage(intent);
    }

    /**
     * activity pause life-cycle callback
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.i(logTag, "PAUSE EVENT RECEIVED");

        // After endAuthentication clears the marker, a pause no longer reaches the presenter.
        if (!TextUtils.isEmpty(currentAuthentication)) {
            presenter.pauseAuthentication();
        }
    }

    /**
     * activity restart life-cycle callback
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        AppLogger.i(logTag, "RESTART EVENT RECEIVED");

        // Resumes on every restart, whether or not a pause was sent.
        presenter.resumeAuthentication();
    }

    @Override
    public void showTransactionConfirmation(byte[] description) {
        transactionDialog = TransactionDialog.create(description);
        transactionDialog.show(getFragmentManager(), "Transaction Confirmation");
    }

    @Override
    public void onSignatureReady(Signature signature) {
        DeviceIdProvider deviceIdProvider = DeviceIdProvider.getInstance(getAppContext());
        // Sets the device id provider state to 0 before the presenter finishes with the signature.
        deviceIdProvider.setState(0);
        presenter.completeAuthentication(signature);
    }

    @Override
    public void updateAuthenticationStatus(int stage, int event, CharSequence message) {
        // With a null or unknown marker the update is dropped.
        if (TextUtils.equals(currentAuthentication, "Fingerprint Authentication")) {
            fingerprintView.updateStatus(stage, event, String.valueOf(message));
        } else if (TextUtils.equals(currentAuthentication, "passCode Authentication")) {
            passCodeView.updateStatus(stage, event, String.valueOf(message));
        }
    }

    @Override
    public void endAuthentication(boolean force, int errorCode) {
        // Clearing first stops later pauses from being forwarded; the back key and close button
        // always pass true, so they reach forceCancel.
        currentAuthentication = null;

        if (force) {
            presenter.forceCancel(errorCode);
        } else {
            presenter.cancel(errorCode);
        }
    }

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * stage에 따라서 패스코드 인증 화면을 표시한다.
     */
    @Override
    public void showPassCodeView(Signature signature, AsmUiController.Stage stage) {
        // Unlike the fingerprint path there is no transaction confirmation step; the passcode view
        // receives the Signature before it is added.
        currentStage = stage;
        currentAuthentication = "passCode Authentication";
        passCodeView.setStageType(stage);
        passCodeView.setSignature(signature);
        contentLayout.addView(passCodeView);
        titleBar.setVisibility(View.VISIBLE);
    }
}
