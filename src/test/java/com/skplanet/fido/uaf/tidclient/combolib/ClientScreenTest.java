/*
 * Tests the client activity end to end against a local relying-party server. Each test builds a
 * FIDO intent as the relying-party package would send it and lets the ASM activities it starts run
 * through runAsm. It then reads the UAF intent type, error code and message from the client's
 * result. message wraps one operation in the uafProtocolMessage envelope. With the server's app
 * id, the answer waits for the server's facet list over HTTP, which is why those cases await.
 * Registration and authentication run two ASM activities in turn, and only the second gets a
 * sensor touch.
 */
package com.skplanet.fido.uaf.tidclient.combolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.skplanet.fido.uaf.tidclient.FidoHostTest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AuthenticatorSelectorActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Test;

import stubs.FidoRpServer;

/** ComboActivity, the UAF client, started for a result by a relying-party app. */
public class ClientScreenTest extends FidoHostTest {
    /**
     * A new server for each test instance, because JUnit builds one instance per test; tearDown
     * stops it.
     */
    private final FidoRpServer server;

    public ClientScreenTest() throws Exception {
        server = new FidoRpServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ComboActivity client(String type, String message) {
        Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION").setType("application/fido.uaf_client+json")
                .putExtra("UAFIntentType", type).putExtra("userName", "alice").putExtra("fidoType", "FINGER");
        // Without a message, as for DISCOVER, the channel bindings are left out too.
        if (message != null) {
            intent.putExtra("message", message).putExtra("channelBindings", "{}");
        }
        // The caller is always the relying-party package, whose signing bytes decide its facet id.
        return startForResult(ComboActivity.class, intent, CALLER);
    }

    /** A UAF request message: op, app id, and for Reg/Auth the challenge and a policy of one criteria set. */
    private static String message(String op, String appId, String criteria) {
        // The header is built by string concatenation, so op and appId must hold no quotes;
        // message("Reg", "", c) gives op Reg, an empty appID and serverData tx-1.
        JsonObject request = JsonParser.parseString("{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"" + op
                + "\",\"appID\":\"" + appId + "\",\"serverData\":\"tx-1\"}}").getAsJsonObject();
        // Dereg takes criteria as the authenticators array itself. Reg and Auth wrap it in
        // policy.accepted, so [{userVerification:2}] becomes accepted [[{userVerification:2}]],
        // and two comma-joined sets give two entries.
        if (op.equals("Dereg")) {
            request.add("authenticators", JsonParser.parseString(criteria));
        } else {
            // The challenge is named after the op, for example challenge-Reg, which the
            // registration test finds again in fcParams.
            request.addProperty("challenge", "challenge-" + op);
            request.addProperty("username", "alice");
            request.add("policy", JsonParser.parseString("{\"accepted\":[" + criteria + "]}"));
        }
        JsonArray operations = new JsonArray();
        operations.add(request);
        JsonObject envelope = new JsonObject();
        // uafProtocolMessage holds the operations array as a JSON string, not as a nested array.
        envelope.addProperty("uafProtocolMessage", operations.toString());
        return envelope.toString();
    }

    private static Intent result(Activity client, String type, int errorCode) {
        // Idles first, so a pending finish and its result are in place before they are read.
        idle();
        assertTrue(client.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(client).getResultCode());
        Intent result = shadowOf(client).getResultIntent();
        assertEquals(type, result.getStringExtra("UAFIntentType"));
        // Read as a short extra; the default -1 makes a missing code fail against every expected
        // value.
        assertEquals(errorCode, result.getShortExtra("errorCode", (short) -1));
        return result;
    }

    /** The one response of a UAF_OPERATION_RESULT. */
    private static JsonObject response(Activity client) {
        String message = result(client, "UAF_OPERATION_RESULT", 0).getStringExtra("message");
        // Unwraps the string envelope, then takes the first and only response.
        String protocolMessage = JsonParser.parseString(message).getAsJsonObject().get("uafProtocolMessage").getAsString();
        return JsonParser.parseString(protocolMessage).getAsJsonArray().get(0).getAsJsonObject();
    }

    private JsonObject register(String criteria) {
        ComboActivity client = client("UAF_OPERATION", message("Reg", "", criteria));
        // First ASM round without a touch; the second gets a touch so the fingerprint check
        // succeeds.
        runAsm(client, false);
        runAsm(client, true);
        return response(client);
    }

    @Test
    public void discoverListsTheAuthenticatorsOfTheAsm() {
        ComboActivity client = client("DISCOVER", null);
        // DISCOVER needs one ASM round only.
        runAsm(client, false);
        JsonObject data = JsonParser.parseString(result(client, "DISCOVER_RESULT", 0).getStringExtra("discoveryData")).getAsJsonObject();
        JsonArray authenticators = data.getAsJsonArray("availableAuthenticators");
        // Two authenticators, Fingerprint first and PIN second, the same order the selector test
        // relies on.
        assertEquals(2, authenticators.size());
        assertEquals("Fingerprint", authenticators.get(0).getAsJsonObject().get("title").getAsString());
        assertEquals(1, data.getAsJsonObject("clientVersion").get("major").getAsInt());
    }

    @Test
    public void checkPolicyAnswersWhetherAnAuthenticatorMatches() throws Exception {
        // Verification method 2 is matched and gives 0; the unknown aaid below matches nothing and
        // gives 5.
        ComboActivity client = client("CHECK_POLICY", message("Reg", "", "[{\"userVerification\":2}]"));
        runAsm(client, false);
        result(client, "CHECK_POLICY_RESULT", 0);

        client = client("CHECK_POLICY", message("Reg", "", "[{\"aaid\":[\"FFFF#FFFF\"]}]"));
        runAsm(client, false);
        result(client, "CHECK_POLICY_RESULT", 5);

        // a remote app id: the answer waits for the check against its facet list
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(new byte[] {1, 2, 3, 4});
        server.trustFacet("android:apk-key-hash:" + Base64.encodeToString(hash, Base64.NO_WRAP | Base64.NO_PADDING));
        // Each pair is a verification method and the expected code, 2 with 0 and 16 with 5, so a
        // trusted remote facet still gets its answer from the policy.
        for (int[] verificationAndCode : new int[][] {{2, 0}, {16, 5}}) {
            ComboActivity remote = client("CHECK_POLICY", message("Reg", server.appId(),
                    "[{\"userVerification\":" + verificationAndCode[0] + "}]"));
            runAsm(remote, false);
            // The result only arrives after the HTTP facet check, so the test waits for the
            // finish.
            await(remote::isFinishing);
            result(remote, "CHECK_POLICY_RESULT", verificationAndCode[1]);
        }
    }

    @Test
    public void registrationAnswersTheAssertionOverTheCallersFinalChallenge() {
        JsonObject response = register("[{\"userVerification\":2}]");
        assertEquals("Reg", response.getAsJsonObject("header").get("op").getAsString());
        assertEquals("tx-1", response.getAsJsonObject("header").get("serverData").getAsString());
        // fcParams is decoded as URL-safe Base64 into the final challenge JSON.
        JsonObject finalChallenge = JsonParser.parseString(new String(Base64.decode(response.get("fcParams").getAsString(), Base64.URL_SAFE),
                StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("challenge-Reg", finalChallenge.get("challenge").getAsString());
        // Only the prefix is checked; the rest comes from the caller's certificate hash.
        assertTrue(finalChallenge.get("facetID").getAsString().startsWith("android:apk-key-hash:"));
        assertEquals("UAFV1TLV", response.getAsJsonArray("assertions").get(0).getAsJsonObject().get("assertionScheme").getAsString());
    }

    @Test
    public void authenticationAndDeregistrationRunThroughTheAsm() {
        // Registers first, so the authentication has a key to use.
        register("[{\"userVerification\":2}]");
        ComboActivity client = client("UAF_OPERATION", message("Auth", "", "[{\"userVerification\":2}]"));
        runAsm(client, false);
        runAsm(client, true);
        JsonObject response = response(client);
        assertEquals("Auth", response.getAsJsonObject("header").get("op").getAsString());
        assertEquals(1, response.getAsJsonArray("assertions").size());

        // an ASM's OK without an assertion (two users, neither named) ends in ERR_UNKNOWN
        ComboActivity unnamed = client("UAF_OPERATION", message("Auth", "", "[{\"userVerification\":2}]"));
        runAsm(unnamed, false);
        // Waits for the ASM launch after the first round, then answers it by hand instead of
        // running the ASM activity.
        await(() -> shadowOf(unnamed).peekNextStartedActivityForResult() != null);
        shadowOf(unnamed).receiveResult(shadowOf(unnamed).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("message", "{\"statusCode\":0}"));
        result(unnamed, "UAF_OPERATION_RESULT", 255);

        // Deregisters an unknown keyID under aaid 4644#0001; two ASM rounds with no touch give 9.
        client = client("UAF_OPERATION", message("Dereg", "", "[{\"aaid\":\"4644#0001\",\"keyID\":\"unknown\"}]"));
        runAsm(client, false);
        runAsm(client, false);
        result(client, "UAF_OPERATION_RESULT", 9);
    }

    @Test
    public void twoMatchingAuthenticatorsAreOfferedAndTheChosenOneRegisters() {
        // Two accepted sets, methods 2 and 4, both match, so the client starts the selector
        // instead of an ASM.
        ComboActivity client = client("UAF_OPERATION", message("Reg", "", "[{\"userVerification\":2}],[{\"userVerification\":4}]"));
        runAsm(client, false);
        idle();
        Intent selector = shadowOf(client).peekNextStartedActivityForResult().intent;
        assertEquals(AuthenticatorSelectorActivity.class.getName(), selector.getComponent().getClassName());
        // The titles follow authenticator order; index 1 is PIN.
        assertEquals("PIN", selector.getStringArrayListExtra("authenticatorTitles").get(1));

        AuthenticatorSelectorActivity chooser = startForResult(AuthenticatorSelectorActivity.class, selector, app.getPackageName());
        LinearLayout list = (LinearLayout) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        ((Button) list.getChildAt(2)).performClick();
        // Hands the chooser's result back to the client as if the chooser had returned.
        shadowOf(client).receiveResult(shadowOf(client).getNextStartedActivityForResult().intent,
                shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
        Intent asm = shadowOf(client).peekNextStartedActivityForResult().intent;
        // Only the request sent to the next ASM is checked, not a finished registration.
        assertTrue(asm.getStringExtra("message").contains("\"authenticatorIndex\":1"));
    }

    @Test
    public void completionStatusIsAcknowledgedAndAMissingMessageRefused() {
        Intent completion = new Intent("org.fidoalliance.intent.FIDO_OPERATION").setType("application/fido.uaf_client+json")
                .putExtra("UAFIntentType", "UAF_OPERATION_COMPLETION_STATUS").putExtra("message", "{}").putExtra("responseCode", (short) 1200);
        ComboActivity client = startForResult(ComboActivity.class, completion, CALLER);
        assertTrue(client.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(client).getResultCode());
        assertNull(shadowOf(client).getResultIntent());

        // Without a message, the completion status is refused with 6 under the
        // UAF_OPERATION_RESULT type.
        client = client("UAF_OPERATION_COMPLETION_STATUS", null);
        result(client, "UAF_OPERATION_RESULT", 6);
    }

    @Test
    public void badMessagesUntrustedFacetsAndUnmatchedPoliciesGiveTheirCodes() throws Exception {
        // A header with no fields is answered with 6 after one ASM round.
        ComboActivity client = client("UAF_OPERATION", "{\"uafProtocolMessage\":\"[{\\\"header\\\":{}}]\"}");
        runAsm(client, false);
        result(client, "UAF_OPERATION_RESULT", 6);

        // trustFacet is not called in this test, and after the facet fetch the answer is 7.
        client = client("UAF_OPERATION", message("Reg", server.appId(), "[{\"userVerification\":2}]"));
        runAsm(client, false);
        ComboActivity waiting = client;
        await(waiting::isFinishing);
        result(client, "UAF_OPERATION_RESULT", 7);

        // An aaid that no authenticator has gives 5.
        client = client("UAF_OPERATION", message("Reg", "", "[{\"aaid\":[\"FFFF#FFFF\"]}]"));
        runAsm(client, false);
        result(client, "UAF_OPERATION_RESULT", 5);

        // Two identical operations in one message also give 6. The array is parsed back, its first
        // entry deep-copied and appended, and the envelope rewritten.
        JsonObject twice = JsonParser.parseString(message("Reg", "", "[{\"userVerification\":2}]")).getAsJsonObject();
        JsonArray operations = JsonParser.parseString(twice.get("uafProtocolMessage").getAsString()).getAsJsonArray();
        operations.add(operations.get(0).deepCopy());
        twice.addProperty("uafProtocolMessage", operations.toString());
        client = client("UAF_OPERATION", twice.toString());
        runAsm(client, false);
        result(client, "UAF_OPERATION_RESULT", 6);
    }
}
