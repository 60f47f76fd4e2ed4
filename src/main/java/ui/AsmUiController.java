/*
 * Acts as the authenticator behind the ASM screen for one command at a time. launchAuthenticator
 * decodes the command and answers GetInfo, Deregister, settings and errors straight away. For
 * Register and Sign it prepares the key and a Signature and asks the view to verify the user; the
 * verified Signature then comes back through onSignature, which builds the signed assertion. The
 * open command lives in shared fields: request stays non-null until reply sends the single
 * response, and resetCommand clears the rest. start, stop and resume pause and restart the
 * fingerprint listener without ending the command.
 */
package ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.AuthCmdTag;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.CommandTag;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.UAFProtocolTag;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.UserVerificationResult;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.util.AppLogger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import mvp.AsmView;
import authenticator.AuthenticatorChecker;
import digest.DigestHelper;
import mvp.AsmInteractorImpl;

import static mvp.AsmInteractorImpl.first;
import static mvp.AsmInteractorImpl.list;
import static mvp.AsmInteractorImpl.number;
import static mvp.AsmInteractorImpl.parseTlv;
import static mvp.AsmInteractorImpl.tlv;

/**
 * The in-process authenticator behind the ASM screen. It runs one TLV command at a time: index 0 is
 * the fingerprint authenticator, index 1 the PIN authenticator. Each registration gets an EC P-256
 * key pair in the AndroidKeyStore under the alias base64url(SHA-256(key handle)); the key handle
 * holds the key-handle access token, a random part and the user name. Register and Sign unlock the
 * signing key by verifying the user (fingerprint through FingerprintManager with the Signature as
 * crypto object, or the PIN view) and answer through view.onAuthenticatorResult.
 */
public class AsmUiController {
    private static final String TAG = "AsmUiController";

    /** What the authenticator's view is doing. */
    public enum Stage {
        /**
         * The view receives stage.ordinal(), so the order of these constants is part of the
         * contract with it.
         */
        VERITY_REG_FINGERPRINT, VERIFY_FINGERPRINT, REGISTER_PASSCODE, VERIFY_PASSCODE
    }

    /**
     * An authenticator index is a position in AAIDS; launchAuthenticator refuses any index outside
     * 0..1 except for GetInfo.
     */
    public static final int FINGERPRINT_INDEX = 0;
    public static final int PASSCODE_INDEX = 1;
    private static final String[] AAIDS = {"4644#0001", "4644#0002"};
    private static final int AUTHENTICATOR_VERSION = 1;
    /**
     * A key-handle access token must be exactly this long on Register, and Sign matches it against
     * the first 32 bytes of each handle.
     */
    private static final int TOKEN_LENGTH = 32;
    private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";

    private final AsmView view;
    /**
     * Non-null while a command is open. reply clears it, and finish without it just closes the
     * host activity.
     */
    private Intent request;
    /**
     * Not cleared by resetCommand, so finish can still derive the response tag after a failure.
     */
    private int commandTag;
    /**
     * -1 when the command carries no index.
     */
    private int authenticatorIndex;
    private Stage stage;
    /**
     * Initialised with the private key and waiting for the user; on the fingerprint path it is
     * also the CryptoObject that unlocks signing.
     */
    private Signature signature;
    /**
     * The live fingerprint session; callbacks from any other signal are ignored.
     */
    private CancellationSignal cancellation;
    /**
     * Set only for a single-key Sign that carries transaction text.
     */
    private byte[] transactionContent;
    private byte[] finalChallenge;
    /**
     * Set just before verifyUser; onSignature does nothing while it is null.
     */
    private byte[] keyHandle;
    private byte[] keyId;
    /**
     * Non-null only between key generation and a finished Register, which tells finish to delete
     * the new key.
     */
    private PublicKey newPublicKey;

    public AsmUiController(AsmView view) {
        this.view = view;
    }

