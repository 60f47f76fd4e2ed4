/*
 * Turns ASM requests into authenticator command bytes and turns the authenticator's replies back
 * into ASM data. It keeps the registrations in a private preferences file as one JSON list. Every
 * command is a nested UAF TLV item built by tlv, and every reply is split by parseTlv, first into
 * the single command response and then into its fields. Register responses add a record, and sign
 * commands read records to find key handles. Deregistration is split in two:
 * prepareDeregisterCommand remembers the record in pendingDeregistration and
 * processDeregisterResponse deletes it, so the two must run in that order for one request. Each
 * command carries an access token hashed from the app id and caller id.
 */
package mvp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.AuthCmdTag;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.CommandTag;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.UAFProtocolTag;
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
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.store.AuthenticatorRecord;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.util.AppLogger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import parser.ResponseParseException;

/**
 * Speaks the authenticator's command language: UAF TLV (2-byte little-endian tag and length, then
 * the value) with the tags of CommonConstants. It also keeps the registrations (app id, key id, key
 * handle, caller, user) in the app's preferences, since the key handles live outside the
 * authenticator.
 */
public class AsmInteractorImpl implements AsmInteractor {
    private static final String TAG = "AsmInteractorImpl";
    /**
     * Private preferences file that holds only the registration list.
     */
    private static final String PREFS = "fido_asm_registrations";
    /**
     * The whole registration list is kept under this one key as a JSON array string.
     */
    private static final String KEY_RECORDS = "records";
    /**
     * Reported with every assertion, and used for an authenticator info that names no scheme.
     */
    public static final String ASSERTION_SCHEME = "UAFV1TLV";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();
    /**
     * Set by prepareDeregisterCommand and cleared by processDeregisterResponse. It holds one
     * request at a time, so overlapping deregistrations would overwrite each other.
     */
    private AuthenticatorRecord pendingDeregistration;

