/*
 * Routes FIDO UAF client intents to authenticator modules (ASMs) and reports each outcome through
 * the owning ClientActivity. processRequest picks the path by intent type. Discovery answers at
 * once from asmInfoManager. UAF operations and policy checks parse the JSON message, keep at most
 * one 1.0 request each for Reg, Auth and Dereg, then check facets, match policy and start ASM
 * requests. When a remote appID belongs to another facet, that path pauses until
 * FacetVerificationCallback receives the trusted-facet list and resumes it. Requesters are kept in
 * asmInfoManager.pendingRequests under the code returned by execute(), and multi-choice matches
 * are left on asmInfoManager before the selector activity starts.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.client;

import network.HttpCallback;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.ASMActivity;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AuthenticatorSelectorActivity;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AsmInfoManager;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.ASMRequester;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.AuthenticateRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.DeregisterRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.GetInfoRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.RegisterRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.AuthenticationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.ChannelBinding;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.DeregisterAuthenticator;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.DeregistrationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.FinalChallengeParams;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.Operation;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.OperationHeader;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.Policy;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.RegistrationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.TrustedFacetsList;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.Version;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.Authenticator;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.DiscoveryData;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFIntentType;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFMessage;
import com.skplanet.fido.uaf.tidclient.util.AppLogger;
import com.skplanet.fido.uaf.tidclient.util.EventLogger;

import common.ChallengeHash;
import common.TagUtil;
import exception.AuthenticatorException;
import uaf.UafOperationEntry;
import uaf.UafProtocolRequest;

import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tid.sktelecom.ssolib.R;

/**
 * One instance serves one ClientActivity; results, error responses and finishing all go through
 * that activity, and ASM state is shared through the injected asmInfoManager.
 */
public class ClientRequestDispatcher {
	public static String TAG = TagUtil.tagOf(ClientRequestDispatcher.class);
	private ClientActivity mClientActivity;
	private AsmInfoManager asmInfoManager;
	private String mComponentName = null;

	private	Gson mGson	= new GsonBuilder().disableHtmlEscaping().create();

	/**
	 * Carries one operation's context across the asynchronous trusted-facets download, so that the
	 * paused entry from processUAFOperation can be finished once the list arrives.
	 */
	class FacetVerificationCallback extends HttpCallback {
		private String facetId;
		private String appId;
		private UafProtocolRequest uafProtocol;
		private Object request;
		private ChannelBinding channelBinding;
		private boolean isCheckPolicy;

		public FacetVerificationCallback(String appID, String facetID, UafProtocolRequest uafProtocol,
										 Object request, ChannelBinding channelBinding, boolean isCheckPolicy) {
			this.facetId		= facetID;
			this.appId			= appID;
			this.uafProtocol	= uafProtocol;
			this.request		= request;
			this.channelBinding	= channelBinding;
			this.isCheckPolicy	= isCheckPolicy;
		}

		@Override
		public void onSuccess(int statusCode, Map<String, List<String>> headers,
				byte[] data) {
			try {
				// parse trusted facets
				String trustedFacets	= new String(data, "UTF-8");
				AppLogger.debug(HttpCallback.TAG, "trustedFacets = " + trustedFacets);
				TrustedFacetsList trustedFacetsList	= mGson.fromJson(trustedFacets, TrustedFacetsList.class);
				// Facet verification
				if (!ClientHelper.isTrustedFacet(appId, facetId, trustedFacetsList)) {
					EventLogger  ev = EventLogger.getInstance();
					ev.setEvent(AuthenticatorStatus.UNTRUSTED_FACET_ID.name()).setFacetId(""+facetId).setDescription("facetID is untrusted").send(true);
					throw new AuthenticatorException(AuthenticatorStatus.UNTRUSTED_FACET_ID.getCode());
				}
					
				// Only the single request captured at construction is handled here, with the same
				// channel binding and check-policy flag it would have had on the synchronous path.
				if (request instanceof RegistrationRequest) {
					processRegistration(uafProtocol, (RegistrationRequest) request, channelBinding, isCheckPolicy);
				}
				else if (request instanceof AuthenticationRequest) {
					processAuthentication(uafProtocol, (AuthenticationRequest) request, channelBinding, isCheckPolicy);
				}
				else if (request instanceof DeregistrationRequest) {
					processDeregistration(uafProtocol, (DeregistrationRequest) request);
				}
				// the policy check that waited for the facet list passed
				if (isCheckPolicy) {
					// In check-policy mode processUAFOperation returned false, so checkPolicy did
					// not finish the activity; finishing with OK here completes that path after
					// the policy matched.
					mClientActivity.finishActivity(AuthenticatorStatus.OK.getCode());
				}
			}
			catch (Exception e) {
				// Any failure in verification or in the process methods maps to an error response
				// for the intent type's response action, using the exception's own code when it is
				// an AuthenticatorException.
				int errorCode	= AuthenticatorStatus.ERR_UNKNOWN.getCode();
				if (e instanceof AuthenticatorException) {
					errorCode	= ((AuthenticatorException) e).getErrorCode();
				}
				UAFIntentType intentType	= uafProtocol.getIntentType();
				String action	= mClientActivity.getResponseAction(intentType);
				mClientActivity.sendErrorResponse(action, errorCode);
			}
		}

