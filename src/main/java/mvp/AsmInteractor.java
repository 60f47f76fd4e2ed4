/*
 * The contract between the ASM layer and the authenticator. Each command is produced as bytes by a
 * prepare call, the authenticator's reply bytes go through parseResponse, and the typed result
 * goes to the matching process call. GetInfo, register, sign, deregister and open-settings each
 * follow this round trip. getRegistrations answers from stored records without sending any
 * command.
 */
package mvp;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.AsmResponseBase;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.AsmResponseData;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.DeregisterRequest;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.DeregisterResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.GetInfoResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.OpenSettingsResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.RegisterRequest;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.RegisterResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.RegistrationsResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.SignRequest;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message.SignResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import parser.ResponseParseException;

/** The ASM's side of the authenticator: builds its commands, reads its replies, keeps the registrations. */
public interface AsmInteractor {
    byte[] prepareGetInfoCommand() throws IOException;

    byte[] prepareRegisterCommand(int authenticatorIndex, RegisterRequest request, String callerId) throws NoSuchAlgorithmException, IOException;

    /**
     * When finalCandidate is not null, it is the one key handle to send; otherwise the
     * implementation picks the stored handles itself.
     */
    byte[] prepareSignCommand(int authenticatorIndex, SignRequest request, String callerId, byte[] finalCandidate, String userName) throws NoSuchAlgorithmException, IOException;

    byte[] prepareDeregisterCommand(int authenticatorIndex, DeregisterRequest request, String callerId) throws NoSuchAlgorithmException, IOException;

    byte[] prepareOpenSettingsCommand(int authenticatorIndex) throws IOException;

    RegistrationsResponse getRegistrations(int authenticatorIndex, String callerId);

    /**
     * Returns the typed response that matches the reply's command tag.
     */
    AsmResponseBase parseResponse(byte[] response) throws ResponseParseException, UnsupportedEncodingException;

    AsmResponseData processGetInfoResponse(GetInfoResponse response);

    /**
     * appId, callerId, authenticatorIndex and userName are the values the new registration is
     * stored under.
     */
    AsmResponseData processRegisterResponse(RegisterResponse response, String appId, String callerId, int authenticatorIndex, String userName);

    AsmResponseData processSignResponse(SignResponse response, String appId, String callerId, int authenticatorIndex);

    /**
     * In the implementation this acts only after prepareDeregisterCommand has named the record to
     * drop.
     */
    void processDeregisterResponse(DeregisterResponse response);

    void processOpenSettingsResponse(OpenSettingsResponse response);
}
