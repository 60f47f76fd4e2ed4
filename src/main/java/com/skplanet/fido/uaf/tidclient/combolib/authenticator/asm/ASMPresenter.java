/*
 * Bridges an Android intent interface and an authenticator for FIDO UAF ASM messages. An incoming
 * ASM JSON request is parsed, validated and turned by the interactor into command bytes, which the
 * UI controller launches toward the authenticator as Base64; requests that cannot go on, or that
 * can be answered locally, get a JSON ASMResponse right away. The authenticator's Base64 reply
 * returns through handleAuthenticatorResponse, which parses it, has the interactor build the
 * response data, and hands JSON back to the calling activity through setResult and finish. A sign
 * reply listing several users' key handles makes the presenter pick one and dispatch the original
 * request again with it.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import parser.ResponseParseException;

import mvp.AsmInteractor;
import mvp.AsmInteractorImpl;
import mvp.AsmPresenterContract;
import mvp.AsmView;
import mvp.StatusCodeException;

import ui.AsmUiController;
import ui.DigestConfig;

import digest.DigestHelper;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.AsmResponseBase;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.AsmResponseData;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.DeregisterRequest;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.DeregisterResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.GetInfoResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.KeyHandleEntry;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.OpenSettingsResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.RegisterRequest;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.RegisterResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.RegistrationsResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.SignRequest;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.SignResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation.ASMRequest;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation.ASMResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.util.AppLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.util.HashMap;

/**
 * Presenter side of the ASM screen, holding no per-request state itself; each request's context
 * travels in ASMRequestProcessingResult and intent extras instead.
 */
public class ASMPresenter implements AsmPresenterContract {
    private static final String TAG = "ASMPresenter";

    /**
     * Drives the visible flow and launches the authenticator; every UI lifecycle and error
     * callback below is forwarded to it.
     */
    private AsmUiController uiController;
    /**
     * Builds authenticator commands from parsed requests and turns parsed authenticator replies
     * into ASM response data.
     */
    private AsmInteractor interactor;

    /**
     * Supplies the context, activity, user name and FIDO type used when building commands and
     * result intents.
     */
    private AsmView view;

    /**
     * Outcome of processRequest: returnTo is "client" when result is a finished JSON ASMResponse
     * for the caller, or "authenticator" when result is a Base64 command still to be sent.
     */
    public class ASMRequestProcessingResult {
        private String returnTo;
        private String result;

        /**
         * Set only on the "authenticator" route, by the block at the end of processRequest,
         * together with callerID and asmRequest.
         */
        private String authenticatorIndex;
        private String callerID;
        /**
         * Filled only by the Register, Authenticate and Deregister branches; it stays null for
         * GetInfo and OpenSettings commands.
         */
        private String appID;
        /**
         * The raw request JSON, kept so the same request can be processed again later with a
         * chosen key handle.
         */
        private String asmRequest;

        /**
         * Other fields start null and are filled by setters only when the request is routed to the
         * authenticator.
         */
        public ASMRequestProcessingResult(String returnTo, String result) {
            this.returnTo = returnTo;
            this.result = result;
        }

        public String getAppID() {
            return appID;
        }

        public String getAsmRequest() {
            return asmRequest;
        }

        public String getAuthenticatorIndex() {
            return authenticatorIndex;
        }

        public String getCallerID() {
            return callerID;
        }

        public String getResult() {
            return result;
        }

        public String getReturnTo() {
            return returnTo;
        }

        public void setAppID(String aAppID) {
            appID = aAppID;
        }

        public void setAsmRequest(String aAsmRequest) {
            asmRequest = aAsmRequest;
        }

        public void setAuthenticatorIndex(String authenticatorIndex) {
            this.authenticatorIndex = authenticatorIndex;
        }

        public void setCallerID(String callerID) {
            this.callerID = callerID;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public void setReturnTo(String returnTo) {
            this.returnTo = returnTo;
        }
    }

    /**
     * The view must already give a usable context here, because the interactor is created from it
     * before any request arrives.
     */
    ASMPresenter(AsmView view) {
        this.view = view;
        interactor = new AsmInteractorImpl(view.getContext());
        uiController = new AsmUiController(this.view);
    }