		@Override
		public void onFailure(Throwable error) {
			int errorCode	= AuthenticatorStatus.ERR_UNKNOWN.getCode();
			if (error instanceof AuthenticatorException) {
				errorCode	= ((AuthenticatorException) error).getErrorCode();
			}
			UAFIntentType intentType	= uafProtocol.getIntentType();
			String action	= mClientActivity.getResponseAction(intentType);
			mClientActivity.sendErrorResponse(action, errorCode);
		}

		@Override
		public void onError(int statusCode, Map<String, List<String>> headers,
							byte[] data) {
			// Every non-success HTTP reply gets ERR_UNKNOWN; neither the status code nor the body
			// changes the code that is sent.
			int errorCode	= AuthenticatorStatus.ERR_UNKNOWN.getCode();
			UAFIntentType intentType	= uafProtocol.getIntentType();
			String action	= mClientActivity.getResponseAction(intentType);
			mClientActivity.sendErrorResponse(action, errorCode);
		}
	}

	/**
	 * Constructs a new {@code ClientRequestDispatcher}.
	 */
	public ClientRequestDispatcher(ClientActivity requestReceiverActivity,
								   AsmInfoManager asmInfoManager) {
		mClientActivity = requestReceiverActivity;
		this.asmInfoManager = asmInfoManager;
		AppLogger.debug(TAG, "ClientRequestDispatcher Call Package : "+mClientActivity.getCallingPackage());
		// flattenToString gives the "package/class" form; processDiscovery returns it in the
		// componentName extra.
		mComponentName	= requestReceiverActivity.getComponentName().flattenToString();

	}

	// accepts the supported version only
	private boolean checkMessageAsVersion(Version upv) {
		boolean result = false;
		// Only exact equality passes, so a newer minor version is rejected too.
		Version supportedClientVersion = new Version(Short.valueOf((short) 1), Short.valueOf((short) 0));
		// With supported 1.0, version 1.0 passes, while 0.0, 1.1 and 2.0 are rejected.
		if( upv.getMajor().equals(supportedClientVersion.getMajor()) && upv.getMinor().equals(supportedClientVersion.getMinor())){
			result = true;
		}
		return result;
	}

	/**
	 * Runs the full operation path with isCheckPolicy set, so policy matching happens but no ASM
	 * request or selector is started. A non-matching policy throws before the activity finishes
	 * with OK; for a remote appID FacetVerificationCallback finishes once the facet check ran.
	 */
	private void checkPolicy(UafProtocolRequest uafProtocol) throws URISyntaxException {
		String messageStr = uafProtocol.getMessage();
		String channelBindingsStr = uafProtocol.getChannelBindings();
		String facetId		= uafProtocol.getOrigin();

		UAFMessage uafMessage = mGson.fromJson(messageStr, UAFMessage.class);
		ChannelBinding channelBinding = mGson.fromJson(channelBindingsStr, ChannelBinding.class);

		AppLogger.debug(TAG, "uafMessage = " + mGson.toJson(uafMessage));
		// The boolean flag makes the shared operation path match policy without starting any ASM
		// request or selector activity.
		if (processUAFOperation(uafProtocol, true)) {
			mClientActivity.finishActivity(AuthenticatorStatus.OK.getCode());
		}
	}
	
	/**
	 * Returns the first entry in the whole array that passes validation and is version 1.0, not
	 * necessarily the entry whose header was just read; an empty or fully rejected array yields
	 * null.
	 */
	private AuthenticationRequest extractAuthenticationRequest(List<AuthenticationRequest> authArray) {
		AuthenticationRequest request	= null;
		for (AuthenticationRequest authOperation : authArray) {
			if (!RequestValidator.isValidAuthenticationRequest(authOperation)
					|| !checkMessageAsVersion(authOperation.getHeader().getUpv()))
				continue;
			request	= authOperation;
			break;
		}
		
		return request;
	}

	/**
	 * Same first-valid, version-1.0 selection as extractAuthenticationRequest, applied to
	 * deregistration entries.
	 */
	private DeregistrationRequest extractDeregistrationRequest(List<DeregistrationRequest> deregArray) {
		DeregistrationRequest request	= null;
		for (DeregistrationRequest deregOperation : deregArray) {
			if (!RequestValidator.isValidDeregistrationRequest(deregOperation)
					|| !checkMessageAsVersion(deregOperation.getHeader().getUpv()))
				continue;
			request	= deregOperation;
			break;
		}

		return request;
	}