    /** Runs the command in the intent's AuthCommand. */
    public void launchAuthenticator(Intent intent) {
        // request is set before any reply can happen, since reply and finish read the caller's
        // extras from it.
        request = intent;
        // Drops whatever an unanswered earlier command left behind, including a running
        // fingerprint session.
        resetCommand();
        try {
            // A missing or unreadable AuthCommand throws and ends in the catch with ERR_UNKNOWN.
            Map<Integer, List<byte[]>> outer = parseTlv(Base64.decode(intent.getStringExtra("AuthCommand"), CommonConstants.BASE64_FLAG));
            // The outer TLV's tag is the command; its value holds the command's own TLV fields.
            commandTag = outer.keySet().iterator().next();
            Map<Integer, List<byte[]>> fields = parseTlv(outer.get(commandTag).get(0));
            byte[] index = first(fields, AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue());
            // The index is the first byte as a signed Java byte, so 0x80 and above turn negative
            // and fail the range check below; an empty index value throws.
            authenticatorIndex = index == null ? -1 : index[0];
            CommandTag command = CommandTag.toEnumType(commandTag);
            // GetInfo describes both authenticators and needs no index; e.g. a Register with index
            // 2 is answered NOT_FOUND_AUTHENTICATOR.
            if (command != CommandTag.TAG_UAFV1_GETINFO_CMD && (authenticatorIndex < 0 || authenticatorIndex >= AAIDS.length)) {
                finish(AuthenticatorStatus.NOT_FOUND_AUTHENTICATOR.getCode());
                return;
            }
            // Register and Sign only start user verification here; their response comes later from
            // onSignature or finish.
            switch (command) {
                case TAG_UAFV1_GETINFO_CMD:
                    reply(getInfo());
                    break;
                case TAG_UAFV1_REGISTER_CMD:
                    register(fields);
                    break;
                case TAG_UAFV1_SIGN_CMD:
                    sign(fields);
                    break;
                case TAG_UAFV1_DEREGISTER_CMD:
                    deregister(fields);
                    break;
                case TAG_UAFV1_OPEN_SETTINGS_CMD:
                    openSettings();
                    break;
                default:
                    finish(AuthenticatorStatus.ERR_UNKNOWN.getCode());
            }
        } catch (Exception e) {
            // Any parse or keystore failure still answers the caller with ERR_UNKNOWN.
            AppLogger.error("authenticator command failed", e);
            finish(AuthenticatorStatus.ERR_UNKNOWN.getCode());
        }
    }

    /** Shows the transaction text of the running Sign command. */
    public void start() {
        if (transactionContent != null) {
            // Does nothing for Register or for a Sign without transaction text.
            view.showTransactionConfirmation(transactionContent);
        }
    }

    /** Stops listening to the fingerprint sensor; the command stays open. */
    public void stop() {
        if (cancellation != null) {
            CancellationSignal running = cancellation;
            // The field is cleared before cancel(), so the error callback that cancelling raises
            // sees a stale signal and does not finish the command.
            cancellation = null;
            running.cancel();
        }
    }

    /** Listens to the fingerprint sensor again when a fingerprint command is open. */
    public void resume() {
        // Re-listens with the same Signature only when one is waiting in a fingerprint stage and
        // no session is running, so repeated calls don't start two sessions.
        if (signature != null && isFingerprintStage() && cancellation == null) {
            listen();
        }
    }

    /** The user gave up: the command ends with USER_FORCE_CANCEL. */
    public void cancel() {
        // Like any finish, this also deletes the new key of an unfinished Register.
        finish(AuthenticatorStatus.USER_FORCE_CANCEL.getCode());
    }

    /** Ends the open command with this status; an authenticator-side error is shown first. */
    public void showError(boolean authenticatorSide, int code) {
        // With no stage the view has shown nothing yet, so only the response is sent.
        if (authenticatorSide && stage != null) {
            view.updateAuthenticationStatus(stage.ordinal(), UserVerificationResult.VERIFY_ERROR, AuthenticatorStatus.getMessage(code));
        }
        finish(code);
    }