    public AsmInteractorImpl(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public byte[] prepareGetInfoCommand() {
        // GetInfo has no fields: tlv with no parts gives only a tag and a zero length, four bytes
        // in all.
        return tlv(CommandTag.TAG_UAFV1_GETINFO_CMD.getValue());
    }

    @Override
    public byte[] prepareRegisterCommand(int authenticatorIndex, RegisterRequest request, String callerId) throws NoSuchAlgorithmException {
        // Register fields come in this order. First the index as one byte (only its low 8 bits).
        // Then the app id as UTF-8, the SHA-256 of the final challenge (32 bytes), the user name
        // and the access token. A null app id or name is sent as an empty value.
        return tlv(CommandTag.TAG_UAFV1_REGISTER_CMD.getValue(),
                tlv(AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue(), new byte[]{(byte) authenticatorIndex}),
                tlv(AuthCmdTag.TAG_APPID.getValue(), utf8(request.getAppID())),
                tlv(UAFProtocolTag.TAG_FINAL_CHALLENGE.getValue(), sha256(utf8(request.getFinalChallenge()))),
                tlv(AuthCmdTag.TAG_USERNAME.getValue(), utf8(request.getUsername())),
                tlv(AuthCmdTag.TAG_KEYHANDLE_ACCESS_TOKEN.getValue(), keyHandleAccessToken(request.getAppID(), callerId)));
    }

    /**
     * Sends the key handles that this caller registered for the app (only those of keyIDs when the
     * request names some), or only finalCandidate when the user has already been chosen.
     */
    @Override
    public byte[] prepareSignCommand(int authenticatorIndex, SignRequest request, String callerId, byte[] finalCandidate, String userName) throws NoSuchAlgorithmException {
        List<byte[]> keyHandles = new ArrayList<>();
        // A chosen candidate replaces the stored lookup, so exactly one key handle is sent.
        if (finalCandidate != null) {
            keyHandles.add(finalCandidate);
        } else {
            // Only records of this app, caller and authenticator index are candidates.
            for (AuthenticatorRecord record : findRecords(request.getAppID(), callerId, authenticatorIndex)) {
                // A null or empty keyIDs list accepts every such record. Otherwise the stored key
                // id must appear in it, compared as the same base64 text that
                // processRegisterResponse stored.
                if (request.getKeyIDs() == null || request.getKeyIDs().isEmpty() || request.getKeyIDs().contains(record.getKeyID())) {
                    // Records keep key handles as base64 text, so they are decoded back to raw
                    // bytes for the command.
                    keyHandles.add(Base64.decode(record.getKeyHandle(), CommonConstants.BASE64_FLAG));
                }
            }
        }
        // With no handle to offer, no command is built; the unchecked StatusCodeException carries
        // the key-disappeared status instead.
        if (keyHandles.isEmpty()) {
            throw new StatusCodeException(AuthenticatorStatus.KEY_DISAPPEARD_PERMANENTLY.getCode());
        }
        // The sign fields are collected first and wrapped last, since the outer length must cover
        // all of them.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        write(body, tlv(AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue(), new byte[]{(byte) authenticatorIndex}));
        write(body, tlv(AuthCmdTag.TAG_APPID.getValue(), utf8(request.getAppID())));
        write(body, tlv(UAFProtocolTag.TAG_FINAL_CHALLENGE.getValue(), sha256(utf8(request.getFinalChallenge()))));
        write(body, tlv(AuthCmdTag.TAG_KEYHANDLE_ACCESS_TOKEN.getValue(), keyHandleAccessToken(request.getAppID(), callerId)));
        // Only the first text/plain transaction with content is sent, decoded from base64; later
        // ones and other content types are skipped.
        if (request.getTransaction() != null) {
            for (SignRequest.Transaction transaction : request.getTransaction()) {
                if (CommonConstants.TCDisplayContentType.TEXT_PLAIN.equals(transaction.contentType) && transaction.content != null) {
                    write(body, tlv(AuthCmdTag.TAG_TRANSACTION_CONTENT.getValue(), Base64.decode(transaction.content, CommonConstants.BASE64_FLAG)));
                    break;
                }
            }
        }
        // Each handle becomes its own TAG_KEYHANDLE item, so the authenticator receives them as
        // repeated fields.
        for (byte[] keyHandle : keyHandles) {
            write(body, tlv(AuthCmdTag.TAG_KEYHANDLE.getValue(), keyHandle));
        }
        // Every length, the outer one included, is written in two bytes, so the whole body must
        // stay below 65536 bytes.
        return tlv(CommandTag.TAG_UAFV1_SIGN_CMD.getValue(), body.toByteArray());
    }

    @Override
    public byte[] prepareDeregisterCommand(int authenticatorIndex, DeregisterRequest request, String callerId) throws NoSuchAlgorithmException {
        // Cleared first, so a record left over from an earlier, unfinished deregistration is never
        // used for this one.
        pendingDeregistration = null;
        // If several records share the key id, the last one in stored order is remembered.
        for (AuthenticatorRecord record : findRecords(request.getAppID(), callerId, authenticatorIndex)) {
            if (record.getKeyID().equals(request.getKeyID())) {
                pendingDeregistration = record;
            }
        }
        // When no stored key exists for this app, caller and index, no command is built and the
        // request ends with the key-disappeared status.
        if (pendingDeregistration == null) {
            throw new StatusCodeException(AuthenticatorStatus.KEY_DISAPPEARD_PERMANENTLY.getCode());
        }
        // The key id travels as raw bytes, decoded from the base64 text the request carries.
        return tlv(CommandTag.TAG_UAFV1_DEREGISTER_CMD.getValue(),
                tlv(AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue(), new byte[]{(byte) authenticatorIndex}),
                tlv(AuthCmdTag.TAG_APPID.getValue(), utf8(request.getAppID())),
                tlv(UAFProtocolTag.TAG_KEYID.getValue(), Base64.decode(request.getKeyID(), CommonConstants.BASE64_FLAG)),
                tlv(AuthCmdTag.TAG_KEYHANDLE_ACCESS_TOKEN.getValue(), keyHandleAccessToken(request.getAppID(), callerId)));
    }

    @Override
    public byte[] prepareOpenSettingsCommand(int authenticatorIndex) {
        // Opening settings needs only the authenticator index.
        return tlv(CommandTag.TAG_UAFV1_OPEN_SETTINGS_CMD.getValue(),
                tlv(AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue(), new byte[]{(byte) authenticatorIndex}));
    }

    @Override
    public RegistrationsResponse getRegistrations(int authenticatorIndex, String callerId) {
        // Groups this caller's key ids by app id for this authenticator, in the order each app
        // first appears. Records (A,k1), (B,k2), (A,k3) give A:[k1,k3] and B:[k2]. No matching
        // record gives an empty list.
        Map<String, List<String>> keyIdsByApp = new LinkedHashMap<>();
        for (AuthenticatorRecord record : loadRecords()) {
            if (record.getAuthenticatorIndex() == authenticatorIndex && record.getCallerID().equals(callerId)) {
                if (!keyIdsByApp.containsKey(record.getAppID())) {
                    keyIdsByApp.put(record.getAppID(), new ArrayList<String>());
                }
                keyIdsByApp.get(record.getAppID()).add(record.getKeyID());
            }
        }
        List<RegistrationsResponse.AppRegistration> appRegs = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : keyIdsByApp.entrySet()) {
            appRegs.add(new RegistrationsResponse.AppRegistration(entry.getKey(), entry.getValue()));
        }
        return new RegistrationsResponse(appRegs);
    }