    /**
     * Uses the same action and MIME type that handleIntent accepts, so the reply goes back under
     * the ASM intent contract, along with the view's FIDO type and user name.
     */
    private Intent buildResponseIntent(String message) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("org.fidoalliance.intent.FIDO_OPERATION");
        resultIntent.setType("application/fido.uaf_asm+json");
        resultIntent.putExtra("message", message);
        resultIntent.putExtra("fidoType", view.getFidoType());
        resultIntent.putExtra("userName", view.getUserName());
        return resultIntent;
    }

    /**
     * Wraps a status code and optional payload in an ASMResponse with no extensions; with a
     * default Gson, null fields such as responseData are left out of the JSON.
     */
    private String toJsonResponse(int statusCode, Object responseData) {
        ASMResponse asmResponse = new ASMResponse();
        asmResponse.setStatusCode(statusCode);
        asmResponse.setResponseData(responseData);
        asmResponse.setExts(null);
        String asmResponseStr = (new Gson()).toJson(asmResponse);
        AppLogger.debug(TAG, "ASM Response: " + asmResponseStr);
        return asmResponseStr;
    }

    /**
     * Parses and validates the ASM JSON, then branches on request type. Command-producing branches
     * return Base64 command bytes routed to the authenticator, while parse, validation or I/O
     * failures become an ERR_UNKNOWN JSON reply routed to the client. finalCandidate is only read
     * by the Authenticate branch and is null on a first pass.
     */
    private ASMRequestProcessingResult processRequest(String aAsm, String aCallerId, byte[] finalCandidate) {
        String asmResponse;

        AppLogger.info(TAG, "ASM Request: " + aAsm);

        Gson gson = new Gson();
        ASMRequest asmRequest = null;
        try {
            // Malformed JSON is reported to the client at once as ERR_UNKNOWN rather than thrown
            // to the intent handler.
            asmRequest = gson.fromJson(aAsm, ASMRequest.class);
        } catch (JsonSyntaxException jsonException) {
            AppLogger.info(TAG, "JsonSyntaxException ::: " + jsonException.getMessage());
            return new ASMRequestProcessingResult("client",toJsonResponse(AuthenticatorStatus.ERR_UNKNOWN.getCode(),null));
        }
        if(!asmRequest.isValid()) {
            AppLogger.info(TAG, "request is Valid ::: " + asmRequest);
            return new ASMRequestProcessingResult("client",toJsonResponse(AuthenticatorStatus.ERR_UNKNOWN.getCode(),null));
        }
        ASMRequestProcessingResult asmRequestProcessingResult = null;

        switch (asmRequest.getRequestType()) {

            // GetInfo needs no arguments, caller or authenticator index; only the interactor's I/O
            // can make it fail.
            case GetInfo:
                byte[] getInfoCmd = null;
                try {
                    AppLogger.verbose(TAG, "mASMInteractor.prepareGetInfoCommand() :: " + interactor.prepareGetInfoCommand());
                    getInfoCmd = interactor.prepareGetInfoCommand();
                    asmResponse = Base64.encodeToString(getInfoCmd, CommonConstants.BASE64_FLAG);
                    AppLogger.info(TAG, "GET_INFO_CMD_REQ: " + asmResponse);
                    asmRequestProcessingResult = new ASMRequestProcessingResult("authenticator", asmResponse);
                } catch (IOException e) {
                    AppLogger.info(TAG, "GetInfo IOException ::: " + e.getMessage());
                    asmResponse=toJsonResponse(AuthenticatorStatus.ERR_UNKNOWN.getCode(),null);
                    asmRequestProcessingResult = new ASMRequestProcessingResult("client", asmResponse);
                }
                break;



            case Register:
                byte[] registerCMD = null;
                // The generic args object is serialized back to JSON and parsed again as the typed
                // request, so a shape mismatch surfaces as JsonSyntaxException and ends as
                // ERR_UNKNOWN.
                String reg_str = gson.toJson(asmRequest.getArgs());
                AppLogger.debug(TAG, reg_str);

                RegisterRequest registerRequest = null;
                try {
                    registerRequest = gson.fromJson(reg_str, RegisterRequest.class);
                    if(!registerRequest.isValid()) {
                        asmResponse=toJsonResponse(AuthenticatorStatus.ERR_UNKNOWN.getCode(),null);
                        asmRequestProcessingResult = new ASMRequestProcessingResult("client", asmResponse);
                        // This break leaves the whole switch, so the block at the end still sees a
                        // "client" result and sets no authenticator context.
                        break;
                    }
                    // The authenticator index is unboxed here; the request's isValid check stands
                    // between this call and a missing index.
                    registerCMD = interactor.prepareRegisterCommand(asmRequest.getAuthenticatorIndex().intValue(), registerRequest, aCallerId);
                    asmResponse = Base64.encodeToString(registerCMD, CommonConstants.BASE64_FLAG);
                    asmRequestProcessingResult = new ASMRequestProcessingResult("authenticator", asmResponse);
                    // The appID is kept so the reply step can pass it to processRegisterResponse.
                    asmRequestProcessingResult.setAppID(registerRequest.getAppID());
                    AppLogger.info(TAG, "REGISTER_CMD_REQ: " + asmResponse);
                } catch (NoSuchAlgorithmException e) {
                    asmResponse=toJsonResponse(AuthenticatorStatus.ERR_UNKNOWN.getCode(),null);
                    asmRequestProcessingResult = new ASMRequestProcessingResult("client", asmResponse);
                } catch (IOException io) {
                    asmResponse=toJsonResponse(AuthenticatorStatus.ERR_UNKNOWN.getCode(),null);
                    asmRequestProcessingResult = new ASMRequestProcessingResult("client", asmResponse);
                } catch (JsonSyntaxException json) {
                    asmResponse=toJsonResponse(AuthenticatorStatus.ERR_UNKNOWN.getCode(),null);
                    asmRequestProcessingResult = new ASMRequestProcessingResult("client", asmResponse);
                }
                break;

            // Same parse, validate and build steps as Register, except that a StatusCodeException
            // from the interactor keeps its own status code instead of ERR_UNKNOWN.
            case Authenticate:
                byte[] signCMD = null;
                String sign_str = gson.toJson(asmRequest.getArgs());
                AppLogger.debug(TAG, sign_str);

                SignRequest signRequest = null;
                try {
                    signRequest = gson.fromJson(sign_str, SignRequest.class);
                    if(!signRequest.isValid()) {
                        asmResponse=toJsonResponse(AuthenticatorStatus.ERR_UNKNOWN.getCode(),null);
                        asmRequestProcessingResult = new ASMRequestProcessingResult("client", asmResponse);
                        break;
                    }
                    // finalCandidate is the key handle chosen on a re-dispatch, or null on the
                    // first pass, so the first sign command carries no picked key handle; the
                    // view's user name goes along as well.
                    signCMD = interactor.prepareSignCommand(asmRequest.getAuthenticatorIndex().intValue(), signRequest, aCallerId, finalCandidate, view.getUserName());
                    asmResponse = Base64.encodeToString(signCMD, CommonConstants.BASE64_FLAG);
                    asmRequestProcessingResult = new ASMRequestProcessingResult("authenticator", asmResponse);
                    asmRequestProcessingResult.setAppID(signRequest.getAppID());
                    AppLogger.info(TAG, "SIGN_CMD_REQ: " + asmResponse);
                } catch (NoSuchAlgorithmException e) {
                    asmResponse=toJsonResponse(AuthenticatorStatus.ERR_UNKNOWN.getCode(),null);
                    asmRequestProcessingResult = new ASMRequestProcessingResult("client", asmResponse);
                } catch (IOException io) {
                    asmResponse=toJsonResponse(AuthenticatorStatus.ERR_UNKNOWN.getCode(),null);
                    asmRequestProcessingResult = new ASMRequestProcessingResult("client", asmResponse);
                } catch (JsonSyntaxException json) {
                    asmResponse=toJsonResponse(AuthenticatorStatus.ERR_UNKNOWN.getCode(),null);
                    asmRequestProcessingResult = new ASMRequestProcessingResult("client", asmResponse);
                } catch (StatusCodeException s) {
                    asmResponse = toJsonResponse(s.getStatusCode(), null);
                    asmRequestProcessingResult = new ASMRequestProcessingResult("client", asmResponse);
                }
                break;

            // Same steps as Register, with StatusCodeException mapped to its own status code as in
            // Authenticate.
            case Deregister:
                byte[] deregisterCMD = null;
                String dereg_str = gson.toJson(asmRequest.getArgs());
                AppLogger.debug(TAG, dereg_str);

                DeregisterRequest deregisterRequest = null;
                try {
                    deregisterRequest = gson.fromJson(dereg_str, DeregisterRequest.class);
                    if(!deregisterRequest.isValid()) {
                        asmResponse=toJsonResponse(AuthenticatorStatus.ERR_UNKNOWN.getCode(),null);
                        asmRequestProcessingResult = new ASMRequestProcessingResult("client", asmResponse);
                        break;
                    }
                    deregisterCMD = interactor.prepareDeregisterCommand(asmRequest.getAuthenticatorIndex().intValue(), deregisterRequest, aCallerId);
                    asmResponse = Base64.encodeToString(deregisterCMD, CommonConstants.BASE64_FLAG);
                    asmRequestProcessingResult = new ASMRequestProcessingResult("authenticator", asmResponse);
                    asmRequestProcessingResult.setAppID(deregisterRequest.getAppID());
                    AppLogger.info(TAG, "DEREGISTER_CMD_REQ: " + asmResponse);
                } catch (NoSuchAlgorithmException e) {
                    asmResponse=toJsonResponse(AuthenticatorStatus.ERR_UNKNOWN.getCode(),null);
                    asmRequestProcessingResult = new ASMRequestProcessingResult("client", asmResponse);
                } catch (IOException io) {
                    asmResponse=toJsonResponse(AuthenticatorStatus.ERR_UNKNOWN.getCode(),null);
                    asmRequestProcessingResult = new ASMRequestProcessingResult("client", asmResponse);
                } catch (JsonSyntaxException json) {
                    asmResponse=toJsonResponse(AuthenticatorStatus.ERR_UNKNOWN.getCode(),null);
                    asmRequestProcessingResult = new ASMRequestProcessingResult("client", asmResponse);
                } catch (StatusCodeException s) {
                    asmResponse = toJsonResponse(s.getStatusCode(), null);
                    asmRequestProcessingResult = new ASMRequestProcessingResult("client", asmResponse);
                }
                break;

            // Only the authenticator index is needed; no request body or caller is read for this
            // command.
            case OpenSettings:
                byte[] openSettingsCMD = null;
                try {
                    openSettingsCMD = interactor.prepareOpenSettingsCommand(asmRequest.getAuthenticatorIndex().intValue());
                    asmResponse = Base64.encodeToString(openSettingsCMD, CommonConstants.BASE64_FLAG);
                    asmRequestProcessingResult = new ASMRequestProcessingResult("authenticator", asmResponse);
                    AppLogger.info(TAG, "OPENSETTINGS_CMD_REQ: " + asmResponse);
                } catch (IOException io) {
                    asmResponse=toJsonResponse(AuthenticatorStatus.ERR_UNKNOWN.getCode(),null);
                    asmRequestProcessingResult = new ASMRequestProcessingResult("client", asmResponse);
                }
                break;

            // Answered locally from the interactor without contacting the authenticator, so the
            // reply is always OK with the registrations as payload.
            case GetRegistrations:
                RegistrationsResponse getRegi=interactor.getRegistrations(asmRequest.getAuthenticatorIndex().intValue(),aCallerId);
                asmResponse=toJsonResponse(AuthenticatorStatus.OK.getCode(),getRegi);
                asmRequestProcessingResult = new ASMRequestProcessingResult("client", asmResponse);
                break;
            // Any other request type is rejected with ERR_UNKNOWN.
            default:
                asmResponse=toJsonResponse(AuthenticatorStatus.ERR_UNKNOWN.getCode(),null);
                asmRequestProcessingResult = new ASMRequestProcessingResult("client", asmResponse);
        }
        // Only authenticator-bound results get the index, caller and raw request, since just those
        // travel on to the reply step; a null index is kept as null rather than turned into text.
        if (asmRequestProcessingResult.getReturnTo().equals("authenticator")) {
            asmRequestProcessingResult.setAuthenticatorIndex((asmRequest.getAuthenticatorIndex() != null) ? asmRequest.getAuthenticatorIndex().toString() : null);
            asmRequestProcessingResult.setCallerID(aCallerId);
            asmRequestProcessingResult.setAsmRequest(aAsm);
        }
        return asmRequestProcessingResult;
    }

