/*
 * Structural checks run before a UAF message or request is acted on. Each returns false rather
 * than throwing when a required field is null or empty. Every request check starts with the shared
 * header check, so a header without op or without both parts of upv fails every operation.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.client;

import android.text.TextUtils;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.AuthenticationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.DeregistrationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.OperationHeader;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.RegistrationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFMessage;

/** The fields each UAF message and request must carry. */
public final class RequestValidator {
    private RequestValidator() {
    }

    public static boolean isValidMessage(UAFMessage message) {
        // TextUtils.isEmpty treats null and the empty string alike.
        return message != null && !TextUtils.isEmpty(message.getUafProtocolMessage());
    }

    public static boolean isValidHeader(OperationHeader header) {
        return header != null && header.getOp() != null && header.getUpv() != null
                && header.getUpv().getMajor() != null && header.getUpv().getMinor() != null;
    }

    public static boolean isValidRegistrationRequest(RegistrationRequest request) {
        // The request itself must not be null; a null request throws here instead of returning
        // false.
        return isValidHeader(request.getHeader()) && !TextUtils.isEmpty(request.getChallenge())
                && !TextUtils.isEmpty(request.getUsername()) && request.getPolicy() != null;
    }

    public static boolean isValidAuthenticationRequest(AuthenticationRequest request) {
        return isValidHeader(request.getHeader()) && !TextUtils.isEmpty(request.getChallenge()) && request.getPolicy() != null;
    }

    public static boolean isValidDeregistrationRequest(DeregistrationRequest request) {
        // A missing list and an empty list are both refused; the entries themselves are not
        // checked.
        return isValidHeader(request.getHeader()) && request.getAuthenticators() != null && !request.getAuthenticators().isEmpty();
    }
}