    @Override
    public AsmResponseBase parseResponse(byte[] response) throws ResponseParseException {
        // The top level must hold a single distinct tag, so a reply carrying two different
        // commands is rejected. The first item under that tag is the command response, whose value
        // is parsed again as fields.
        Map<Integer, List<byte[]>> outer = parseTlv(response);
        if (outer.size() != 1) {
            throw new ResponseParseException("one command response expected");
        }
        int tagValue = outer.keySet().iterator().next();
        Map<Integer, List<byte[]>> fields = parseTlv(outer.get(tagValue).get(0));
        // Every response type needs a two-byte status, read little-endian: bytes 01 00 give status
        // 1.
        byte[] status = first(fields, AuthCmdTag.TAG_STATUS_CODE.getValue());
        if (status == null || status.length != 2) {
            throw new ResponseParseException("no status code");
        }
        int statusCode = readInt(status, 0, 2);
        // The outer tag picks the response type; a tag that is not one of these command responses
        // reaches default and is rejected.
        switch (CommandTag.toEnumType(tagValue)) {
            case TAG_UAFV1_GETINFO_CMD_RESPONSE:
                List<AsmResponseData.AuthenticatorInfo> infos = new ArrayList<>();
                // Each info item is a TLV level of its own, read by readAuthenticatorInfo; a reply
                // with no such item gives an empty list.
                for (byte[] info : list(fields, AuthCmdTag.TAG_AUTHENTICATOR_INFO.getValue())) {
                    infos.add(readAuthenticatorInfo(parseTlv(info)));
                }
                byte[] apiVersion = first(fields, AuthCmdTag.TAG_API_VERSION.getValue());
                // The API version is the first byte of its field, or 0 when the field is absent.
                return new GetInfoResponse(statusCode, apiVersion == null ? 0 : apiVersion[0], infos);
            case TAG_UAFV1_REGISTER_CMD_RESPONSE:
                // Assertion and key handle are passed on as found and stay null when absent.
                return new RegisterResponse(statusCode, first(fields, AuthCmdTag.TAG_AUTHENTICATOR_ASSERTION.getValue()),
                        first(fields, AuthCmdTag.TAG_KEYHANDLE.getValue()));
            case TAG_UAFV1_SIGN_CMD_RESPONSE:
                List<KeyHandleEntry> entries = new ArrayList<>();
                // Each entry nests a user name and a key handle, and either may be null.
                for (byte[] entry : list(fields, AuthCmdTag.TAG_USERNAME_AND_KEYHANDLE.getValue())) {
                    Map<Integer, List<byte[]>> entryFields = parseTlv(entry);
                    entries.add(new KeyHandleEntry(first(entryFields, AuthCmdTag.TAG_USERNAME.getValue()),
                            first(entryFields, AuthCmdTag.TAG_KEYHANDLE.getValue())));
                }
                return new SignResponse(statusCode, first(fields, AuthCmdTag.TAG_AUTHENTICATOR_ASSERTION.getValue()), entries);
            case TAG_UAFV1_DEREGISTER_CMD_RESPONSE:
                return new DeregisterResponse(statusCode);
            case TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE:
                return new OpenSettingsResponse(statusCode);
            default:
                throw new ResponseParseException("not a command response: " + tagValue);
        }
    }

