/*
 * Receives app-to-app intents and dispatches on their INTENT_TYPE extra. Authorize results go to
 * the consumer login callback, FIDO requests become UAF requests through RpClient, web-consent
 * requests open RpCustomWebActivity, and FIDO results go to the registered RP FIDO callback.
 * Results meant for another app are sent back as ACTION_VIEW intents built by getCallbackIntent
 * and aimed at the package from backPackageName. A FidoListener registered in processRequestFido
 * receives each UAF outcome and may start a further request through processFIDOCancelEvent or
 * requestFido, so one instance can span several round trips. RpClient callbacks are static and are
 * removed once they have been used.
 */
package com.skplanet.fido.uaf.tidclient.scenes;

import authenticator.AuthenticatorChecker;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.URLUtil;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.skplanet.fido.uaf.tidclient.RpClient;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.data.AuthorizeResult;
import com.skplanet.fido.uaf.tidclient.data.FidoAuthorizeData;
import com.skplanet.fido.uaf.tidclient.data.FidoProcessResult;
import com.skplanet.fido.uaf.tidclient.data.FidoResult;
import com.skplanet.fido.uaf.tidclient.data.OIDCError;
import com.skplanet.fido.uaf.tidclient.network.request.RequestCode;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.DeviceInfo;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol.FidoChallengeData;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol.ServerUAFRegResponse;
import com.skplanet.fido.uaf.tidclient.util.AdIdProvider;
import com.skplanet.fido.uaf.tidclient.util.JsonUtils;
import com.skplanet.fido.uaf.tidclient.util.DeviceIdProvider;
import com.skplanet.fido.uaf.tidclient.util.UafBaseActivity;
import com.skplanet.fido.uaf.tidclient.util.AppLogger;
import com.skplanet.fido.uaf.tidclient.util.EventLogger;

import java.util.ArrayList;
import java.util.Arrays;

import tid.sktelecom.ssolib.R;

/**
 * onCreate and onNewIntent both run handleIntent, so a reused instance overwrites callPackageName
 * and fromRpClient with each new intent.
 */
public class BaseAppToAppProcessActivity extends UafBaseActivity {

	private static final String TAG = BaseAppToAppProcessActivity.class.getSimpleName();


	/**
	 * Package of the calling app. When it is empty, getCallbackIntent leaves the component unset.
	 * onActivityResult compares it with getPackageName() to choose between the local callback and
	 * an intent back to the caller.
	 */
	private String callPackageName;

	private int fromRpClient = 0;

	/**
	 * Holds the space-split tokens of INTENT_FIDO_ACR_VALUES. addAll appends, so tokens from an
	 * earlier intent on the same instance stay: "a b" followed by "c" gives [a, b, c].
	 */
	private ArrayList<String> acrList = new ArrayList<String>();

	/**
	 * These request codes separate consent started by moveToWebConsent from consent started after
	 * a FIDO result with code 4. onActivityResult hands any other code to RpClient.
	 */
	private static final int REQUEST_WEB_CONSENT = 1900;
	private static final int REQUEST_WEB_CONSENT_BY_FIDO = 1901;