    /** The user is verified and the signature unlocked: the open Register or Sign command completes. */
    public void onSignature(Signature unlocked) {
        // A signature that arrives after the command was answered or reset is ignored.
        if (keyHandle == null) {
            return;
        }
        try {
            // Only Register and Sign set keyHandle, so anything but Register here is a Sign.
            if (commandTag == CommandTag.TAG_UAFV1_REGISTER_CMD.getValue()) {
                // The registration data holds the AAID and an assertion info made of a 2-byte
                // version, a 1-byte 1, the 2-byte signature algorithm and the 2-byte key format.
                // Then come the final challenge, the key id, two 4-byte zero counters and the DER
                // public key.
                byte[] krd = tlv(UAFProtocolTag.TAG_UAFV1_KRD.getValue(),
                        tlv(UAFProtocolTag.TAG_AAID.getValue(), AAIDS[authenticatorIndex].getBytes(StandardCharsets.UTF_8)),
                        tlv(UAFProtocolTag.TAG_ASSERTION_INFO.getValue(), number(AUTHENTICATOR_VERSION, 2), number(1, 1),
                                number(CommonConstants.AuthenticationAlgorithm.UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER.getValue(), 2),
                                number(CommonConstants.PubKeyRepresentationFormat.UAF_ALG_KEY_ECC_X962_DER.getValue(), 2)),
                        tlv(UAFProtocolTag.TAG_FINAL_CHALLENGE.getValue(), finalChallenge),
                        tlv(UAFProtocolTag.TAG_KEYID.getValue(), keyId),
                        tlv(UAFProtocolTag.TAG_COUNTERS.getValue(), number(0, 4), number(0, 4)),
                        tlv(UAFProtocolTag.TAG_PUB_KEY.getValue(), newPublicKey.getEncoded()));
                // The whole KRD TLV, header included, is what gets signed.
                unlocked.update(krd);
                // The attestation signature is made with the new key itself, since unlocked was
                // initialised with its private key.
                byte[] assertion = tlv(UAFProtocolTag.TAG_UAFV1_REG_ASSERTION.getValue(), krd,
                        tlv(UAFProtocolTag.TAG_ATTESTATION_BASIC_SURROGATE.getValue(), tlv(UAFProtocolTag.TAG_SIGNATURE.getValue(), unlocked.sign())));
                byte[] handle = keyHandle;
                // Cleared before the response is built, so a failure caught below no longer makes
                // finish delete the key.
                newPublicKey = null;
                reply(tlv(CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE.getValue(), status(AuthenticatorStatus.OK.getCode()),
                        tlv(AuthCmdTag.TAG_AUTHENTICATOR_ASSERTION.getValue(), assertion), tlv(AuthCmdTag.TAG_KEYHANDLE.getValue(), handle)));
            } else {
                // A fresh 8-byte random nonce goes into every Sign assertion.
                byte[] nonce = new byte[8];
                new SecureRandom().nextBytes(nonce);
                // The assertion info's middle byte is 1 without transaction text and 2 with it.
                // The content hash is empty when there is no text, and the single counter is
                // always 0.
                byte[] signedData = tlv(UAFProtocolTag.TAG_UAFV1_SIGNED_DATA.getValue(),
                        tlv(UAFProtocolTag.TAG_AAID.getValue(), AAIDS[authenticatorIndex].getBytes(StandardCharsets.UTF_8)),
                        tlv(UAFProtocolTag.TAG_ASSERTION_INFO.getValue(), number(AUTHENTICATOR_VERSION, 2), number(transactionContent == null ? 1 : 2, 1),
                                number(CommonConstants.AuthenticationAlgorithm.UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER.getValue(), 2)),
                        tlv(UAFProtocolTag.TAG_AUTHENTICATOR_NONCE.getValue(), nonce),
                        tlv(UAFProtocolTag.TAG_FINAL_CHALLENGE.getValue(), finalChallenge),
                        tlv(UAFProtocolTag.TAG_TRANSACTION_CONTENT_HASH.getValue(),
                                transactionContent == null ? new byte[0] : new DigestHelper(transactionContent, 0).getDigest()),
                        tlv(UAFProtocolTag.TAG_KEYID.getValue(), keyId),
                        tlv(UAFProtocolTag.TAG_COUNTERS.getValue(), number(0, 4)));
                // The signed-data TLV, header included, is signed, and the signature follows it in
                // the assertion.
                unlocked.update(signedData);
                byte[] assertion = tlv(UAFProtocolTag.TAG_UAFV1_AUTH_ASSERTION.getValue(), signedData,
                        tlv(UAFProtocolTag.TAG_SIGNATURE.getValue(), unlocked.sign()));
                reply(tlv(CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE.getValue(), status(AuthenticatorStatus.OK.getCode()),
                        tlv(AuthCmdTag.TAG_AUTHENTICATOR_ASSERTION.getValue(), assertion)));
            }
        } catch (Exception e) {
            // Any failure ends the command with ERR_UNKNOWN; for a Register whose newPublicKey is
            // still set, this also deletes the generated key.
            AppLogger.error("signing failed", e);
            finish(AuthenticatorStatus.ERR_UNKNOWN.getCode());
        }
    }