    @Override
    public AsmResponseData processGetInfoResponse(GetInfoResponse response) {
        // Only the authenticator list is carried over.
        AsmResponseData data = new AsmResponseData();
        data.Authenticators = response.getAuthenticators();
        return data;
    }

    /** Keeps the new registration, found by the key id inside the assertion, and answers the assertion. */
    @Override
    public AsmResponseData processRegisterResponse(RegisterResponse response, String appId, String callerId, int authenticatorIndex, String userName) {
        try {
            // Digs the key registration data out of the assertion: the assertion level, then the
            // registration assertion, then its KRD. A missing layer makes first return null, which
            // parseTlv rejects, so the catch below handles it.
            Map<Integer, List<byte[]>> krd = parseTlv(first(parseTlv(first(parseTlv(response.getAssertion()),
                    UAFProtocolTag.TAG_UAFV1_REG_ASSERTION.getValue())), UAFProtocolTag.TAG_UAFV1_KRD.getValue()));
            // The key id is stored as base64 text, the same form that sign and deregister requests
            // compare against.
            String keyId = Base64.encodeToString(first(krd, UAFProtocolTag.TAG_KEYID.getValue()), CommonConstants.BASE64_FLAG);
            List<AuthenticatorRecord> records = loadRecords();
            // Records are appended without a duplicate check, so registering the same key id twice
            // keeps two records.
            records.add(new AuthenticatorRecord(appId, keyId, Base64.encodeToString(response.getKeyHandle(), CommonConstants.BASE64_FLAG),
                    callerId, userName, authenticatorIndex));
            saveRecords(records);
        } catch (ResponseParseException | RuntimeException e) {
            // On failure nothing is saved and null is returned, so no assertion comes back for a
            // registration that was not kept.
            AppLogger.error(TAG, "registration not kept: " + e);
            return null;
        }
        // The assertion is returned only after the record is saved.
        return assertionData(response.getAssertion());
    }

    @Override
    public AsmResponseData processSignResponse(SignResponse response, String appId, String callerId, int authenticatorIndex) {
        // Sign changes no records; only the assertion is passed back.
        return assertionData(response.getAssertion());
    }

    @Override
    public void processDeregisterResponse(DeregisterResponse response) {
        // Without a prior prepareDeregisterCommand, or after one response has already consumed it,
        // nothing is removed.
        if (pendingDeregistration != null) {
            List<AuthenticatorRecord> records = loadRecords();
            // Walks backward, so removing an index does not shift the records still to be checked.
            for (int i = records.size() - 1; i >= 0; i--) {
                AuthenticatorRecord record = records.get(i);
                // Matching ignores the authenticator index, so records with an equal key id, app
                // and caller are removed on every index.
                if (record.getKeyID().equals(pendingDeregistration.getKeyID()) && record.getAppID().equals(pendingDeregistration.getAppID())
                        && record.getCallerID().equals(pendingDeregistration.getCallerID())) {
                    records.remove(i);
                }
            }
            saveRecords(records);
            // Cleared so that a repeated response cannot delete again.
            pendingDeregistration = null;
        }
    }

    @Override
    public void processOpenSettingsResponse(OpenSettingsResponse response) {
        // Nothing is stored; the status is only logged.
        AppLogger.debug(TAG, "settings opened: " + response.getStatusCode());
    }

    private AsmResponseData assertionData(byte[] assertion) {
        // A reply without an assertion yields null rather than empty data.
        if (assertion == null) {
            return null;
        }
        AsmResponseData data = new AsmResponseData();
        data.assertion = Base64.encodeToString(assertion, CommonConstants.BASE64_FLAG);
        data.assertionScheme = ASSERTION_SCHEME;
        return data;
    }

