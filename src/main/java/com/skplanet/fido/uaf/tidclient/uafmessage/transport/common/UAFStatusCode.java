/*
 * Defines the UAF server status codes as int constants and maps each code to its constant name. A
 * numeric code from a response can then be checked and turned into readable text. The static map
 * is filled once when the class loads and is only read after that.
 */
package com.skplanet.fido.uaf.tidclient.uafmessage.transport.common;

import java.util.HashMap;
import java.util.Map;

public class UAFStatusCode {
	/**
	 * Each code is an HTTP status code plus 1000. For example, 1404 is NOT_FOUND and 1500 is
	 * INTERNAL_SERVER_ERROR.
	 */
	public static final int OK = 1200;
	public static final int ACCEPTED = 1202;
	public static final int BAD_REQUEST = 1400;
	public static final int UNAUTHORIZED = 1401;
	public static final int FORBIDDEN = 1403;
	public static final int NOT_FOUND = 1404;
	public static final int REQUEST_TIMEOUT = 1408;
	public static final int UNKNOWN_AAID = 1480;
	public static final int UNKNOWN_KEYID = 1481;
	public static final int CHANNEL_BINDING_REFUSED = 1490;
	public static final int REQUEST_INVALID = 1491;
	public static final int UNACCEPTABLE_AUTHENTICATOR = 1492;
	public static final int REVOKED_AUTHENTICATOR = 1493;
	public static final int UNACCEPTABLE_KEY = 1494;
	public static final int UNACCEPTABLE_ALGORITHM = 1495;
	public static final int UNACCEPTABLE_ATTESTATION = 1496;
	public static final int UNACCEPTABLE_CLIENT_CAPABILITIES = 1497;
	public static final int UNACCEPTABLE_CONTENT = 1498;
	public static final int INTERNAL_SERVER_ERROR = 1500;

	private static Map<Integer, String> mUAFStatusCode;

	static {
		mUAFStatusCode = new HashMap<>();

		mUAFStatusCode.put(OK, "OK");
		mUAFStatusCode.put(ACCEPTED, "ACCEPTED");
		mUAFStatusCode.put(BAD_REQUEST, "BAD_REQUEST");
		mUAFStatusCode.put(UNAUTHORIZED, "UNAUTHORIZED");
		mUAFStatusCode.put(FORBIDDEN, "FORBIDDEN");
		mUAFStatusCode.put(NOT_FOUND, "NOT_FOUND");
		mUAFStatusCode.put(REQUEST_TIMEOUT, "REQUEST_TIMEOUT");
		mUAFStatusCode.put(UNKNOWN_AAID, "UNKNOWN_AAID");
		mUAFStatusCode.put(UNKNOWN_KEYID, "UNKNOWN_KEYID");
		mUAFStatusCode.put(CHANNEL_BINDING_REFUSED, "CHANNEL_BINDING_REFUSED");
		mUAFStatusCode.put(REQUEST_INVALID, "REQUEST_INVALID");
		mUAFStatusCode.put(UNACCEPTABLE_AUTHENTICATOR, "UNACCEPTABLE_AUTHENTICATOR");
		mUAFStatusCode.put(REVOKED_AUTHENTICATOR, "REVOKED_AUTHENTICATOR");
		mUAFStatusCode.put(UNACCEPTABLE_KEY, "UNACCEPTABLE_KEY");
		mUAFStatusCode.put(UNACCEPTABLE_ALGORITHM, "UNACCEPTABLE_ALGORITHM");
		mUAFStatusCode.put(UNACCEPTABLE_ATTESTATION, "UNACCEPTABLE_ATTESTATION");
		mUAFStatusCode.put(UNACCEPTABLE_CLIENT_CAPABILITIES, "UNACCEPTABLE_CLIENT_CAPABILITIES");
		mUAFStatusCode.put(UNACCEPTABLE_CONTENT, "UNACCEPTABLE_CONTENT");
		mUAFStatusCode.put(INTERNAL_SERVER_ERROR, "INTERNAL_SERVER_ERROR");
	}

	/**
	 * Throws, so the class cannot be instantiated, not even through reflection.
	 */
	private UAFStatusCode() {
		throw new AssertionError();
	}

	/**
	 * Null is rejected before the map lookup, so only the nineteen listed codes return true.
	 */
	public static boolean contains(Integer value) {
		return !(value == null) && mUAFStatusCode.containsKey(value);
	}

	/**
	 * Returns the constant's name; for example, 1481 gives "UNKNOWN_KEYID". Null, or a code that
	 * is not listed such as 1999, gives an empty string, never null.
	 */
	public static String valueOf(Integer value) {
		if (value == null || !contains(value))	{
			return "";
		}
		return mUAFStatusCode.get(value);
	}
}