    private byte[] getInfo() {
        // Enrolment is checked once and applies to the fingerprint entry only.
        boolean fingerprintEnrolled = fingerprintReady();
        ByteArrayOutputStream infos = new ByteArrayOutputStream();
        for (int index = 0; index < AAIDS.length; index++) {
            boolean fingerprint = index == FINGERPRINT_INDEX;
            // The PIN entry always claims a user. The fingerprint entry claims one only when the
            // checker finds a fingerprint authenticator; e.g. with none found, index 0 lacks
            // HAS_AT_LEAST_ONE_USER.
            int type = CommonConstants.AuthenticatorTypeMask.HAS_BUILTIN_UI_ENROLL_VERIFICATION
                    | CommonConstants.AuthenticatorTypeMask.HAS_BUILTIN_UI_SETTINGS
                    | (!fingerprint || fingerprintEnrolled ? CommonConstants.AuthenticatorTypeMask.HAS_AT_LEAST_ONE_USER : 0);
            // Each entry carries its index, AAID and metadata. The metadata is a 2-byte type, a
            // 1-byte 1, a 4-byte verification method, 2-byte key and matcher protection, a 2-byte
            // display mask and a 2-byte algorithm. Then come the content type, assertion scheme
            // and attestation type.
            byte[] info = tlv(AuthCmdTag.TAG_AUTHENTICATOR_INFO.getValue(),
                    tlv(AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue(), new byte[]{(byte) index}),
                    tlv(UAFProtocolTag.TAG_AAID.getValue(), AAIDS[index].getBytes(StandardCharsets.UTF_8)),
                    tlv(AuthCmdTag.TAG_AUTHENTICATOR_METADATA.getValue(), number(type, 2), number(1, 1),
                            number(fingerprint ? CommonConstants.UserVerificationMask.USER_VERIFY_FINGERPRINT
                                    : CommonConstants.UserVerificationMask.USER_VERIFY_PASSCODE, 4),
                            number(CommonConstants.KeyProtectionMask.KEY_PROTECTION_HARDWARE | CommonConstants.KeyProtectionMask.KEY_PROTECTION_TEE, 2),
                            number(fingerprint ? CommonConstants.MatcherProtection.MATCHER_PROTECTION_TEE
                                    : CommonConstants.MatcherProtection.MATCHER_PROTECTION_SOFTWARE, 2),
                            number(CommonConstants.TransactionConfirmationDisplayMask.TRANSACTION_CONFIRMATION_DISPLAY_ANY, 2),
                            number(CommonConstants.AuthenticationAlgorithm.UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER.getValue(), 2)),
                    tlv(AuthCmdTag.TAG_TC_DISPLAY_CONTENT_TYPE.getValue(), CommonConstants.TCDisplayContentType.TEXT_PLAIN.getBytes(StandardCharsets.UTF_8)),
                    tlv(AuthCmdTag.TAG_ASSERTION_SCHEME.getValue(), AsmInteractorImpl.ASSERTION_SCHEME.getBytes(StandardCharsets.UTF_8)),
                    tlv(AuthCmdTag.TAG_ATTESTATION_TYPE.getValue(), number(UAFProtocolTag.TAG_ATTESTATION_BASIC_SURROGATE.getValue(), 2)));
            // Entries are concatenated in index order, fingerprint first.
            infos.write(info, 0, info.length);
        }
        // The response is status OK, the API version, then all entries.
        return tlv(CommandTag.TAG_UAFV1_GETINFO_CMD_RESPONSE.getValue(), status(AuthenticatorStatus.OK.getCode()),
                tlv(AuthCmdTag.TAG_API_VERSION.getValue(), number(CommonConstants.AUTHENTICATOR_API_VERSION, 1)), infos.toByteArray());
    }