    private AsmResponseData.AuthenticatorInfo readAuthenticatorInfo(Map<Integer, List<byte[]>> fields) throws ResponseParseException {
        byte[] metadata = first(fields, AuthCmdTag.TAG_AUTHENTICATOR_METADATA.getValue());
        byte[] index = first(fields, AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue());
        byte[] aaid = first(fields, UAFProtocolTag.TAG_AAID.getValue());
        // Metadata must be at least 15 bytes long, because the last field read, the algorithm,
        // occupies offsets 13 and 14.
        if (metadata == null || metadata.length < 15 || index == null || aaid == null) {
            throw new ResponseParseException("incomplete authenticator info");
        }
        AsmResponseData.AuthenticatorInfo info = new AsmResponseData.AuthenticatorInfo();
        // Offsets 0-1 hold the type flags; byte 2 is not read.
        int authenticatorType = readInt(metadata, 0, 2);
        // Masking gives the index as 0-255 rather than a negative byte.
        info.authenticatorIndex = index[0] & 0xFF;
        // Always reports ASM version 1.0, whatever the authenticator sends.
        info.asmVersions = Arrays.asList(new AsmResponseData.Version(1, 0));
        info.isUserEnrolled = (authenticatorType & CommonConstants.AuthenticatorTypeMask.HAS_AT_LEAST_ONE_USER) != 0;
        info.hasSettings = (authenticatorType & CommonConstants.AuthenticatorTypeMask.HAS_BUILTIN_UI_SETTINGS) != 0;
        info.isSecondFactorOnly = (authenticatorType & CommonConstants.AuthenticatorTypeMask.SECOND_FACTOR) != 0;
        info.isRoamingAuthenticator = (authenticatorType & CommonConstants.AuthenticatorTypeMask.ROAMING_AUTHENTICATOR) != 0;
        // Four bytes at offsets 3-6. readInt returns a signed int, so the mask keeps the unsigned
        // value: bytes 00 00 00 80 give 2147483648, not a negative number.
        info.userVerification = readInt(metadata, 3, 4) & 0xFFFFFFFFL;
        // The remaining two-byte fields sit at offsets 7, 9, 11 and 13.
        info.keyProtection = readInt(metadata, 7, 2);
        info.matcherProtection = readInt(metadata, 9, 2);
        info.tcDisplay = readInt(metadata, 11, 2);
        info.authenticationAlgorithm = readInt(metadata, 13, 2);
        // The attachment hint is always INTERNAL.
        info.attachmentHint = CommonConstants.AttachmentHintMask.INTERNAL;
        info.aaid = new String(aaid, StandardCharsets.UTF_8);
        byte[] scheme = first(fields, AuthCmdTag.TAG_ASSERTION_SCHEME.getValue());
        // When the authenticator names no scheme, the class's own assertion scheme is reported.
        info.assertionScheme = scheme == null ? ASSERTION_SCHEME : new String(scheme, StandardCharsets.UTF_8);
        byte[] contentType = first(fields, AuthCmdTag.TAG_TC_DISPLAY_CONTENT_TYPE.getValue());
        info.tcDisplayContentType = contentType == null ? null : new String(contentType, StandardCharsets.UTF_8);
        info.attestationTypes = new ArrayList<>();
        // Each attestation type is a two-byte little-endian value; a missing tag gives an empty
        // list.
        for (byte[] type : list(fields, AuthCmdTag.TAG_ATTESTATION_TYPE.getValue())) {
            info.attestationTypes.add(readInt(type, 0, 2));
        }
        // Any verification without the fingerprint bit gets the PIN title and text.
        boolean fingerprint = (info.userVerification & CommonConstants.UserVerificationMask.USER_VERIFY_FINGERPRINT) != 0;
        info.title = fingerprint ? "Fingerprint" : "PIN";
        info.description = fingerprint ? "Sign in with your fingerprint" : "Sign in with your PIN";
        return info;
    }

    /**
     * Loads all records and keeps those matching all three of app id, caller id and authenticator
     * index.
     */
    private List<AuthenticatorRecord> findRecords(String appId, String callerId, int authenticatorIndex) {
        List<AuthenticatorRecord> found = new ArrayList<>();
        for (AuthenticatorRecord record : loadRecords()) {
            if (record.getAppID().equals(appId) && record.getCallerID().equals(callerId) && record.getAuthenticatorIndex() == authenticatorIndex) {
                found.add(record);
            }
        }
        return found;
    }