    /**
     * The four UI flow methods pass lifecycle events straight to the UI controller.
     */
    @Override
    public void startUiFlow() {
        uiController.start();
    }

    @Override
    public void stopUiFlow() {
        uiController.stop();
    }

    @Override
    public void resumeUiFlow() {
        uiController.resume();
    }

    @Override
    public void cancelUiFlow() {
        uiController.cancel();
    }

    @Override
    public void handleIntent(Intent intent, String packageName) {
        String result;
        // Both the action and the MIME type must match; otherwise the activity ends with
        // RESULT_CANCELED and no message.
        if ("org.fidoalliance.intent.FIDO_OPERATION".equals(intent.getAction()) &&
                "application/fido.uaf_asm+json".equals(intent.getType())) {

            String request = intent.getStringExtra("message");

            // A matching intent without a message still ends with RESULT_OK, carrying an
            // ERR_UNKNOWN JSON reply so the caller always receives an ASM response.
            if (request == null) {
                ASMRequestProcessingResult asmRequestProcessingResult =
                        new ASMRequestProcessingResult("client", toJsonResponse(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));

                Intent resultIntent = buildResponseIntent(asmRequestProcessingResult.getResult());

                AppLogger.info(TAG, "ASM Response: " + asmRequestProcessingResult.getResult());

                view.getActivity().setResult(Activity.RESULT_OK, resultIntent);
                view.getActivity().finish();
                return;
            } else {
                // First pass for this request, so no key handle candidate is given.
                ASMRequestProcessingResult asmRequestProcessingResult = processRequest(request, packageName, null);
                if (asmRequestProcessingResult.getReturnTo().equals("authenticator")) {
                    // If Ok, then call Auth Service
                    Intent authIntent = buildAuthenticatorIntent(asmRequestProcessingResult);
                    uiController.launchAuthenticator(authIntent);
                } else {
                    // Local results, errors included, go back with RESULT_OK; the status inside
                    // the JSON tells success from failure.
                    Intent resultIntent = buildResponseIntent(asmRequestProcessingResult.getResult());

                    AppLogger.info(TAG, "ASM Response: " + asmRequestProcessingResult.getResult());

                    view.getActivity().setResult(Activity.RESULT_OK, resultIntent);
                    view.getActivity().finish();
                }
            }
        } else {
            // If intent has wrong action or type, finish and return result CANCELED
            view.getActivity().setResult(Activity.RESULT_CANCELED);
            view.getActivity().finish();
        }

    }