    private void register(Map<Integer, List<byte[]>> fields) throws Exception {
        byte[] token = first(fields, AuthCmdTag.TAG_KEYHANDLE_ACCESS_TOKEN.getValue());
        byte[] userName = first(fields, AuthCmdTag.TAG_USERNAME.getValue());
        finalChallenge = first(fields, UAFProtocolTag.TAG_FINAL_CHALLENGE.getValue());
        // Every field is required. The token length must be exact because Sign later treats the
        // first 32 bytes of a handle as the token.
        if (token == null || token.length != TOKEN_LENGTH || userName == null || finalChallenge == null) {
            finish(AuthenticatorStatus.ERR_UNKNOWN.getCode());
            return;
        }
        // Checked before any key is made, so no key is left behind when the fingerprint
        // authenticator is missing.
        if (authenticatorIndex == FINGERPRINT_INDEX && !fingerprintReady()) {
            finish(AuthenticatorStatus.NOT_FOUND_AUTHENTICATOR.getCode());
            return;
        }
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        // The handle is laid out as token (32) | random (16) | user name; e.g. user "bob" gives 51
        // bytes, and Sign reads the user name back from byte 48.
        byte[] handle = concat(token, random, userName);
        // The key id is the handle's digest, the same digest whose Base64 text is the key alias.
        // This is how deregister finds the key from the id alone.
        byte[] id = new DigestHelper(handle, 32).getDigest();
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        // Only the fingerprint key requires user authentication at the keystore; the PIN key's use
        // is not gated by the keystore.
        generator.initialize(new KeyGenParameterSpec.Builder(alias(handle), KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(authenticatorIndex == FINGERPRINT_INDEX)
                .build());
        KeyPair pair = generator.generateKeyPair();
        // Stored before verifyUser, so onSignature can build the response and finish can remove
        // the key if the user gives up.
        newPublicKey = pair.getPublic();
        keyId = id;
        keyHandle = handle;
        verifyUser(pair.getPrivate(), true);
    }

    /**
     * Keeps the key handles that belong to this app and caller and whose key still exists. Several
     * are answered as user name and key handle entries to choose from; one is signed with.
     */
    private void sign(Map<Integer, List<byte[]>> fields) throws Exception {
        byte[] token = first(fields, AuthCmdTag.TAG_KEYHANDLE_ACCESS_TOKEN.getValue());
        finalChallenge = first(fields, UAFProtocolTag.TAG_FINAL_CHALLENGE.getValue());
        if (token == null || finalChallenge == null) {
            finish(AuthenticatorStatus.ERR_UNKNOWN.getCode());
            return;
        }
        KeyStore keyStore = keyStore();
        List<byte[]> usable = new ArrayList<>();
        // A handle is usable when it is at least 32 bytes long, starts with this caller's token
        // and its key alias still exists in the keystore.
        for (byte[] handle : list(fields, AuthCmdTag.TAG_KEYHANDLE.getValue())) {
            if (handle.length >= TOKEN_LENGTH && Arrays.equals(Arrays.copyOf(handle, TOKEN_LENGTH), token) && keyStore.containsAlias(alias(handle))) {
                usable.add(handle);
            }
        }
        if (usable.isEmpty()) {
            // When no handle matches this caller's token with a key left, the caller is told
            // KEY_DISAPPEARD_PERMANENTLY.
            finish(AuthenticatorStatus.KEY_DISAPPEARD_PERMANENTLY.getCode());
        } else if (usable.size() > 1) {
            // Here nothing is signed and the user isn't verified.
            ByteArrayOutputStream entries = new ByteArrayOutputStream();
            for (byte[] handle : usable) {
                // The user name is the handle after byte 48; a handle of 32 to 47 bytes makes
                // copyOfRange throw, which ends in ERR_UNKNOWN.
                byte[] entry = tlv(AuthCmdTag.TAG_USERNAME_AND_KEYHANDLE.getValue(),
                        tlv(AuthCmdTag.TAG_USERNAME.getValue(), Arrays.copyOfRange(handle, TOKEN_LENGTH + 16, handle.length)),
                        tlv(AuthCmdTag.TAG_KEYHANDLE.getValue(), handle));
                entries.write(entry, 0, entry.length);
            }
            reply(tlv(CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE.getValue(), status(AuthenticatorStatus.OK.getCode()), entries.toByteArray()));
        } else {
            // Transaction text is read only when there is a single key to sign with.
            transactionContent = first(fields, AuthCmdTag.TAG_TRANSACTION_CONTENT.getValue());
            keyHandle = usable.get(0);
            // Recomputed from the handle, so it matches the key id given out at registration.
            keyId = new DigestHelper(keyHandle, 32).getDigest();
            // AndroidKeyStore keys take no password, hence null.
            verifyUser((PrivateKey) keyStore.getKey(alias(keyHandle), null), false);
        }
    }

    private void deregister(Map<Integer, List<byte[]>> fields) throws Exception {
        byte[] id = first(fields, UAFProtocolTag.TAG_KEYID.getValue());
        KeyStore keyStore = keyStore();
        // The key id's Base64 text is the alias itself, the same string alias(handle) produced at
        // registration.
        String keyAlias = id == null ? null : Base64.encodeToString(id, CommonConstants.BASE64_FLAG);
        if (keyAlias != null && keyStore.containsAlias(keyAlias)) {
            keyStore.deleteEntry(keyAlias);
        }
        // OK is answered whether or not a key was found.
        finish(AuthenticatorStatus.OK.getCode());
    }

    private void openSettings() {
        Activity activity = view.getHostActivity();
        try {
            // OK is sent as soon as the settings screen launches, not when the user comes back.
            activity.startActivity(new Intent(authenticatorIndex == FINGERPRINT_INDEX ? Settings.ACTION_FINGERPRINT_ENROLL : Settings.ACTION_SECURITY_SETTINGS));
            finish(AuthenticatorStatus.OK.getCode());
        } catch (ActivityNotFoundException e) {
            // A device without that settings screen gets ERR_UNKNOWN.
            finish(AuthenticatorStatus.ERR_UNKNOWN.getCode());
        }
    }

    /** Shows the fingerprint or PIN view for a Signature initialised with the key. */
    private void verifyUser(PrivateKey key, boolean registration) throws Exception {
        // A new Signature for every command, so nothing from an earlier command carries over.
        signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(key);
        if (authenticatorIndex == FINGERPRINT_INDEX) {
            stage = registration ? Stage.VERITY_REG_FINGERPRINT : Stage.VERIFY_FINGERPRINT;
            // The second argument tells whether this Sign carries transaction text.
            view.showFingerprintView(stage, transactionContent != null);
            listen();
        } else {
            // VERIFY_PASSCODE when PassCodeView.hasPassCode is true, REGISTER_PASSCODE otherwise.
            stage = PassCodeView.hasPassCode(view.getAppContext()) ? Stage.VERIFY_PASSCODE : Stage.REGISTER_PASSCODE;
            // The transaction text is shown before the PIN view appears.
            start();
            view.showPassCodeView(signature, stage);
        }
    }

    private void listen() {
        // Each session has its own signal, so callbacks can tell whether they belong to the
        // current one.
        final CancellationSignal signal = new CancellationSignal();
        cancellation = signal;
        // The Signature is the CryptoObject, so a successful fingerprint unlocks this exact object
        // for signing.
        fingerprintManager().authenticate(new FingerprintManager.CryptoObject(signature), signal, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        if (signal == cancellation) {
                            // Cleared so a later stop() doesn't cancel a finished session.
                            cancellation = null;
                            view.updateAuthenticationStatus(stage.ordinal(), UserVerificationResult.VERIFY_SUCCESS, "Verified");
                            // The unlocked Signature from the result goes to the view, not
                            // straight to onSignature.
                            view.onSignatureReady(result.getCryptoObject().getSignature());
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        if (signal == cancellation) {
                            // A wrong finger only updates the view; the session keeps listening.
                            view.updateAuthenticationStatus(stage.ordinal(), UserVerificationResult.VERIFY_FAIL, "Not recognized. Try again.");
                        }
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        if (signal == cancellation) {
                            view.updateAuthenticationStatus(stage.ordinal(), UserVerificationResult.VERIFY_HELP, helpString);
                        }
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        if (signal == cancellation) {
                            cancellation = null;
                            // Both temporary and permanent lockout are shown as
                            // VERIFY_ERROR_LOCK_OUT.
                            boolean lockOut = errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                                    || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT;
                            view.updateAuthenticationStatus(stage.ordinal(),
                                    lockOut ? UserVerificationResult.VERIFY_ERROR_LOCK_OUT : UserVerificationResult.VERIFY_ERROR, errString);
                            // A user cancel ends with USER_FORCE_CANCEL; every other sensor error
                            // ends with ERR_UNKNOWN.
                            finish(errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED
                                    ? AuthenticatorStatus.USER_FORCE_CANCEL.getCode() : AuthenticatorStatus.ERR_UNKNOWN.getCode());
                        }
                    }
                }, null);
    }

