/*
 * Exercises RpExternalReceptionActivity, which is opened with an INTENT_TYPE extra and either
 * carries out a FIDO request through the UAF client and a local stub RP server, or passes a result
 * sent by another app to the callback set on RpClient. runClient plays the ComboActivity and its
 * ASM starts by hand and returns their results through receiveResult. callback takes the intent
 * the screen sends back to the calling app out of the started-for-result queue. setUp builds a
 * fresh server trusting one facet and tearDown stops it. The RpClient callbacks are set
 * statically, and the tests check that each one is cleared after use.
 */
package com.skplanet.fido.uaf.tidclient.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.skplanet.fido.uaf.tidclient.FidoHostTest;
import com.skplanet.fido.uaf.tidclient.RpClient;
import com.skplanet.fido.uaf.tidclient.combolib.ComboActivity;
import com.skplanet.fido.uaf.tidclient.data.AuthorizeResult;
import com.skplanet.fido.uaf.tidclient.data.FidoResult;
import com.skplanet.fido.uaf.tidclient.data.OIDCError;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import stubs.FidoRpServer;

/** The app-to-app screen (RpExternalReceptionActivity) with RpClient and the RP server. */
public class RpFlowTest extends FidoHostTest {
    private FidoRpServer server;
    /**
     * Every callback appends here in arrival order, so tests read results by position, such as
     * get(1) for the second one.
     */
    private final List<Object> received = new ArrayList<>();
    /** A FIDO result callback that keeps what it gets in received. */
    private final RpClient.RpFidoResultCallback recording = new RpClient.RpFidoResultCallback() {
        @Override
        public void onResponse(FidoResult result) {
            received.add(result);
        }

        @Override
        public void onFailure(OIDCError error) {
            received.add(error);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new FidoRpServer();
        // The trusted facet ID is "android:apk-key-hash:" followed by the SHA-1 of these bytes,
        // base64-encoded without wrap or padding.
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(new byte[] {5, 6, 7, 8});
        server.trustFacet("android:apk-key-hash:" + Base64.encodeToString(hash, Base64.NO_WRAP | Base64.NO_PADDING));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private RpExternalReceptionActivity open(Intent intent) {
        // The component is set to the screen class, and setup runs the whole start-up so the
        // screen acts on the intent at once.
        return Robolectric.buildActivity(RpExternalReceptionActivity.class, intent.setClass(app, RpExternalReceptionActivity.class)).setup().get();
    }

    /**
     * The challenge JSON is built by concatenation, so op, amr and transactionId must not contain
     * quotes; the request always names alice as the user.
     */
    private Intent fidoRequest(String op, String amr, String transactionId) {
        return new Intent().putExtra("INTENT_TYPE", "INTENT_REQUEST_FIDO").putExtra("backPackageName", CALLER)
                .putExtra("host", server.url())
                .putExtra("INTENT_FIDO_CHALLENGE", "{\"op\":\"" + op + "\",\"amr\":\"" + amr + "\",\"transaction_id\":\"" + transactionId
                        + "\",\"authenticators\":[{\"username\":\"alice\"}]}");
    }

    /** The UAF client run that the screen started: discovery, then the operation (touching the sensor if asked). */
    private void runClient(Activity screen, boolean touch) throws Exception {
        // The screen talks to the server before it starts the client, so the test waits until a
        // start appears.
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        ComboActivity client = startForResult(ComboActivity.class, started.intent, app.getPackageName());
        // The first ASM run answers discovery without a touch; the second carries out the
        // operation and touches the sensor only if asked.
        runAsm(client, false);
        runAsm(client, touch);
        // The client's result is handed back to the screen as the answer to the start it made.
        shadowOf(screen).receiveResult(started.intent, shadowOf(client).getResultCode(), shadowOf(client).getResultIntent());
    }

    /** The result intent the screen sends to the calling app (starts are listed with the started-for-result ones). */
    private Intent callback(Activity screen) throws Exception {
        List<Intent> sent = new ArrayList<>();
        // Drains every pending start and keeps only the ones carrying INTENT_TYPE, waiting until
        // at least one has been sent.
        await(() -> {
            for (ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult(); next != null;
                    next = shadowOf(screen).getNextStartedActivityForResult()) {
                if (next.intent.hasExtra("INTENT_TYPE")) {
                    sent.add(next.intent);
                }
            }
            return !sent.isEmpty();
        });
        Intent result = sent.get(0);
        // The result must go to the caller's own RpExternalReceptionActivity, in the package named
        // by backPackageName.
        assertEquals(CALLER, result.getComponent().getPackageName());
        assertEquals("com.skplanet.fido.uaf.tidclient.scenes.RpExternalReceptionActivity", result.getComponent().getClassName());
        return result;
    }

    private JsonObject fido(String op, String transactionId) throws Exception {
        RpExternalReceptionActivity screen = open(fidoRequest(op, "fpt", transactionId));
        // Deregistration needs no user verification, so only reg and auth touch the sensor.
        runClient(screen, !op.equals("dereg"));
        Intent result = callback(screen);
        assertEquals("INTENT_FIDO_RESULT", result.getStringExtra("INTENT_TYPE"));
        return JsonParser.parseString(result.getStringExtra("INTENT_FIDO_RESULT")).getAsJsonObject();
    }

    @Test
    public void fidoRequestRegistersAtTheServerAndAnswersTheCaller() throws Exception {
        JsonObject result = fido("reg", "t-reg");
        // A successful registration answers 1200 with a location that carries the transaction ID,
        // and the server then holds one key for alice.
        assertEquals(1200, result.get("statusCode").getAsInt());
        assertEquals(server.url() + "/fido/done?tran=t-reg", result.get("location").getAsString());
        assertEquals(1, server.keyCount("alice"));
    }

    @Test
    public void authenticationIsCheckedByTheServerAndDeregistrationDropsTheKey() throws Exception {
        fido("reg", "t-1");
        JsonObject auth = fido("auth", "t-2");
        assertEquals("t-2", auth.get("transactionId").getAsString());
        // The key registered in the first step is what auth uses and what dereg removes, leaving
        // the server with no keys for alice.
        fido("dereg", "t-3");
        assertEquals(0, server.keyCount("alice"));
    }

    /** A registration for which the server asks consent: the page agreed, its result handed to the screen. */
    private RpExternalReceptionActivity consented(String tran, String backPackageName) throws Exception {
        // With consent required, the screen opens the server's consent page after the client run
        // instead of answering the caller at once.
        server.requireConsent(true);
        RpExternalReceptionActivity screen = open(fidoRequest("reg", "fpt", tran).putExtra("backPackageName", backPackageName));
        runClient(screen, true);
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // The consent page is started with request code 1901 and a URL that carries the
        // transaction ID.
        assertEquals(1901, started.requestCode);
        assertEquals(server.url() + "/consent?tran=" + tran, started.intent.getStringExtra("INTENT_URL"));
        RpCustomWebActivity web = startForResult(RpCustomWebActivity.class, started.intent, app.getPackageName());
        // The page's link is fetched directly; the WebView client must take over the redirect it
        // answers, and that sets the web activity's result.
        String redirect = agree(server.url() + "/consent/agree?tran=" + tran);
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
        shadowOf(screen).receiveResult(started.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        return screen;
    }

    @Test
    public void serverAskingForConsentOpensItsPageAndSendsTheCallbackLocation() throws Exception {
        Intent result = callback(consented("t-c", CALLER));
        assertEquals(server.url() + "/fido/done?tran=t-c",
                JsonParser.parseString(result.getStringExtra("INTENT_FIDO_RESULT")).getAsJsonObject().get("location").getAsString());

        // asked by this app itself: its callback gets the location and the screen closes
        RpClient.setRpFidoResultCallback(recording);
        // When backPackageName is this app, the result goes to the RpClient callback instead of an
        // intent, and the screen closes.
        RpExternalReceptionActivity own = consented("t-o", app.getPackageName());
        assertEquals(server.url() + "/fido/done?tran=t-o", ((FidoResult) received.get(0)).getLocation());
        assertTrue(own.isFinishing());
        assertNull(RpClient.getRpFidoResultCallback());
    }

    /** The browser's click on the consent page's link: the redirect it answers. */
    private static String agree(String link) throws Exception {
        // Redirects are not followed, so getHeaderField sends the request and reads the Location
        // of the redirect itself.
        HttpURLConnection agree = (HttpURLConnection) new URL(link).openConnection();
        agree.setInstanceFollowRedirects(false);
        return agree.getHeaderField("Location");
    }

    @Test
    public void cancelledAuthenticationSendsTheFailureToTheCaller() throws Exception {
        fido("reg", "t-1");
        RpExternalReceptionActivity screen = open(fidoRequest("auth", "fpt", "t-2"));
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        ComboActivity client = startForResult(ComboActivity.class, started.intent, app.getPackageName());
        runAsm(client, false);
        await(() -> shadowOf(client).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asmStart = shadowOf(client).getNextStartedActivityForResult();
        Activity asm = startForResult(com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.ASMActivity.class, asmStart.intent, app.getPackageName());
        asm.onBackPressed();
        idle();
        shadowOf(client).receiveResult(asmStart.intent, shadowOf(asm).getResultCode(), shadowOf(asm).getResultIntent());
        shadowOf(screen).receiveResult(started.intent, shadowOf(client).getResultCode(), shadowOf(client).getResultIntent());
        Intent result = callback(screen);
        assertEquals("INTENT_FIDO_RESULT_FAIL", result.getStringExtra("INTENT_TYPE"));
        // The caller gets a failure whose code is the ASM's cancel status, 3.
        assertEquals(3, JsonParser.parseString(result.getStringExtra("INTENT_FIDO_RESULT")).getAsJsonObject().get("code").getAsInt());
    }

    @Test
    public void backingOutOfTheClientSendsAFailure() throws Exception {
        RpExternalReceptionActivity screen = open(fidoRequest("reg", "fpt", "t-b"));
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        // The client answering RESULT_CANCELED with no data makes the screen send a failure with
        // code 255.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Intent result = callback(screen);
        assertEquals("INTENT_FIDO_RESULT_FAIL", result.getStringExtra("INTENT_TYPE"));
        assertEquals(255, JsonParser.parseString(result.getStringExtra("INTENT_FIDO_RESULT")).getAsJsonObject().get("code").getAsInt());
    }

    @Test
    public void serverRefusalOfAnUnknownUserIsSentAsAFailure() throws Exception {
        // alice has no registration, so the server refuses and the screen answers 1404 without
        // starting the client.
        RpExternalReceptionActivity screen = open(fidoRequest("auth", "fpt", "t-9"));
        Intent result = callback(screen);
        assertEquals("INTENT_FIDO_RESULT_FAIL", result.getStringExtra("INTENT_TYPE"));
        assertEquals(1404, JsonParser.parseString(result.getStringExtra("INTENT_FIDO_RESULT")).getAsJsonObject().get("code").getAsInt());
    }

    @Test
    public void fidoResultsFromAnotherAppReachTheCallback() {
        RpClient.setRpFidoResultCallback(recording);
        // A result sent by another app goes straight to the registered callback, and the screen
        // finishes.
        Activity screen = open(new Intent().putExtra("INTENT_TYPE", "INTENT_FIDO_RESULT")
                .putExtra("INTENT_FIDO_RESULT", "{\"statusCode\":1200,\"location\":\"https://rp.example/done\",\"transactionId\":\"t-5\"}"));
        assertTrue(screen.isFinishing());
        assertEquals("t-5", ((FidoResult) received.get(0)).getTransactionId());
        assertNull(RpClient.getRpFidoResultCallback());

        // A fresh callback must be set because the first was cleared after use; its failure lands
        // at index 1.
        RpClient.setRpFidoResultCallback(new RpClient.RpFidoResultCallback() {
            @Override
            public void onResponse(FidoResult result) {
            }

            @Override
            public void onFailure(OIDCError error) {
                received.add(error);
            }
        });
        open(new Intent().putExtra("INTENT_TYPE", "INTENT_FIDO_RESULT_FAIL").putExtra("INTENT_FIDO_RESULT", "{\"code\":3,\"result\":\"cancel\"}"));
        assertEquals(3, ((OIDCError) received.get(1)).getCode());
    }

    @Test
    public void authorizeResultsReachTheLoginCallback() {
        RpClient.LoginCallback login = new RpClient.LoginCallback() {
            @Override
            public void onResponse(AuthorizeResult result) {
                received.add(result.getCallBackCode());
            }

            @Override
            public void onFailure(AuthorizeResult result) {
                received.add(result.getDetailCode());
            }
        };
        RpClient.setLoginCallbackByConsumer(login);
        // Process type 83 reads the callback code from the data URI's callback parameter; type 84
        // reads a failure code from the JSON message and reports it as a string.
        open(new Intent().putExtra("INTENT_TYPE", "INTENT_RESULT_TYPE_AUTHORIZE").putExtra("INTENT_AUTHORIZE_PROCESS_TYPE", 83)
                .setData(Uri.parse("rp://authorize?callback=code-83")));
        // The login callback is set again before the second result is opened.
        RpClient.setLoginCallbackByConsumer(login);
        open(new Intent().putExtra("INTENT_TYPE", "INTENT_RESULT_TYPE_AUTHORIZE").putExtra("INTENT_AUTHORIZE_PROCESS_TYPE", 84)
                .putExtra("message", "{\"code\":4010}"));
        assertEquals("code-83", received.get(0));
        assertEquals("4010", received.get(1));
    }

    @Test
    public void webConsentAnswersTheCodeThePageIssued() throws Exception {
        RpClient.setRpConsentCallBack(new RpClient.RpConsentCallBack() {
            @Override
            public void onResponseCode(String code) {
                received.add(code);
            }

            @Override
            public void onResponseToken(String accessToken, String clientId) {
            }

            @Override
            public void onFailure(OIDCError error) {
                received.add(error);
            }
        });
        // A web consent request starts the page with request code 1900.
        Activity screen = open(new Intent().putExtra("INTENT_TYPE", "INTENT_REQUEST_WEB_CONSENT").putExtra("INTENT_URL", server.url() + "/consent"));
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1900, started.requestCode);
        RpCustomWebActivity web = startForResult(RpCustomWebActivity.class, started.intent, app.getPackageName());

        String redirect = agree(server.url() + "/consent/agree");
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
        shadowOf(screen).receiveResult(started.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        // The code passed to the callback must be the one the server issued, after which the
        // callback is cleared and the screen finishes.
        assertEquals(server.codes().get(0), received.get(0));
        assertNull(RpClient.getRpConsentCallBack());
        assertTrue(screen.isFinishing());
    }
}