    @Override
    public void handleAuthenticatorResponse(String authResultStr, String appId, String callerId, String authenticatorIndex, String asmRequest) {

        // Parse authcode into AuthenticatorResponse
        AsmResponseData asmResponseData = null;
        AsmResponseBase authenticatorResponse = null;

        boolean parserException = false;
        // Starts as OK and is lowered to an error code by parse failures, unknown tags, non-OK
        // authenticator status or a failed key handle pick.
        int statusCode = AuthenticatorStatus.OK.getCode();

        byte[] decodedDataFromAuthResultStr = Base64.decode(authResultStr, CommonConstants.BASE64_FLAG);

        Gson gson = new Gson();

        try {
            authenticatorResponse = interactor.parseResponse(decodedDataFromAuthResultStr);
        } catch (ResponseParseException e) {
            AppLogger.debug(TAG, e.getMessage());
            statusCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
            parserException = true;
        } catch (UnsupportedEncodingException u) {
            AppLogger.debug(TAG, u.getMessage());
            statusCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
            parserException = true;
        }

        // After a parse failure no tag is looked at, and the reply is ERR_UNKNOWN with no payload.
        if (!parserException) {
            int authIdx = 0;
            if (authenticatorIndex != null) {
                // The index must be a decimal string or null; null becomes index 0.
                authIdx = Integer.parseInt(authenticatorIndex);
            }
            if (AuthenticatorStatus.OK.getCode() == authenticatorResponse.getStatusCode()) {
                switch(authenticatorResponse.getTag()) {
                    case TAG_UAFV1_GETINFO_CMD_RESPONSE:
                        AppLogger.info(TAG, "GET_INFO_CMD_RESP: " + authResultStr);
                        asmResponseData = interactor.processGetInfoResponse((GetInfoResponse)authenticatorResponse);
                        break;
                    case TAG_UAFV1_REGISTER_CMD_RESPONSE:
                        AppLogger.info(TAG, "REGISTER_CMD_RESP: " + authResultStr);
                        asmResponseData = interactor.processRegisterResponse((RegisterResponse)authenticatorResponse, appId, callerId, authIdx, view.getUserName());
                        break;
                    // Deregister and open-settings replies yield no response data, so the caller
                    // gets status OK with no responseData.
                    case TAG_UAFV1_DEREGISTER_CMD_RESPONSE:
                        AppLogger.info(TAG, "DEREGISTER_CMD_RESP: " + authResultStr);
                        interactor.processDeregisterResponse((DeregisterResponse)authenticatorResponse);
                        break;
                    case TAG_UAFV1_SIGN_CMD_RESPONSE:
                        AppLogger.info(TAG, "SIGN_CMD_RESP: " + authResultStr);
                        SignResponse signResponse = (SignResponse)authenticatorResponse;
                        // Key handle entries mean the authenticator is asking which key to use; a
                        // reply without them is a finished signature handled further down.
                        if (signResponse.getKeyHandleEntries() != null && signResponse.getKeyHandleEntries().size() > 0) {
                            // Entries are keyed by their UTF-8 user name; entries with no user
                            // name are left out, and a later entry with the same name replaces an
                            // earlier one.
                            HashMap<String, KeyHandleEntry> keyHandleMap = new HashMap<>();
                            for (KeyHandleEntry keyEntry : signResponse.getKeyHandleEntries()) {
                                if (!keyHandleMap.containsKey(keyEntry)) {
                                    try {
                                        if (keyEntry.getUserName() != null) {
                                            keyHandleMap.put(new String(keyEntry.getUserName(), "UTF-8"), keyEntry);
                                        }
                                    } catch (UnsupportedEncodingException u) {}
                                }
                            }
                            // With more than one distinct user name, the entry matching the view's
                            // user name is picked, and only if the keystore holds a certificate
                            // for it. If none matches or the keystore throws, the reply carries
                            // ERR_UNKNOWN and no responseData.
                            if (keyHandleMap.size() > 1) {
                                try {
                                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                                    keyStore.load(null);
                                    KeyHandleEntry foundKeyHandleEntry = keyHandleMap.get(view.getUserName());
                                    if (foundKeyHandleEntry != null) {
                                        int digestLength = "SHA-256".equals(DigestConfig.algorithm) ? 32 : 0;
                                        DigestHelper digestHelper = new DigestHelper(foundKeyHandleEntry.getKeyHandle(), digestLength);
                                        // The keystore alias is the Base64 text of the key handle
                                        // digest, which needs 32 bytes for SHA-256 and a length of
                                        // 0 for any other configured algorithm.
                                        String param = Base64.encodeToString(digestHelper.getDigest(), 11);

                                        AppLogger.log("param : " + param);
                                        if (keyStore.getCertificate(param) != null) {
                                            // Runs the original request again with the chosen key
                                            // handle as finalCandidate and returns, so the
                                            // activity stays open for the second authenticator
                                            // round.
                                            dispatchRequest(asmRequest, callerId, foundKeyHandleEntry.getKeyHandle());
                                            return;
                                        }
                                    }
                                } catch (KeyStoreException parseEx) {
                                } catch (CertificateException parseEx) {
                                } catch (NoSuchAlgorithmException parseEx) {
                                } catch (IOException parseEx) {
                                }
                                // Reached when the view's user name has no entry, the keystore has
                                // no certificate for the alias, or the keystore throws.
                                statusCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
                            } else {
                                // With one distinct user name, or none because every entry lacked
                                // a name, the first entry's key handle is used without a keystore
                                // check; for example, two entries both named "alice" collapse to
                                // one map key and take this path.
                                dispatchRequest(asmRequest, callerId, signResponse.getKeyHandleEntries().get(0).getKeyHandle());
                                return;
                            }

                        } else {
                            // A sign reply without key handle entries is turned into the final
                            // response data.
                            asmResponseData = interactor.processSignResponse(signResponse, appId, callerId, authIdx);
                        }
                        break;
                    case TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE:
                        AppLogger.info(TAG, "OPENSETTINGS_CMD_RESP: " + authResultStr);
                        interactor.processOpenSettingsResponse((OpenSettingsResponse)authenticatorResponse);
                        break;
                    // An OK reply with an unexpected tag is still reported as ERR_UNKNOWN.
                    default:
                        statusCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
                }
            } else {
                try{
                    // The authenticator's own non-OK code is passed through; a RuntimeException
                    // while reading it falls back to ERR_UNKNOWN.
                    statusCode = authenticatorResponse.getStatusCode();
                } catch (RuntimeException re) {
                    AppLogger.debug(TAG, "STATUS CODE MAPPING ERROR: " + re);
                    statusCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
                }
            }
        }

        ASMResponse asmResponse = new ASMResponse();
        asmResponse.setStatusCode(statusCode);
        asmResponse.setExts(null);

        // Response data goes out only when the final status is OK and data exists, so error
        // replies never carry a stale payload.
        if (AuthenticatorStatus.OK.getCode() == statusCode && asmResponseData != null) {
            asmResponse.setResponseData(asmResponseData);
        }

        final String asmRespMsg = gson.toJson(asmResponse);
        AppLogger.info(TAG, "ASM Response: " + asmRespMsg);

        Intent resultIntent = buildResponseIntent(asmRespMsg);

        view.getActivity().setResult(Activity.RESULT_OK, resultIntent);
        view.getActivity().finish();
    }