	/**
	 * Same first-valid, version-1.0 selection as extractAuthenticationRequest, applied to
	 * registration entries.
	 */
	private RegistrationRequest extractRegistraionRequest(List<RegistrationRequest> regArray) {
		RegistrationRequest request	= null;
		for (RegistrationRequest regOperation : regArray) {
			if (!RequestValidator.isValidRegistrationRequest(regOperation)
					|| !checkMessageAsVersion(regOperation.getHeader().getUpv()))
				continue;
			request	= regOperation;
			break;
		}

		return request;
	}
		
	private List<ResolveInfo> getASMResolveInfos(Context context) {
		// The intent names the ASMActivity class, so the query resolves that component together
		// with its ActivityInfo, including any permission it declares.
		Intent intent	= new Intent(context, ASMActivity.class);

		PackageManager pm	= context.getPackageManager();
		return pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	}
	
	private Version getClientVersion() {
		// Starts as 1.0 and is overwritten from the "major.minor" resource. "1.2" gives 1.2. "2"
		// fails on index 1 before anything is set, so the result stays 1.0. "2.x" sets major 2,
		// then fails on the minor, giving 2.0.
		Version version	= new Version(Short.valueOf((short) 1), Short.valueOf((short) 0));
		try {
			String strVersion	= mClientActivity.getString(R.string.fido_combo_client_version);
			String strMajor		= strVersion.split("\\.")[0];
			String strMinor		= strVersion.split("\\.")[1];
			version.setMajor(Short.parseShort(strMajor));
			version.setMinor(Short.parseShort(strMinor));
		}
		catch (Exception e) {
			AppLogger.error(TAG, e.getMessage());
		}

		return version;
	}
	private DiscoveryData getDiscoveryData() {
		// Only UAF 1.0 is advertised, matching the exact 1.0 check applied to incoming headers.
		List<Version> supportedUAFVersions	= new ArrayList<Version>();
		supportedUAFVersions.add(new Version(Short.valueOf((short) 1), Short.valueOf((short) 0))); 

		List<Authenticator> avaialbleAuthenticators	= asmInfoManager.getAuthenticators();
		Version clientVersion	= getClientVersion();
		DiscoveryData discoveryData	= new DiscoveryData();
		discoveryData.setSupportedUAFVersions(supportedUAFVersions);
		discoveryData.setClientVendor("ExampleVendor");
		discoveryData.setClientVersion(clientVersion);
		discoveryData.setAvailableAuthenticators(avaialbleAuthenticators);
		
		return discoveryData;
	}

	/**
	 * Serializes the parameters with the non-escaping mGson and hashes that JSON text; any failure
	 * is logged and rethrown as ERR_UNKNOWN, which stops the operation before any authenticator is
	 * queried.
	 */
	private String getFinalChallenge(FinalChallengeParams finalChallengeParams) {
		String finalChallenge	= null;
		try {
			String fcpStr	= mGson.toJson(finalChallengeParams);
			finalChallenge	= ChallengeHash.hash(fcpStr);
		}
		catch (Exception e) {
			AppLogger.warn(TAG, "get error while make finalChallenge" + e);
			throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode());
		}
		