	/**
	 * A null intent, or an INTENT_TYPE matching no branch (including a missing one, since
	 * TextUtils.equals(null, ...) is false), finishes the activity at once.
	 */
	private void handleIntent(final Intent data) {
		AppLogger.debug(TAG, data);
		if (data != null) {
			String type = data.getStringExtra("INTENT_TYPE");
			fromRpClient = data.getIntExtra("INTENT_SEND_FROM_RP", 0);
			callPackageName = data.getStringExtra("backPackageName");

			if (TextUtils.equals(type, "INTENT_RESULT_TYPE_AUTHORIZE")) {
				sendAuthorizeResult(data);
			} else if (TextUtils.equals(type, "INTENT_REQUEST_FIDO")) {
				// fido process

				if (TextUtils.isEmpty(DeviceInfo.getDeviceInfo().getDeviceID())) {
					// With no device ID yet, the FIDO request waits for the AdIdProvider callback,
					// which first builds DeviceInfo from the advertising ID and only then calls
					// processRequestFido.
					AdIdProvider.getAdId(getBaseContext(), new AdIdProvider.AdIdCallback() {
						@Override
						public void onDeviceId(String advertisingId) {
							DeviceInfo.getDeviceInfo(BaseAppToAppProcessActivity.this.getBaseContext(), advertisingId);
							BaseAppToAppProcessActivity.this.processRequestFido(data);
						}
					});
				} else {
					processRequestFido(data);
				}

			} else if (TextUtils.equals(type, "INTENT_REQUEST_WEB_CONSENT")) {
				// web consent
				moveToWebConsent(data);
			} else if (TextUtils.equals(type, "INTENT_FIDO_RESULT") ||
					TextUtils.equals("INTENT_FIDO_RESULT_FAIL", type)) {
				// Success and failure both carry their payload in the same INTENT_FIDO_RESULT
				// extra; processFidoResult branches on the type.
				processFidoResult(type, data.getStringExtra("INTENT_FIDO_RESULT"));
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	/**
	 * Copies the URL and cookie extras into the web activity. Its result returns to
	 * onActivityResult under REQUEST_WEB_CONSENT.
	 */
	private void moveToWebConsent(Intent data) {
		Intent intent = new Intent(this, RpCustomWebActivity.class);
		intent.putExtra("INTENT_URL", data.getStringExtra("INTENT_URL"));
		intent.putExtra("INTENT_COOKIE", data.getStringExtra("INTENT_COOKIE"));
		startActivityForResult(intent, REQUEST_WEB_CONSENT);
	}

	/**
	 * Decides whether a failed FIDO step should retry with the next authenticator in
	 * authorizeData. Returns true only when a new request has been started. It returns false after
	 * a failure has been sent to the caller, and the caller then finishes.
	 */
	private boolean processFIDOCancelEvent(FidoProcessResult fidoResult, FidoAuthorizeData authorizeData) {

		// KEY_DISAPPEARD_PERMANENTLY uses the error option and every other code uses the cancel
		// option. setFidoOption sets both from intent extras, defaulting to true for cancel and
		// false for error.
		boolean automaticStartNextStep = fidoResult.code == AuthenticatorStatus.KEY_DISAPPEARD_PERMANENTLY.getCode() ? RpClient.isAutoNextStepByError() : RpClient.isAutoNextStepByCancel();
		// A user force cancel, any request that is not AUTHENTICATE, or a disabled option skips
		// the retry and falls through to the final sendFailFIDOResult.
		if (fidoResult.code != AuthenticatorStatus.USER_FORCE_CANCEL.getCode() && fidoResult.requestCode == RequestCode.AUTHENTICATE && automaticStartNextStep) {
			AuthenticatorChecker checker = new AuthenticatorChecker(getBaseContext());

			// popArm consumes the next entry. String.valueOf turns a null into "null", which
			// matches neither "pin" nor "fpt", so the original failure is sent.
			String nextArm = String.valueOf(authorizeData.popArm());
			if (TextUtils.equals(nextArm.toLowerCase(), "pin")) {
				// pin 사용 가능여부.
				if (checker.getAuthenticator(1) == null) {
					FidoProcessResult notFoundResult = new FidoProcessResult(AuthenticatorStatus.NOT_FOUND_AUTHENTICATOR);
					notFoundResult.errorDescription = "Fido Next Possible Authenticator is Zero";
					notFoundResult.result = new Gson().toJson(fidoResult);
					sendFailFIDOResult(notFoundResult);
					return false;
				}
			} else if (TextUtils.equals(nextArm.toLowerCase(), "fpt")) {
				if (checker.getAuthenticator(0) == null) {
					FidoProcessResult notFoundResult = new FidoProcessResult(AuthenticatorStatus.NOT_FOUND_AUTHENTICATOR);
					notFoundResult.errorDescription = "Fido Next Possible Authenticator is Zero";
					notFoundResult.result = new Gson().toJson(fidoResult);
					sendFailFIDOResult(notFoundResult);
					return false;
				}
			} else {
				sendFailFIDOResult(fidoResult);
				return false;
			}

			// A retry happens only if entries remain after the pop. The value from getNextArm(0)
			// becomes the next FIDO type. With an empty list, control falls through to send the
			// original failure.
			if (authorizeData.getAuthenticators().size() > 0) {
				String kftc = authorizeData.getNextArm(0);

				// 인증이 취소 된 경우
				requestFido(authorizeData.getOp(), nextArm, authorizeData.getTransactionId(), authorizeData.getUserName(), kftc, null);
				return true;
			}
		}
		sendFailFIDOResult(fidoResult);
		return false;
	}

	/**
	 * Acts only when an RP FIDO callback is registered and removes it after one call. The activity
	 * finishes whether or not a callback was present.
	 */
	private void processFidoResult(String type, String data) {
		if (RpClient.getRpFidoResultCallback() != null) {
			if (TextUtils.equals(type, "INTENT_FIDO_RESULT")) {
				AppLogger.info(TAG, "FIDO Result : " + data);
				// Gson returns null for null or empty input, so the FidoResult then stays empty.
				ServerUAFRegResponse response = new Gson().fromJson(data, ServerUAFRegResponse.class);

				FidoResult result = new FidoResult();

				if (response != null) {
					result.setLocation(response.getLocation());
					result.setStatusCode(response.getStatusCode());
					result.setTransactionId(response.getTransactionId());
				}

				RpClient.getRpFidoResultCallback().onResponse(result);
			} else {
				AppLogger.info(TAG, "FIDO Fail Result : " + data);
				FidoProcessResult fidoResult;
				// A payload that JsonUtils.isJson rejects becomes code -1 with the raw text as its
				// message, or the ERR_UNKNOWN message when the text is empty. setResponseMessage
				// keeps the raw payload in every case.
				if (JsonUtils.isJson(data)) {
					fidoResult = new Gson().fromJson(data, FidoProcessResult.class);
				} else {
					fidoResult = new FidoProcessResult(-1,
							TextUtils.isEmpty(data) ? AuthenticatorStatus.getMessage(AuthenticatorStatus.ERR_UNKNOWN.getCode()) : data);
				}

				RpClient.getRpFidoResultCallback().onFailure(new OIDCError(fidoResult.code, fidoResult.result).setResponseMessage(data));
			}
			RpClient.removeRpFidoCallback();
		}

		finish();
	}

	/**
	 * Configures RpClient from the intent extras, registers the listener, and then starts the
	 * first request. The listener is set before requestFido so that the first outcome reaches it.
	 */
	private void processRequestFido(Intent data) {
		if (!RpClient.initialize) {
			// Initialises RpClient with a fixed key when it is not yet initialised, so the FIDO
			// flow can run on its own.
			RpClient.initialize(getBaseContext(), "ONLY_FIDO_PROCESS_KEY");
		}

		RpClient.setLogEnable(data.getBooleanExtra("INTENT_FIDO_LOG", false));
		RpClient.setLanguage(data.getBooleanExtra("INTENT_FIDO_LOCALE", true));
		DeviceIdProvider.getInstance(getBaseContext()).setDuplicationEnabled(data.getBooleanExtra("INTENT_ENABLE_FIDO_DUPLICATION", false));

		String host = data.getStringExtra("host");
		if (!TextUtils.isEmpty(host)) {
			RpClient.setHost(host);
		}
		RpClient.setLogEnable(true);
		RpClient.setFidoOption(data.getBooleanExtra("isAutoNextStepByCancel", true),
				data.getBooleanExtra("isAutoNextStepByError", false));


		// Parses the challenge into FidoAuthorizeData. The listener captures this same instance,
		// so the first request and every retry in processFIDOCancelEvent consume its authenticator
		// list in order.
		final FidoAuthorizeData fidoAuthorizeData = new FidoAuthorizeData(data.getStringExtra("INTENT_FIDO_CHALLENGE"));

		final boolean isSyncServerWithApp = data.getBooleanExtra("INTENT_FIDO_SYNC_STATE", true);

		// The unsplit string is passed to requestFido as acr; only acrList receives the split
		// copy.
		String acrValue = data.getStringExtra("INTENT_FIDO_ACR_VALUES");
		if (!TextUtils.isEmpty(acrValue)) {
			acrList.addAll(Arrays.asList(acrValue.split(" ")));
		}


		AppLogger.verbose(TAG, "isSyncServerWithApp : " + isSyncServerWithApp);

		RpClient.setListener(new RpClient.FidoListener() {
			@Override
			public void onFailure(int type, FidoProcessResult fidoResult) {
				// Sends the event logs, then tries a retry, and finishes only if no new request
				// was started.
				EventLogger.send();
				if (!processFIDOCancelEvent(fidoResult, fidoAuthorizeData)) {
					finish();
				}
			}

			@Override
			public void onResult(FidoProcessResult fidoResult) {
				AppLogger.info(TAG, "Fido Result "+  fidoResult);
				// Code 2 forwards the whole FidoProcessResult as JSON to the caller, then falls
				// through to the shared logging and finish.
				if (fidoResult.code == 2) {
					Intent intent = getCallbackIntent("INTENT_FIDO_RESULT");
					intent.putExtra("INTENT_FIDO_RESULT", new Gson().toJson(fidoResult));
					startActivity(intent);

				} else if (fidoResult.code == 0) {
					// Code 0 without a server response sends a fail intent with no payload and
					// returns before the shared logging and finish.
					if (fidoResult.serverResponse == null) {
						AppLogger.error(TAG, "1 result.serverResponse is null / FIDO Error : " + fidoResult);

						Intent intent = getCallbackIntent("INTENT_FIDO_RESULT_FAIL");
						startActivity(intent);

						return;
					}

					Intent intent = getCallbackIntent("INTENT_FIDO_RESULT");

					String location = fidoResult.serverResponse.getLocation();
					if (!URLUtil.isNetworkUrl(location)) {
						Uri uri = Uri.parse(location);
						fidoResult.serverResponse.setLocation(uri.getQueryParameter("callback"));
					}

					intent.putExtra("INTENT_FIDO_RESULT", new Gson().toJson(fidoResult.serverResponse));
					startActivity(intent);

				} else if (fidoResult.code == 1 && fidoResult.serverResponse != null && fidoResult.serverResponse.getNewUAFRequest() != null) {
					// the server asks for a further UAF request
					FidoChallengeData newUAFRequest = fidoResult.serverResponse.getNewUAFRequest();

					// Code 1 with a new UAF request chains another request, using the first
					// authenticator's username and no next type or acr. It returns without
					// finishing so that the listener handles the next outcome.
					requestFido(newUAFRequest.getOp(), newUAFRequest.getAmr(), newUAFRequest.getTransaction_id(), newUAFRequest.getAuthenticators().get(0).getUsername(), null, null);
					return;

				} else if (fidoResult.code == 4) {
					if (fidoResult.serverResponse == null) {
						AppLogger.error(TAG, "3 result.serverResponse is null / FIDO Error : " + fidoResult);

						Intent intent = getCallbackIntent("INTENT_FIDO_RESULT_FAIL");
						startActivity(intent);
						return;
					}

					// Code 4 opens the web activity at the server location with the cookies. The
					// serialised result travels with it and comes back in onActivityResult under
					// REQUEST_WEB_CONSENT_BY_FIDO.
					Intent intent = new Intent(BaseAppToAppProcessActivity.this, RpCustomWebActivity.class);
					intent.putExtra("INTENT_URL", fidoResult.serverResponse.getLocation());
					intent.putExtra("INTENT_FIDO_RESULT", new Gson().toJson(fidoResult));
					intent.putExtra("INTENT_COOKIE", fidoResult.cookies);
					startActivityForResult(intent, REQUEST_WEB_CONSENT_BY_FIDO);
					return;
				} else {
					// Every other code is treated as a failure and goes through the retry logic.
					AppLogger.error(TAG, "FIDO Error : " + fidoResult);

					if (processFIDOCancelEvent(fidoResult, fidoAuthorizeData)) {
						return;
					}
				}

				EventLogger.send();

				finish();
			}
		});

		// The first request consumes the first arm. An empty authenticator list or an empty arm
		// sends a text failure to the caller and finishes.
		if (fidoAuthorizeData.getAuthenticators().size() > 0) {
			String nextArm = fidoAuthorizeData.popArm();
			if (!TextUtils.isEmpty(nextArm)) {
				String kftc = fidoAuthorizeData.getNextArm(0);

				requestFido(fidoAuthorizeData.getOp(), nextArm, fidoAuthorizeData.getTransactionId(), fidoAuthorizeData.getUserName(), acrValue, kftc, isSyncServerWithApp);
			} else {
				Intent intent = getCallbackIntent("INTENT_FIDO_RESULT_FAIL");
				intent.putExtra("INTENT_FIDO_RESULT", "AMR type is Null");
				startActivity(intent);
				finish();
			}
		} else {
			Intent intent = getCallbackIntent("INTENT_FIDO_RESULT_FAIL");
			intent.putExtra("INTENT_FIDO_RESULT", "Fido Authenticator is Zero");
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Targets RpExternalReceptionActivity inside the caller's package. Without callPackageName the
	 * intent carries only the action and the type extra.
	 */
	private Intent getCallbackIntent(String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (!TextUtils.isEmpty(callPackageName)) {
			intent.setComponent(new ComponentName(callPackageName, "com.skplanet.fido.uaf.tidclient.scenes.RpExternalReceptionActivity"));
		}
		intent.putExtra("INTENT_TYPE", type);

		return intent;
	}

	/**
	 * Moves acrValues and nextFIDOType into the seven-argument order and always sends
	 * isSyncServerWithApp as false.
	 */
	private void requestFido(String op, String amr, final String tran, final String userName, final String nextFIDOType, final String acrValues) {
		requestFido(op, amr, tran, userName, acrValues, nextFIDOType, false);
	}

	private void requestFido(String op, String arm, final String tran, final String userName, String acr, final String nextFidoType, boolean isSyncServerWithApp) {
		// Any arm other than "pin", compared case-insensitively, selects FINGER. An op matching
		// none of the branches keeps action 2, and "dereg" forces PIN whatever the arm.
		RpClient.FidoType fidoType = RpClient.FidoType.FINGER;

		if (TextUtils.equals(arm.toLowerCase(), "pin")) {
			fidoType = RpClient.FidoType.PIN;
		}

		// 2: reg, 3: auth, 5: dereg
		int action = 2;
		if (TextUtils.equals(op.toLowerCase(), "reg")) {
			action = 2;
		} else if (TextUtils.equals(op.toLowerCase(), "auth")) {
			action = 3;
		} else if (TextUtils.equals(op.toLowerCase(), "Dereg".toLowerCase())) {
			action = 5;
			fidoType = RpClient.FidoType.PIN;
		}

		Bundle options = new Bundle();
		options.putSerializable("fidoType", fidoType);
		// Set through getFIDOType, so it is null when nextFidoType is empty or matches no enum
		// name.
		options.putSerializable("nextFidoType", getFIDOType(nextFidoType));


		RpClient.getUAFRequest(this, tran, userName, action, acr, isSyncServerWithApp, options);

	}


	/**
	 * Matches the enum constant names case-insensitively, so "Pin" gives PIN. Empty input, or text
	 * matching no constant, gives null.
	 */
	private RpClient.FidoType getFIDOType(String fidoType) {
		if (TextUtils.isEmpty(fidoType)) {
			return null;
		}

		RpClient.FidoType[] fidoTypes = RpClient.FidoType.values();

		for (int i = 0; i < fidoTypes.length; i++) {
			if (TextUtils.equals(fidoType.toLowerCase(), fidoTypes[i].name().toLowerCase()))
				return fidoTypes[i];
		}

		return null;

	}


	/**
	 * Only sends the failure intent; each caller decides whether to finish.
	 */
	private void sendFailFIDOResult(FidoProcessResult fidoResult) {
		Intent intent = getCallbackIntent("INTENT_FIDO_RESULT_FAIL");
		intent.putExtra("INTENT_FIDO_RESULT", new Gson().toJson(fidoResult));
		startActivity(intent);
	}

	/**
	 * Maps INTENT_AUTHORIZE_PROCESS_TYPE to an AuthorizeResult. A missing extra reads as -1 and
	 * takes the default branch.
	 */
	private void sendAuthorizeResult(Intent data) {
		AuthorizeResult result = null;
		switch (data.getIntExtra("INTENT_AUTHORIZE_PROCESS_TYPE", -1)) {
			case 81:
				result = new AuthorizeResult(AuthenticatorStatus.OK);
				result.setCallBackCode(data.getStringExtra("INTENT_WEB_CALLBACK_CODE"));
				break;
			case 82:
				result = new AuthorizeResult(AuthenticatorStatus.OK);
				result.setAccessToken(data.getStringExtra("INTENT_WEB_CALLBACK_ACCESS_TOKEN"));
				result.setClientId(data.getStringExtra("INTENT_WEB_CALLBACK_CLIENT_ID"));
				break;
			case 83:
				if (data.getData() == null) {
					result = new AuthorizeResult(AuthenticatorStatus.AUTHORIZE_FAIL, "Intent get Data is null");
					break;
				}

				try {
					// getQueryParameter throws UnsupportedOperationException on a non-hierarchical
					// URI, which is caught below. An empty callback reports the whole URI as the
					// failure.
					String callbackCode = data.getData().getQueryParameter("callback");
					if (!TextUtils.isEmpty(callbackCode)) {
						result = new AuthorizeResult(AuthenticatorStatus.OK);
						result.setCallBackCode(callbackCode);
					} else {
						result = new AuthorizeResult(AuthenticatorStatus.AUTHORIZE_FAIL, data.getData().toString());
					}
				} catch (UnsupportedOperationException e) {
					result = new AuthorizeResult(AuthenticatorStatus.AUTHORIZE_FAIL, "UnsupportedOperationException : " + e.getMessage());
				}

				break;

			case 84:
				String failResult = data.getStringExtra("message");
				// The detail code is read from the "code" field of the message JSON and stored as
				// a string.
				int detailCode = JsonUtils.getIntValue(failResult, "code");

				result = new AuthorizeResult(AuthenticatorStatus.AUTHORIZE_FAIL, failResult);
				result.setDetailCode(String.valueOf(detailCode));
				break;

			default:
				result = new AuthorizeResult(AuthenticatorStatus.AUTHORIZE_FAIL, "no init Intent Type");
				break;
		}

		sendRpClientAuthorize(result);
	}


	/**
	 * Code 0 goes to onResponse and any other code to onFailure. The callback is removed and the
	 * activity finishes even when no callback was registered.
	 */
	private void sendRpClientAuthorize(AuthorizeResult result) {
		AppLogger.info(TAG, "getLoginCallbackByConsumer is Null ? " + (RpClient.getLoginCallbackByConsumer() == null));
		if (RpClient.getLoginCallbackByConsumer() != null) {
			if (result.getCode() == 0) {
				RpClient.getLoginCallbackByConsumer().onResponse(result);
			} else {
				RpClient.getLoginCallbackByConsumer().onFailure(result);
			}

		}
		RpClient.removeLoginCallbackByConsumer();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WEB_CONSENT) {

			// A null data intent clears the consent callback without calling it.
			if (data == null) {
				RpClient.removeRpConsentCallBack();
				finish();
				return;
			}

			if (resultCode == RESULT_OK) {
				if (RpClient.getRpConsentCallBack() != null) {
					// On RESULT_OK the callback type picks the delivery. "code" and "accessToken"
					// succeed, and any other type is reported as a failure carrying the result
					// code.
					String type = data.getStringExtra("INTENT_WEB_CALLBACK_TYPE");
					if (TextUtils.equals(type, "code")) {
						String code = data.getStringExtra("INTENT_WEB_CALLBACK_CODE");
						RpClient.getRpConsentCallBack().onResponseCode(code);
					} else if (TextUtils.equals(type, "accessToken")) {
						String accessToken = data.getStringExtra("INTENT_WEB_CALLBACK_ACCESS_TOKEN");
						String clientId = data.getStringExtra("INTENT_WEB_CALLBACK_CLIENT_ID");
						RpClient.getRpConsentCallBack().onResponseToken(accessToken, clientId);
					} else {
						RpClient.getRpConsentCallBack().onFailure(new OIDCError(resultCode, "function Type : " + type + ", Data : " + data));
					}

					RpClient.removeRpConsentCallBack();
				}
			} else {
				if (RpClient.getRpConsentCallBack() != null) {
					String message = data.getStringExtra("message");
					RpClient.getRpConsentCallBack().onFailure(new OIDCError(resultCode, message));
					RpClient.removeRpConsentCallBack();
				}
			}
			finish();
		} else if (requestCode == REQUEST_WEB_CONSENT_BY_FIDO) {
			if (data == null) {
				RpClient.removeRpFidoCallback();
				finish();
				return;
			}

			// The FIDO JSON sent out with code 4 returns together with the web callback URL. That
			// URL's callback parameter replaces the server response location.
			String fidoResult = data.getStringExtra("INTENT_FIDO_RESULT");
			String webResult = data.getStringExtra("INTENT_WEB_CALLBACK_CODE");

			FidoProcessResult result = new Gson().fromJson(fidoResult, FidoProcessResult.class);

			Uri uri = Uri.parse(webResult);

			String callback = uri.getQueryParameter("callback");

			result.serverResponse.setLocation(callback);

			if (resultCode == RESULT_OK) {
				// The local callback is used only when the caller is this same app. Otherwise the
				// server response is forwarded to the caller as INTENT_FIDO_RESULT.
				if (RpClient.getRpFidoResultCallback() != null && TextUtils.equals(getPackageName(), callPackageName)) {
					FidoResult fidoResult1 = new FidoResult();
					fidoResult1.setLocation(result.serverResponse.getLocation());
					fidoResult1.setStatusCode(result.serverResponse.getStatusCode());
					fidoResult1.setTransactionId(result.serverResponse.getTransactionId());

					RpClient.getRpFidoResultCallback().onResponse(fidoResult1);
					RpClient.removeRpFidoCallback();
					finish();
				} else {
					Intent intent = getCallbackIntent("INTENT_FIDO_RESULT");
					intent.putExtra("INTENT_FIDO_RESULT", new Gson().toJson(result.serverResponse));
					startActivity(intent);

					finish();
				}
			} else {
				if (RpClient.getRpFidoResultCallback() != null) {
					RpClient.getRpFidoResultCallback().onFailure(new OIDCError(resultCode, "result code is fail").setResponseMessage(fidoResult));
				}

				finish();
			}
		} else {
			// Other request codes are passed to RpClient, and the activity finishes when RpClient
			// returns false.
			if (!RpClient.onActivityResult(this, requestCode, resultCode, data)) {
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the window to draw the system bar background with a transparent status bar colour
		// before dispatching the intent.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorTransparent));

		handleIntent(getIntent());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent reaching a live instance runs the same dispatch. getIntent() still returns
		// the first intent because setIntent is not called.
		super.onNewIntent(intent);
		AppLogger.info(TAG, "onNewIntent : " + intent);
		handleIntent(intent);
	}

}