    /** Answers the open command with this status alone; a key made for an unfinished Register is dropped. */
    private void finish(int code) {
        // Stopping first means the cancel error from the sensor can't call finish again.
        stop();
        // Without an open command there is no caller to answer, so the host activity closes with
        // RESULT_CANCELED; e.g. cancel() after the response was sent.
        if (request == null) {
            view.getHostActivity().setResult(Activity.RESULT_CANCELED);
            view.getHostActivity().finish();
            return;
        }
        if (newPublicKey != null) {
            try {
                // keyHandle is still set here because resetCommand runs only inside reply, after
                // this.
                keyStore().deleteEntry(alias(keyHandle));
            } catch (Exception e) {
                AppLogger.error("key not removed", e);
            }
        }
        // The response tag is the command tag plus 0x200; a tag that isCommandTag rejects gets the
        // GetInfo response tag.
        int responseTag = CommandTag.isCommandTag(commandTag) ? commandTag + 0x200 : CommandTag.TAG_UAFV1_GETINFO_CMD_RESPONSE.getValue();
        reply(tlv(responseTag, status(code)));
    }

    private void reply(byte[] response) {
        Intent result = new Intent();
        // The caller's AppID, CallerID, AuthenticatorIndex and ASMRequest extras are copied back
        // unchanged.
        result.putExtra("AuthCommandResponse", Base64.encodeToString(response, CommonConstants.BASE64_FLAG));
        result.putExtra("AppID", request.getStringExtra("AppID"));
        result.putExtra("CallerID", request.getStringExtra("CallerID"));
        result.putExtra("AuthenticatorIndex", request.getStringExtra("AuthenticatorIndex"));
        result.putExtra("ASMRequest", request.getStringExtra("ASMRequest"));
        // Clearing request marks the command answered before the view is told.
        request = null;
        resetCommand();
        AppLogger.debug(TAG, "authenticator response sent");
        view.onAuthenticatorResult(result);
    }