    /**
     * Authenticator errors and client errors reach the same UI error display and are told apart
     * only by the boolean flag.
     */
    @Override
    public void onAuthenticatorError(int errorCode) {
        uiController.showError(true, errorCode);
    }

    @Override
    public void onClientError(int errorCode) {
        uiController.showError(false, errorCode);
    }

    @Override
    public void onSignatureReady(Signature signature) {
        uiController.onSignature(signature);
    }

    /**
     * Same routing as handleIntent's request path, with a key handle candidate; it serves as the
     * re-dispatch target after a key handle is chosen. A null request ends the activity with an
     * ERR_UNKNOWN reply instead of being processed.
     */
    public void dispatchRequest(String asm, String callerId, byte[] finalCandidate) {
        if (asm != null) {
            ASMRequestProcessingResult asmRequestProcessingResult = processRequest(asm, callerId, finalCandidate);
            if (asmRequestProcessingResult.getReturnTo().equals("authenticator")) {
                // If Ok, then call Auth Service
                Intent authIntent = buildAuthenticatorIntent(asmRequestProcessingResult);
                uiController.launchAuthenticator(authIntent);
            } else {
                Intent resultIntent = buildResponseIntent(asmRequestProcessingResult.getResult());
                view.getActivity().setResult(Activity.RESULT_OK, resultIntent);
                view.getActivity().finish();
            }
        } else {
            ASMRequestProcessingResult asmRequestProcessingResult =
                    new ASMRequestProcessingResult("client", toJsonResponse(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));

            Intent resultIntent = buildResponseIntent(asmRequestProcessingResult.getResult());
            view.getActivity().setResult(Activity.RESULT_OK, resultIntent);
            view.getActivity().finish();
        }
    }

    /**
     * Packs the Base64 command together with the request context that the reply step takes as
     * parameters; on this route every context field except appID is filled by processRequest, and
     * appID stays null for GetInfo and OpenSettings.
     */
    private Intent buildAuthenticatorIntent(ASMRequestProcessingResult asmRequestProcessingResult) {
        Intent intent = new Intent();
        intent.putExtra("AuthCommand", asmRequestProcessingResult.getResult());
        intent.putExtra("AppID", asmRequestProcessingResult.getAppID());
        intent.putExtra("CallerID", asmRequestProcessingResult.getCallerID());
        intent.putExtra("AuthenticatorIndex", asmRequestProcessingResult.getAuthenticatorIndex());
        intent.putExtra("ASMRequest", asmRequestProcessingResult.getAsmRequest());
        return intent;
    }
}