		return finalChallenge;
	}

	// The map is keyed by headers, so a second entry of one operation is found by its op.
	private static boolean hasOperation(Map<OperationHeader, Object> operationMap, Operation operation) {
		// The map holds at most three keys, one per Reg, Auth and Dereg, because each put below is
		// guarded by this check.
		for (OperationHeader header : operationMap.keySet()) {
			if (header.getOp() == operation)
				return true;
		}
		return false;
	}

	/**
	 * Builds the operation map from the protocol message's JSON array. An invalid header anywhere
	 * throws PROTOCOL_ERROR. Entries that are not 1.0 are skipped, and operations other than Reg,
	 * Auth and Dereg are ignored. An empty result throws PROTOCOL_ERROR. For example, two 1.0 Reg
	 * entries fail on the second, and a message with only 1.1 entries fails at the end.
	 */
	private Map<OperationHeader, Object> getOperationRequest(String messageStr) {
		Map<OperationHeader, Object> operationMap	= new HashMap<OperationHeader, Object>();
		// UafOperationEntry
		List<UafOperationEntry> uafOperationEntryArray	= null;
		Type uafOperationEntryArrayType	= new TypeToken<ArrayList<UafOperationEntry>>() {}.getType();
		// The first parse reads only the headers; each operation below reparses the whole message
		// as its own request type to get the full fields.
		uafOperationEntryArray	= mGson.fromJson(messageStr, uafOperationEntryArrayType);
		// Extract request object
		for (UafOperationEntry uafOperationEntry : uafOperationEntryArray) {
			OperationHeader header	= uafOperationEntry.getHeader();
			if (!RequestValidator.isValidHeader(header))
				throw new AuthenticatorException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
			// check supported version 
			if( header.getUpv().getMajor().shortValue() != 1 || header.getUpv().getMinor().shortValue() != 0){
				continue;
			}
			// check duplicated operation
			Operation operation	= header.getOp();
			if (operation == Operation.Reg) {
				Type registrationRqArrayType	= new TypeToken<ArrayList<RegistrationRequest>>() {}.getType();
				List<RegistrationRequest> registrationArray = mGson.fromJson(messageStr, registrationRqArrayType);
				RegistrationRequest registraion	= extractRegistraionRequest(registrationArray);
				if (registraion == null)
					throw new AuthenticatorException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
				// A second 1.0 entry for the same operation is a protocol error, even when both
				// entries are valid.
				if (hasOperation(operationMap, Operation.Reg))
					throw new AuthenticatorException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
				operationMap.put(header, registraion);
			}
			else if (operation == Operation.Auth) {
				Type authenticationRqArrayType	= new TypeToken<ArrayList<AuthenticationRequest>>() {}.getType();
				List<AuthenticationRequest> authenticationArray = mGson.fromJson(messageStr, authenticationRqArrayType);
				AuthenticationRequest authentication	= extractAuthenticationRequest(authenticationArray);
				if (authentication == null)
					throw new AuthenticatorException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
				if (hasOperation(operationMap, Operation.Auth))
					throw new AuthenticatorException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
				operationMap.put(header, authentication);
			}
			else if (operation == Operation.Dereg) {
				Type deregistrationRqArrayType	= new TypeToken<ArrayList<DeregistrationRequest>>() {}.getType();
				List<DeregistrationRequest> deregistrationArray = mGson.fromJson(messageStr, deregistrationRqArrayType);
				DeregistrationRequest deregistraion	= extractDeregistrationRequest(deregistrationArray);
				if (deregistraion == null)
					throw new AuthenticatorException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
				if (hasOperation(operationMap, Operation.Dereg))
					throw new AuthenticatorException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
				operationMap.put(header, deregistraion);
			}
		}

		if (operationMap.size() == 0) 
			throw new AuthenticatorException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
		
		return operationMap;
	}

	/**
	 * The appID is read from the header, so callers must fill an empty appID before this call for
	 * it to appear in the hashed parameters.
	 */
	private FinalChallengeParams makeFinalChallengeParams(ChannelBinding channelBinding, OperationHeader header, String challenge, String facetId) {
		FinalChallengeParams finalChallengeParams	= new FinalChallengeParams();
		finalChallengeParams.setAppID(header.getAppID());
		finalChallengeParams.setChallenge(challenge);
		finalChallengeParams.setFacetID(facetId);
		finalChallengeParams.setChannelBinding(channelBinding);

		return finalChallengeParams;
	}

	/**
	 * Matches the authentication policy against authenticators known for the normalized appID.
	 * With isCheckPolicy set it stops after the match check. Otherwise it either sends the request
	 * directly or hands the choice to the selector activity.
	 */
	private void processAuthentication(UafProtocolRequest uafProtocolRequest, 
			AuthenticationRequest authenticationRequest, ChannelBinding channelBinding, boolean isCheckPolicy) {
		OperationHeader header	= authenticationRequest.getHeader();
		Policy policy			= authenticationRequest.getPolicy();
		String challenge		= authenticationRequest.getChallenge();
		// normalize appID
		String appId			= ClientHelper.getAppKey(mClientActivity, header.getAppID());
		// facet id of the calling app, used when no appId is given
		String facetId			= ClientHelper.getFacetId(mClientActivity);
		// appId was already derived from the original header value, but an empty appID is replaced
		// by the caller's facet id before the final challenge is built, so the hash sees the facet
		// id.
		if (header.getAppID() == null || header.getAppID().isEmpty())
			header.setAppID(facetId);
		
		FinalChallengeParams finalChallengeParams	= makeFinalChallengeParams(channelBinding, header, challenge, facetId);
		String finalChallenge	= getFinalChallenge(finalChallengeParams);
		List<AuthenticatorInfo> authenticators	= asmInfoManager.getAuthenticatorInfos(appId);
		List<ArrayList<AuthenticatorInfo>> matchedAuthenticatorGroups	= PolicyMatcher.matchAuthenticators(policy, authenticators);
		// An empty match aborts with NO_SUITABLE_AUTHENTICATOR in both modes, which is how a
		// failing policy check is reported.
		if (matchedAuthenticatorGroups.size() < 1) 
			throw new AuthenticatorException(AuthenticatorStatus.NO_SUITABLE_AUTHENTICATOR.getCode());

		if( !isCheckPolicy ) {
			// Exactly one group holding one authenticator needs no user choice, so its request
			// starts immediately and is tracked under the returned request code.
			if (matchedAuthenticatorGroups.size() == 1 && matchedAuthenticatorGroups.get(0).size() == 1) {
				ASMRequester asmRequester = new AuthenticateRequest(uafProtocolRequest, matchedAuthenticatorGroups.get(0).get(0), authenticationRequest, finalChallenge, asmInfoManager);

				int requestCode = asmRequester.execute();

				asmInfoManager.pendingRequests.put(requestCode, asmRequester);
			} else {
				// For a choice, the groups and their requesters are left on asmInfoManager; the
				// selector itself receives only display titles.
				asmInfoManager.matchedAuthenticators = matchedAuthenticatorGroups ;
				ArrayList<String> authenticatorTitles = new ArrayList<String> ();
				List<ArrayList<ASMRequester>> asmAuthenticatorGroups = new ArrayList<ArrayList<ASMRequester>>();
				for (ArrayList<AuthenticatorInfo> authenticatorGroup : matchedAuthenticatorGroups) {
					StringBuilder authenticatorTitle = new StringBuilder();
					ArrayList<ASMRequester> asmRequesterGroup = new ArrayList<ASMRequester> ();
					for (int i = 0; i < authenticatorGroup.size(); i++) {
						// Titles within a group are joined with ", ", so a group of A and B shows
						// as "A, B"; each group yields one title line, in group order.
						authenticatorTitle.append(authenticatorGroup.get(i).getTitle());
						if (i < authenticatorGroup.size() - 1)	{
							authenticatorTitle.append(", ");
						}
						ASMRequester asmRequester = new AuthenticateRequest(uafProtocolRequest, authenticatorGroup.get(i), authenticationRequest, finalChallenge, asmInfoManager);
						asmRequesterGroup.add(asmRequester);
					}

					if (authenticatorTitle.length() > 0) {
						authenticatorTitles.add(authenticatorTitle.toString());
					}
					if (asmRequesterGroup.size() > 0) {
						asmAuthenticatorGroups.add(asmRequesterGroup);
					}
				}

				// The shared requester groups are replaced only when at least one was built, so an
				// empty build keeps the previous value.
				if (asmAuthenticatorGroups.size() > 0) {
					asmInfoManager.authenticatorGroups = asmAuthenticatorGroups;
				}


				// The authentication selector intent carries only the titles, unlike the
				// registration one, which also sends the operation name and matched infos.
				Intent intent = new Intent(mClientActivity.getApplicationContext(), AuthenticatorSelectorActivity.class);
				intent.putStringArrayListExtra("authenticatorTitles", authenticatorTitles);

				mClientActivity.startActivityForResult(intent, ClientActivity.SELECTOR_REQUEST);
			}
		}
	}

	/**
	 * Starts one DeregisterRequest for each authenticator listed in the request. There is no
	 * policy step, and isCheckPolicy is not consulted.
	 */
	private void processDeregistration(UafProtocolRequest uafProtocolRequest, DeregistrationRequest deregistrationRequest) {
		OperationHeader header	= deregistrationRequest.getHeader();
		// normalize appID
		String appId	= ClientHelper.getAppKey(mClientActivity, header.getAppID());
		
		// facet id of the calling app, used when no appId is given
		String facetId			= ClientHelper.getFacetId(mClientActivity);
		if (header.getAppID() == null || header.getAppID().isEmpty())
			header.setAppID(facetId);

		
		List<AuthenticatorInfo> authenticators	= asmInfoManager.getAuthenticatorInfos(appId);
		// The appID must have at least one known authenticator, or the whole request fails with
		// NO_SUITABLE_AUTHENTICATOR.
		if (authenticators.size() < 1) 
			throw new AuthenticatorException(AuthenticatorStatus.NO_SUITABLE_AUTHENTICATOR.getCode());
		
		List<DeregisterAuthenticator> deregisterAuthenticatorArray	 = deregistrationRequest.getAuthenticators();
		for (DeregisterAuthenticator deregisterAuthenticator : deregisterAuthenticatorArray) {
			String aaid		= deregisterAuthenticator.getAaid();
			String keyID	= deregisterAuthenticator.getKeyID();
			AuthenticatorInfo authenticatorInfo	= asmInfoManager.findAuthenticatorInfo(appId, aaid);
			// An aaid unknown for this appID throws ERR_UNKNOWN, but requests already started for
			// earlier entries in the loop stay pending.
			if (authenticatorInfo == null) 
				throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode());
			ASMRequester asmRequester	= new DeregisterRequest(uafProtocolRequest, authenticatorInfo, deregistrationRequest, keyID, asmInfoManager);
			int requestCode	= asmRequester.execute();
			asmInfoManager.pendingRequests.put(requestCode, asmRequester);
		}
	}

	/**
	 * Answers discovery synchronously with JSON DiscoveryData and OK, then finishes the activity;
	 * no ASM is contacted.
	 */
	private void processDiscovery() {
		DiscoveryData discoveryData	= getDiscoveryData();
		Intent resultIntent			= new Intent();
		resultIntent.putExtra("UAFIntentType", UAFIntentType.DISCOVER_RESULT.name());
		resultIntent.putExtra("componentName", mComponentName);
		resultIntent.putExtra("discoveryData", mGson.toJson(discoveryData));
		resultIntent.putExtra("errorCode", AuthenticatorStatus.OK.getCode());

		mClientActivity.setResult(Activity.RESULT_OK, resultIntent);
		mClientActivity.finish();
	}

	/**
	 * Mirrors processAuthentication with RegisterRequest instances; the two differ only in the
	 * extras given to the selector.
	 */
	private void processRegistration(UafProtocolRequest uafProtocol, RegistrationRequest request, ChannelBinding channelBinding, boolean isCheckPolicy) {
		AppLogger.debug(TAG, "processRegistration : " + uafProtocol.toString());
		OperationHeader header	= request.getHeader();
		Policy policy			= request.getPolicy();
		String challenge		= request.getChallenge();
		// normalize appID
		String appId			= ClientHelper.getAppKey(mClientActivity, header.getAppID());
		// facet id of the calling app, used when no appId is given
		String facetId			= ClientHelper.getFacetId(mClientActivity);
		// As in authentication, appId comes from the original header, and an empty appID becomes
		// the facet id in the hashed parameters.
		if (header.getAppID() == null || header.getAppID().isEmpty())
			header.setAppID(facetId);
		
		FinalChallengeParams finalChallengeParams	= makeFinalChallengeParams(channelBinding, header, challenge, facetId);
		String finalChallenge	= getFinalChallenge(finalChallengeParams);
		List<AuthenticatorInfo> authenticators	= asmInfoManager.getAuthenticatorInfos(appId);

		List<ArrayList<AuthenticatorInfo>> matchedAuthenticatorGroups = PolicyMatcher.matchAuthenticators(policy, authenticators);

		if (matchedAuthenticatorGroups.size() < 1) {
			// The log line is written only on the failure path, just before
			// NO_SUITABLE_AUTHENTICATOR is thrown.
			AppLogger.warn(TAG, "matchedAuthenticatorInfos Empty : "+authenticators.toArray().toString()+" \n policy : "+policy.toString());
			throw new AuthenticatorException(AuthenticatorStatus.NO_SUITABLE_AUTHENTICATOR.getCode());
		}

		if( !isCheckPolicy ) {
			// A single group of one authenticator registers directly without showing the selector.
			if (matchedAuthenticatorGroups.size() == 1 && matchedAuthenticatorGroups.get(0).size() == 1) {
				ASMRequester asmRequester = new RegisterRequest(uafProtocol, matchedAuthenticatorGroups.get(0).get(0), request, finalChallenge, asmInfoManager);

				int requestCode = asmRequester.execute();
				asmInfoManager.pendingRequests.put(requestCode, asmRequester);
			} else {
				asmInfoManager.matchedAuthenticators = matchedAuthenticatorGroups ;
				ArrayList<String> authenticatorTitles = new ArrayList<String> ();
				List<ArrayList<ASMRequester>> asmAuthenticatorGroups = new ArrayList<ArrayList<ASMRequester>>();
				for (ArrayList<AuthenticatorInfo> authenticatorGroup : matchedAuthenticatorGroups) {
					StringBuilder authenticatorTitle = new StringBuilder();
					ArrayList<ASMRequester> asmRequesterGroup = new ArrayList<ASMRequester> ();
					for (int i = 0; i < authenticatorGroup.size(); i++) {
						authenticatorTitle.append(authenticatorGroup.get(i).getTitle());
						if (i < authenticatorGroup.size() - 1)	{
							authenticatorTitle.append(", ");
						}
						// Each authenticator in a group gets its own RegisterRequest with the same
						// final challenge, so whichever group is chosen signs over identical
						// parameters.
						ASMRequester asmRequester = new RegisterRequest(uafProtocol, authenticatorGroup.get(i), request, finalChallenge, asmInfoManager);
						asmRequesterGroup.add(asmRequester);
					}

					if (authenticatorTitle.length() > 0) {
						authenticatorTitles.add(authenticatorTitle.toString());
					}
					if (asmRequesterGroup.size() > 0) {
						asmAuthenticatorGroups.add(asmRequesterGroup);
					}
				}

				if (asmAuthenticatorGroups.size() > 0) {
					asmInfoManager.authenticatorGroups = asmAuthenticatorGroups;
				}

				Intent intent = new Intent(mClientActivity.getApplicationContext(), AuthenticatorSelectorActivity.class);
				// Besides titles, the selector gets the operation name and the matched groups as
				// JSON built with a default Gson instance, not mGson.
				intent.putExtra("UAFIntentType", header.getOp().name());
				intent.putStringArrayListExtra("authenticatorTitles", authenticatorTitles);
				intent.putExtra("matchedAuthenticatorInfos", new Gson().toJson(asmInfoManager.matchedAuthenticators));

				mClientActivity.startActivityForResult(intent, ClientActivity.SELECTOR_REQUEST);
			}
		}
	}

	/**
	 * Sends a GetInfo request to every discovered ASM that needs no permission.
	 * Finishes with {@link AuthenticatorStatus#NO_SUITABLE_AUTHENTICATOR} when no request could be sent.
	 * 
	 * @param uafIntentType
	 * @param fidoType
	 * @param nextFIDOType
	 * @param userName
	 */
	public void discoverASM(UAFIntentType uafIntentType, String fidoType, String nextFIDOType, String userName) {
		// A completion-status intent needs no discovery and ends the operation at once.
		if (uafIntentType == UAFIntentType.UAF_OPERATION_COMPLETION_STATUS) {
			
			mClientActivity.finishOperation(true);
			
			return;
		}
		
		AppLogger.info(TAG, "Discovering available authenticators...");
		// The DISCOVER request is built without an intent, since GetInfo needs no message from the
		// caller.
		UafProtocolRequest input	= new UafProtocolRequest.Builder(mClientActivity, null)
										.setIntentType(UAFIntentType.DISCOVER)
										.build();
		int count	= 0;
		List<ResolveInfo> asmResolveInfos	= getASMResolveInfos(mClientActivity);
		for (int i = 0; i < asmResolveInfos.size(); i++) {
			ActivityInfo	activityInfo	= asmResolveInfos.get(i).activityInfo;
			String permission				= activityInfo.permission;
			// Activities that declare a permission are skipped, so only open ASM activities are
			// asked.
			if (permission != null && !permission.isEmpty()) 
				continue;

			try {
				PackageManager pm		= mClientActivity.getPackageManager();
				CharSequence appName	= pm.getApplicationLabel(activityInfo.applicationInfo).toString();
				AppLogger.info(TAG,  appName.toString() + "("+activityInfo.name+") authenticator was discovered.");
				ComponentName componentName	= new ComponentName(activityInfo.packageName, activityInfo.name);
				// count gives each discovered ASM a sequential index (0, 1, ...); requests are
				// tracked in pendingRequests by the code execute() returns.
				GetInfoRequest asmRequester	= new GetInfoRequest(input, componentName, count++, asmInfoManager);
				asmRequester.setUserName(userName);
				asmRequester.setUserFidoType(fidoType, nextFIDOType);
				int requestCode	= asmRequester.execute();
				asmInfoManager.pendingRequests.put(requestCode, asmRequester);
			}
			catch (Exception e) {
				AppLogger.warn(TAG, "Can't access to " + activityInfo.packageName + " because of permission error of " + activityInfo.permission + e);
			}
		}
		
		// If pendingRequests is still empty after the loop, the activity finishes with
		// NO_SUITABLE_AUTHENTICATOR. Otherwise requestCount records how many GetInfo replies are
		// outstanding.
		if (asmInfoManager.pendingRequests.size() == 0) {
			AppLogger.info(TAG, "It was not able to discover for available authenticators.");
			mClientActivity.finishActivity(AuthenticatorStatus.NO_SUITABLE_AUTHENTICATOR.getCode());
		}
		else
			asmInfoManager.requestCount	= asmInfoManager.pendingRequests.size();
	}
	
	/**
	 * Dispatches the request intent according to its UAF intent type.
	 * 
	 * @param requestIntent
	 * @param uafIntentType
	 * 
	 */
	public void processRequest(Intent requestIntent, UAFIntentType uafIntentType) throws URISyntaxException {
		AppLogger.debug(TAG, "Start " + uafIntentType.name() +" request processing.");

		// DISCOVER is the only type answered without a message; each other branch may throw
		// AuthenticatorException to its caller.
		if (uafIntentType == UAFIntentType.DISCOVER) {
			processDiscovery();
		}
		else if (uafIntentType == UAFIntentType.CHECK_POLICY) {
			String message	 = requestIntent.getStringExtra("message");
			String origin	 = requestIntent.getStringExtra("origin");
			// A policy check needs a message but, unlike UAF_OPERATION, no channel bindings.
			if (message == null || message.isEmpty())
				throw new AuthenticatorException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
			UafProtocolRequest input	= new UafProtocolRequest.Builder(mClientActivity, requestIntent)
									.build();
			checkPolicy(input);
		}
		else if (uafIntentType == UAFIntentType.UAF_OPERATION) {
			UafProtocolRequest input	= new UafProtocolRequest.Builder(mClientActivity, requestIntent).build();
			String message	 = requestIntent.getStringExtra("message");
			String origin	 = requestIntent.getStringExtra("origin");
			String channelBindingsStr	 = requestIntent.getStringExtra("channelBindings");
			// A UAF operation requires both a non-empty message and non-empty channel bindings, or
			// PROTOCOL_ERROR is thrown before any parsing.
			if (message == null || message.isEmpty() || channelBindingsStr == null || channelBindingsStr.isEmpty()) 
				throw new AuthenticatorException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
			
			processUAFOperation(input);
		}
		else if (uafIntentType == UAFIntentType.UAF_OPERATION_COMPLETION_STATUS) {
			processUAFOperationCompletion(requestIntent);
		}
	}

	/**
	 * Rejects a missing or empty message, or a responseCode of -32768, with PROTOCOL_ERROR;
	 * otherwise it sets RESULT_OK with no data and finishes.
	 */
	public void processUAFOperationCompletion(Intent intent) {
		String message	= intent.getStringExtra("message");
		short responseCode	= intent.getShortExtra("responseCode", (short) 32767);
		if (message == null || message.isEmpty() || responseCode == -32768)
			throw new AuthenticatorException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());

		mClientActivity.setResult(Activity.RESULT_OK, null);
		mClientActivity.finish();

	}
	
	/**
	 * A normal operation is the check-policy path with the flag cleared, so ASM requests or the
	 * selector really start.
	 */
	private void processUAFOperation(UafProtocolRequest uafProtocol) throws URISyntaxException {
		processUAFOperation(uafProtocol, false);
	}

	/** False when the operation goes on in FacetVerificationCallback. */
	private boolean processUAFOperation(UafProtocolRequest uafProtocol, boolean isCheckPolicy) throws URISyntaxException {
		String messageStr = uafProtocol.getMessage();
		String channelBindingsStr = uafProtocol.getChannelBindings();
		String facetId		= uafProtocol.getOrigin();

		// Both strings are parsed with mGson; the message wrapper must pass RequestValidator
		// before its inner protocol message is examined.
		UAFMessage uafMessage = mGson.fromJson(messageStr, UAFMessage.class);
		ChannelBinding channelBinding = mGson.fromJson(channelBindingsStr, ChannelBinding.class);

		if (!RequestValidator.isValidMessage(uafMessage))
			throw new AuthenticatorException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());

		// The map holds at most one request per operation, and HashMap iteration order decides
		// which is handled first.
		Map<OperationHeader, Object> operationMap	= getOperationRequest(uafMessage.getUafProtocolMessage());
		for (Map.Entry<OperationHeader, Object> entry : operationMap.entrySet()) {
			OperationHeader header	= entry.getKey();
			Operation operation		= header.getOp();
			String appId			= ClientHelper.getAppKey(mClientActivity, header.getAppID());
			// check appId & trusted facet id
			facetId			= ClientHelper.getFacetId(mClientActivity);
			// The facet id from getFacetId replaces the origin read above, so verification always
			// uses the calling app's facet.
			if (header.getAppID() == null || header.getAppID().isEmpty()) {
				header.setAppID(facetId);
			} else {
				// A remote appID whose facet differs from the caller's needs the trusted-facets
				// list, which is fetched asynchronously.
				if (ClientHelper.isRemoteAppId(appId) && !ClientHelper.isSameFacet(appId, facetId)) {

					ClientHelper.requestTrustedFacets(appId, new FacetVerificationCallback(appId, facetId, uafProtocol, entry.getValue(), channelBinding, isCheckPolicy) );

					// Returning false leaves this entry to FacetVerificationCallback and ends the
					// loop, so the caller must not finish the activity.
					return false;
				}
			}
			// The cast matches the type getOperationRequest stored for this operation.
			if (operation == Operation.Reg) {
				processRegistration(uafProtocol, (RegistrationRequest) entry.getValue(), channelBinding, isCheckPolicy);
			}
			else if (operation == Operation.Auth) {
				processAuthentication(uafProtocol, (AuthenticationRequest) entry.getValue(), channelBinding, isCheckPolicy);
			}
			else if (operation == Operation.Dereg) {
				processDeregistration(uafProtocol, (DeregistrationRequest) entry.getValue());
			}
		}
		return true;
	}
}
