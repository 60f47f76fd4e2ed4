/*
 * Drives ASMActivity under Robolectric by sending JSON requests in a FIDO operation intent and
 * reading the JSON it returns as the result extra "message". start builds the intent and sets the
 * calling package before setup runs. response idles the main looper and requires the activity to
 * be finishing with RESULT_OK, and touchSensor makes the inherited sensor report a match.
 * Assertions are base64-decoded and walked as nested TLV through AsmInteractorImpl. Signatures are
 * checked against the public key taken from the registration's KRD. Registrations made by register
 * stay in the authenticator for later requests in the same test, so the registration list,
 * authentication and deregistration all rely on that shared state.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.UAFProtocolTag;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.skplanet.fido.uaf.tidclient.FidoHostTest;

import mvp.AsmInteractorImpl;

/** ASMActivity started for result by a signed caller, with the in-process authenticator. */
public class AsmScreenTest extends FidoHostTest {
    /**
     * Sent as appID in every request and expected back as the appID of the listed registration.
     */
    private static final String APP_ID = "https://rp.example/facets";

    /**
     * GetInfo and GetRegistrations pass a null index and null args; the other requests pass an
     * index and an args object built by args.
     */
    private static String request(String type, Integer index, JsonObject args) {
        JsonObject request = new JsonObject();
        request.addProperty("requestType", type);
        request.addProperty("authenticatorIndex", index);
        request.add("args", args);
        return request.toString();
    }