    private List<AuthenticatorRecord> loadRecords() {
        // A missing key reads as an empty JSON array. Each call parses afresh, so changes to the
        // returned list reach storage only through saveRecords.
        List<AuthenticatorRecord> records = gson.fromJson(preferences.getString(KEY_RECORDS, "[]"),
                new TypeToken<ArrayList<AuthenticatorRecord>>() {}.getType());
        // Gson gives null for stored JSON null, which becomes an empty list here.
        return records == null ? new ArrayList<AuthenticatorRecord>() : records;
    }

    private void saveRecords(List<AuthenticatorRecord> records) {
        // The whole list is rewritten each time; apply updates memory at once and the disk later.
        preferences.edit().putString(KEY_RECORDS, gson.toJson(records)).apply();
    }

    /** Binds key handles to the app and the calling app: SHA-256 of the app id and caller id. */
    private static byte[] keyHandleAccessToken(String appId, String callerId) throws NoSuchAlgorithmException {
        // The two ids are joined before hashing, and the digest is 32 bytes.
        return sha256(utf8(appId + callerId));
    }

    public static byte[] sha256(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    public static byte[] utf8(String value) {
        // A null string becomes a zero-length value, so a missing field is still sent, just empty.
        return value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }

    /** One TLV item: tag and length as 2-byte little-endian numbers, then the parts one after another. */
    public static byte[] tlv(int tag, byte[]... parts) {
        // Parts are concatenated first so the length covers all of them: tlv(0x1234, {AA}) gives
        // 34 12 01 00 AA.
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            write(value, part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, number(tag, 2));
        write(out, number(value.size(), 2));
        write(out, value.toByteArray());
        return out.toByteArray();
    }

    /** A little-endian number of the given byte count. */
    public static byte[] number(long value, int length) {
        // Low byte first, and bits beyond the given count are dropped: number(0x0102, 2) gives 02
        // 01, and 65536 in two bytes gives 00 00.
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    public static int readInt(byte[] data, int offset, int length) {
        int value = 0;
        // Starts from the last byte so the first byte ends up lowest: 02 01 read as two bytes give
        // 0x0102, which is 258. Reading past the array end throws ArrayIndexOutOfBoundsException.
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /** The items of one TLV level, by tag, in their order. */
    public static Map<Integer, List<byte[]>> parseTlv(byte[] data) throws ResponseParseException {
        // Null input is rejected, which lets callers chain first and parseTlv and handle a missing
        // tag in a single catch.
        if (data == null) {
            throw new ResponseParseException("no data");
        }
        Map<Integer, List<byte[]>> items = new LinkedHashMap<>();
        int position = 0;
        // An empty array gives an empty map.
        while (position < data.length) {
            // Every item needs a full four-byte header, so leftover bytes shorter than that are an
            // error.
            if (position + 4 > data.length) {
                throw new ResponseParseException("truncated header at " + position);
            }
            int tag = readInt(data, position, 2);
            int length = readInt(data, position + 2, 2);
            // The declared length must fit in the bytes that remain.
            if (position + 4 + length > data.length) {
                throw new ResponseParseException("truncated value of tag " + tag);
            }
            // A repeated tag keeps all its values in arrival order; list returns them all and
            // first returns only the earliest.
            if (!items.containsKey(tag)) {
                items.put(tag, new ArrayList<byte[]>());
            }
            // Values are copied, so the items stay valid whatever later happens to the input
            // array.
            items.get(tag).add(Arrays.copyOfRange(data, position + 4, position + 4 + length));
            position += 4 + length;
        }
        return items;
    }

    public static byte[] first(Map<Integer, List<byte[]>> items, int tag) {
        List<byte[]> values = items.get(tag);
        // Returns null when the tag is absent; a present tag always has at least one item.
        return values == null ? null : values.get(0);
    }

    public static List<byte[]> list(Map<Integer, List<byte[]>> items, int tag) {
        List<byte[]> values = items.get(tag);
        // An absent tag gives a new empty list, so callers can loop without a null check.
        return values == null ? new ArrayList<byte[]>() : values;
    }

    /**
     * Uses the offset form, which ByteArrayOutputStream declares without IOException, unlike
     * write(byte[]); a null array throws NullPointerException.
     */
    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