    private void resetCommand() {
        // request, commandTag and authenticatorIndex are not cleared here; they change only at the
        // next launch or reply.
        stop();
        signature = null;
        stage = null;
        transactionContent = null;
        finalChallenge = null;
        keyHandle = null;
        keyId = null;
        newPublicKey = null;
    }

    private boolean isFingerprintStage() {
        return stage == Stage.VERITY_REG_FINGERPRINT || stage == Stage.VERIFY_FINGERPRINT;
    }

    private FingerprintManager fingerprintManager() {
        return (FingerprintManager) view.getAppContext().getSystemService(Context.FINGERPRINT_SERVICE);
    }

    private boolean fingerprintReady() {
        // Ready means AuthenticatorChecker returns an entry for the fingerprint index.
        return new AuthenticatorChecker(view.getAppContext()).getAuthenticator(FINGERPRINT_INDEX) != null;
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with a null parameter, before aliases can be read or
        // deleted.
        keyStore.load(null);
        return keyStore;
    }

    /** The key's alias, as ASMPresenter looks it up: base64url of the key handle's digest. */
    private static String alias(byte[] handle) {
        return Base64.encodeToString(new DigestHelper(handle, 32).getDigest(), CommonConstants.BASE64_FLAG);
    }

    private static byte[] status(int code) {
        // The status code is written as 2 bytes.
        return tlv(AuthCmdTag.TAG_STATUS_CODE.getValue(), number(code, 2));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // Parts are joined in argument order with no separators.
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