    /**
     * Pairs alternate key and value, so args("appID", X, "username", "alice") gives two
     * properties; an odd count throws on pairs[i + 1].
     */
    private static JsonObject args(String... pairs) {
        JsonObject args = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            args.addProperty(pairs[i], pairs[i + 1]);
        }
        return args;
    }

    /**
     * A null message leaves the extra out, which the last test uses to get the missing-message
     * error.
     */
    private ActivityController<ASMActivity> start(String message, String userName, String caller) {
        // Both the action and this MIME type are needed; the refusal test shows that another type
        // makes the screen answer RESULT_CANCELED.
        Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION").setType("application/fido.uaf_asm+json")
                .putExtra("userName", userName).putExtra("fidoType", "FINGER");
        if (message != null) {
            intent.putExtra("message", message);
        }
        ActivityController<ASMActivity> controller = Robolectric.buildActivity(ASMActivity.class, intent);
        // This is set before setup so the calling package is already in place while the activity
        // is created, where unknown callers are refused.
        shadowOf(controller.get()).setCallingPackage(caller);
        return controller.setup();
    }

    /**
     * CALLER comes from FidoHostTest and is the caller the screen accepts.
     */
    private ActivityController<ASMActivity> start(String message, String userName) {
        return start(message, userName, CALLER);
    }

    private static JsonObject response(Activity activity) {
        // Idling lets posted work finish, so the result is set and finish has been called before
        // the checks run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return JsonParser.parseString(shadowOf(activity).getResultIntent().getStringExtra("message")).getAsJsonObject();
    }

    /**
     * The screen must still be open and waiting for the sensor; only the simulated match lets it
     * answer.
     */
    private JsonObject touchSensor(ActivityController<ASMActivity> controller) {
        assertFalse(controller.get().isFinishing());
        sensor.authenticationSucceeds();
        return response(controller.get());
    }

    private static Map<Integer, List<byte[]>> tlv(byte[] data) throws Exception {
        return AsmInteractorImpl.parseTlv(data);
    }

    /**
     * Returns the first value for the tag, so nested calls such as field(field(x, outer), inner)
     * step into composite tags.
     */
    private static byte[] field(byte[] data, UAFProtocolTag tag) throws Exception {
        return AsmInteractorImpl.first(tlv(data), tag.getValue());
    }

    /**
     * Fails the test unless the status is 0 and the scheme is UAFV1TLV; the assertion is URL-safe
     * base64 without wrap or padding.
     */
    private static byte[] assertion(JsonObject response) {
        assertEquals(0, response.get("statusCode").getAsInt());
        JsonObject data = response.getAsJsonObject("responseData");
        assertEquals("UAFV1TLV", data.get("assertionScheme").getAsString());
        return Base64.decode(data.get("assertion").getAsString(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static boolean verifies(PublicKey key, byte[] signed, byte[] signature) throws Exception {
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(signed);
        return verifier.verify(signature);
    }

    /**
     * Final challenges and transaction texts are compared as SHA-256 digests of their UTF-8 bytes,
     * not as the strings themselves.
     */
    private static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Registers userName with the fingerprint authenticator; answers the public key and key id. */
    private Object[] register(String userName) throws Exception {
        // Each user gets its own final challenge, "reg-" plus the name, and the sensor is touched
        // to finish the registration.
        ActivityController<ASMActivity> screen = start(request("Register", 0,
                args("appID", APP_ID, "username", userName, "finalChallenge", "reg-" + userName)), userName);
        // Steps from the whole assertion into the registration assertion, then into its key
        // registration data (KRD).
        byte[] krd = field(field(assertion(touchSensor(screen)), UAFProtocolTag.TAG_UAFV1_REG_ASSERTION), UAFProtocolTag.TAG_UAFV1_KRD);
        // The public key bytes are an X.509 SubjectPublicKeyInfo encoding, which is what
        // X509EncodedKeySpec expects.
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(field(krd, UAFProtocolTag.TAG_PUB_KEY)));
        // Returns {PublicKey, String keyID}; callers cast by index. The keyID is encoded the same
        // way as the keyIDs in the registration list.
        return new Object[] {key, Base64.encodeToString(field(krd, UAFProtocolTag.TAG_KEYID), 11)};
    }

    /**
     * Checks an authentication answer and returns the signed-data value so callers can inspect its
     * other fields.
     */
    private byte[] signedData(JsonObject response, PublicKey key, String finalChallenge) throws Exception {
        byte[] authAssertion = field(assertion(response), UAFProtocolTag.TAG_UAFV1_AUTH_ASSERTION);
        byte[] signedData = field(authAssertion, UAFProtocolTag.TAG_UAFV1_SIGNED_DATA);
        // The signature covers the whole SIGNED_DATA element, so the value is wrapped again with
        // its tag and length before it is verified.
        assertTrue(verifies(key, AsmInteractorImpl.tlv(UAFProtocolTag.TAG_UAFV1_SIGNED_DATA.getValue(), signedData),
                field(authAssertion, UAFProtocolTag.TAG_SIGNATURE)));
        assertArrayEquals(sha256(finalChallenge), field(signedData, UAFProtocolTag.TAG_FINAL_CHALLENGE));
        return signedData;
    }

    /**
     * Sent with no user name or args; the answer lists the registrations under appRegs.
     */
    private JsonObject registrations() {
        return response(start(request("GetRegistrations", 0, null), null).get()).getAsJsonObject("responseData");
    }

    @Test
    public void getInfoReportsTheFingerprintAndPinAuthenticators() {
        // With a null index the answer lists both authenticators: the fingerprint one first, then
        // the PIN one at index 1.
        JsonObject response = response(start(request("GetInfo", null, null), null).get());
        assertEquals(0, response.get("statusCode").getAsInt());
        JsonArray authenticators = response.getAsJsonObject("responseData").getAsJsonArray("Authenticators");
        assertEquals(2, authenticators.size());
        JsonObject fingerprint = authenticators.get(0).getAsJsonObject();
        assertEquals(2, fingerprint.get("userVerification").getAsInt());
        assertTrue(fingerprint.get("isUserEnrolled").getAsBoolean());
        assertEquals(4, authenticators.get(1).getAsJsonObject().get("userVerification").getAsInt());
        assertEquals(1, authenticators.get(1).getAsJsonObject().get("authenticatorIndex").getAsInt());
    }

    @Test
    public void registerAnswersAnAssertionSignedByTheNewKeyAndListsIt() throws Exception {
        ActivityController<ASMActivity> screen = start(request("Register", 0,
                args("appID", APP_ID, "username", "alice", "finalChallenge", "reg-challenge")), "alice");
        // A registration assertion holds the KRD and a surrogate-basic attestation whose signature
        // is made with the new key itself.
        byte[] regAssertion = field(assertion(touchSensor(screen)), UAFProtocolTag.TAG_UAFV1_REG_ASSERTION);
        byte[] krd = field(regAssertion, UAFProtocolTag.TAG_UAFV1_KRD);
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(field(krd, UAFProtocolTag.TAG_PUB_KEY)));
        byte[] signature = field(field(regAssertion, UAFProtocolTag.TAG_ATTESTATION_BASIC_SURROGATE), UAFProtocolTag.TAG_SIGNATURE);
        // As with signed data, the signature covers the KRD element wrapped in its tag and length.
        assertTrue(verifies(key, AsmInteractorImpl.tlv(UAFProtocolTag.TAG_UAFV1_KRD.getValue(), krd), signature));
        assertArrayEquals(sha256("reg-challenge"), field(krd, UAFProtocolTag.TAG_FINAL_CHALLENGE));

        // Only one registration exists, so the first appReg and its first keyID must be the one
        // just made.
        JsonObject appReg = registrations().getAsJsonArray("appRegs").get(0).getAsJsonObject();
        assertEquals(APP_ID, appReg.get("appID").getAsString());
        assertEquals(Base64.encodeToString(field(krd, UAFProtocolTag.TAG_KEYID), 11), appReg.getAsJsonArray("keyIDs").get(0).getAsString());
    }

    @Test
    public void authenticateSignsTheFinalChallengeAfterPauseAndRestart() throws Exception {
        // The activity goes through pause, stop, restart and resume before the touch; the pending
        // request must survive this and still be signed.
        PublicKey key = (PublicKey) register("alice")[0];
        ActivityController<ASMActivity> screen = start(request("Authenticate", 0,
                args("appID", APP_ID, "finalChallenge", "auth-challenge")), "alice");
        screen.pause().stop().restart().start().resume();
        signedData(touchSensor(screen), key, "auth-challenge");
    }

    @Test
    public void withTwoUsersTheSecondRoundSignsWithTheNamedUsersKey() throws Exception {
        register("alice");
        Object[] bob = register("bob");
        ActivityController<ASMActivity> screen = start(request("Authenticate", 0,
                args("appID", APP_ID, "finalChallenge", "auth-bob")), "bob");
        // The signature must verify with bob's key, and the signed keyID must be bob's, even
        // though alice registered first.
        byte[] signedData = signedData(touchSensor(screen), (PublicKey) bob[0], "auth-bob");
        assertEquals(bob[1], Base64.encodeToString(field(signedData, UAFProtocolTag.TAG_KEYID), 11));

        // carol never registered, so she is answered with status 255 and no responseData.
        JsonObject stranger = response(start(request("Authenticate", 0,
                args("appID", APP_ID, "finalChallenge", "auth-carol")), "carol").get());
        assertEquals(255, stranger.get("statusCode").getAsInt());
        assertFalse(stranger.has("responseData"));
    }

    @Test
    public void transactionTextIsShownAndItsHashSigned() throws Exception {
        PublicKey key = (PublicKey) register("alice")[0];
        JsonObject args = args("appID", APP_ID, "finalChallenge", "pay");
        JsonObject transaction = new JsonObject();
        transaction.addProperty("contentType", "text/plain");
        // Transaction content travels base64-encoded; the dialog must show the decoded text.
        transaction.addProperty("content", Base64.encodeToString("Pay 10,000 won".getBytes(StandardCharsets.UTF_8), 11));
        JsonArray transactions = new JsonArray();
        transactions.add(transaction);
        args.add("transaction", transactions);
        ActivityController<ASMActivity> screen = start(request("Authenticate", 0, args), "alice");
        // Idling lets the screen show its transaction dialog before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pay 10,000 won", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        byte[] signedData = signedData(touchSensor(screen), key, "pay");
        // The signed data carries the SHA-256 of the displayed text beside the final challenge.
        assertArrayEquals(sha256("Pay 10,000 won"), field(signedData, UAFProtocolTag.TAG_TRANSACTION_CONTENT_HASH));
    }

    @Test
    public void deregisterRemovesTheKeySoAuthenticateFails() throws Exception {
        String keyId = (String) register("alice")[1];
        // The keyID sent here is the string form returned by register.
        JsonObject response = response(start(request("Deregister", 0, args("appID", APP_ID, "keyID", keyId)), "alice").get());
        assertEquals(0, response.get("statusCode").getAsInt());
        assertEquals(0, registrations().getAsJsonArray("appRegs").size());

        JsonObject again = response(start(request("Authenticate", 0, args("appID", APP_ID, "finalChallenge", "x")), "alice").get());
        // Once the key is gone, authenticating the same user gives status 9 and no responseData.
        assertEquals(9, again.get("statusCode").getAsInt());
        assertFalse(again.has("responseData"));
    }

    @Test
    public void openSettingsOpensTheEnrolmentScreenAndAnswers() {
        // OpenSettings answers status 0 at once and also starts the fingerprint enrolment settings
        // screen.
        ActivityController<ASMActivity> screen = start(request("OpenSettings", 0, null), null);
        assertEquals(0, response(screen.get()).get("statusCode").getAsInt());
        assertEquals(Settings.ACTION_FINGERPRINT_ENROLL, shadowOf(screen.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void pinAuthenticatorSetsThePinThenRefusesAWrongOne() throws Exception {
        // Index 1 is the PIN authenticator; the first registration sets the PIN to what is
        // entered, and no sensor is involved.
        ActivityController<ASMActivity> screen = start(request("Register", 1,
                args("appID", APP_ID, "username", "carol", "finalChallenge", "reg-carol")), "carol");
        enterPin(screen, "1234");
        assertEquals(0, response(screen.get()).get("statusCode").getAsInt());

        screen = start(request("Authenticate", 1, args("appID", APP_ID, "finalChallenge", "pin-auth")), "carol");
        // A wrong PIN keeps the screen open and shows the retry message in the PIN view's third
        // child.
        ViewGroup pinView = enterPin(screen, "0000");
        assertFalse(screen.get().isFinishing());
        assertEquals("Wrong PIN. Try again.", ((TextView) pinView.getChildAt(2)).getText().toString());
        // The same screen then accepts the PIN set at registration and answers status 0.
        enterPin(screen, "1234");
        assertEquals(0, response(screen.get()).get("statusCode").getAsInt());
    }

    /**
     * This relies on the PIN view's layout: the first child of the content view, with the PIN
     * field at index 1, the message at index 2 and the button at index 3.
     */
    private static ViewGroup enterPin(ActivityController<ASMActivity> screen, String pin) {
        ViewGroup content = screen.get().findViewById(tid.sktelecom.ssolib.R.id.content);
        ViewGroup pinView = (ViewGroup) content.getChildAt(0);
        ((EditText) pinView.getChildAt(1)).setText(pin);
        ((Button) pinView.getChildAt(3)).performClick();
        return pinView;
    }

    @Test
    public void backDuringRegistrationCancelsAfterConfirmingAndDropsTheKey() throws Exception {
        ActivityController<ASMActivity> screen = start(request("Register", 0,
                args("appID", APP_ID, "username", "alice", "finalChallenge", "c")), "alice");
        // Back only asks first; the confirmation dialog's positive button is what cancels.
        screen.get().onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The cancel answers status 3, and the registration list stays empty, so the half-made key
        // is not kept.
        assertEquals(3, response(screen.get()).get("statusCode").getAsInt());
        assertEquals(0, registrations().getAsJsonArray("appRegs").size());
    }

    @Test
    public void closeDuringAuthenticationCancelsWithUserForceCancel() throws Exception {
        register("alice");
        ActivityController<ASMActivity> screen = start(request("Authenticate", 0, args("appID", APP_ID, "finalChallenge", "c")), "alice");
        // The close control cancels an authentication with the same status 3 and no confirmation
        // step.
        screen.get().findViewById(tid.sktelecom.ssolib.R.id.close).performClick();
        assertEquals(3, response(screen.get()).get("statusCode").getAsInt());
    }

    @Test
    public void refusesAWrongTypeAndAnUnsignedCallerAndAnswersAMissingMessageWithAnError() {
        // Right action but the UAF client MIME type, with a valid message.
        Intent wrongType = new Intent("org.fidoalliance.intent.FIDO_OPERATION").setType("application/fido.uaf_client+json")
                .putExtra("message", request("GetInfo", null, null));
        ActivityController<ASMActivity> controller = Robolectric.buildActivity(ASMActivity.class, wrongType);
        shadowOf(controller.get()).setCallingPackage(CALLER);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.setup().get()).getResultCode());

        // An unknown calling package finishes the screen with RESULT_CANCELED rather than a JSON
        // error.
        ASMActivity unknownCaller = start(request("GetInfo", null, null), null, "com.example.unknown").get();
        assertTrue(unknownCaller.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unknownCaller).getResultCode());

        // A missing message still gets RESULT_OK, with status 255 in the answer.
        assertEquals(255, response(start(null, null).get()).get("statusCode").getAsInt());
    }
}
