package tid.sktelecom.ssolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.skplanet.fido.uaf.tidclient.RpClient;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.ShadowBlockstore;
import stubs.SsoHostServer;
import tid.sktelecom.ssolib.callback.AddedResultCallback;
import tid.sktelecom.ssolib.common.AppUtils;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.TokenCipher;
import tid.sktelecom.ssolib.database.SSODatabase;
import tid.sktelecom.ssolib.http.WebViewInterface;
import tid.sktelecom.ssolib.service.ReceiverService;

@RunWith(RobolectricTestRunner.class)
public class SsoLibraryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private final List<ErrorType> errors = new ArrayList<>();
    private SsoHostServer host;
    private SSODatabase db;

    @Before
    public void setUp() throws Exception {
        host = new SsoHostServer();
        DefaultConstants.customHostUrl = host.url();
        db = SSOInterface.getDBHandler(app);
        SSOInterface.resultListener = new SSOInterface.ResultListener() {
            @Override
            public void onResult(String code, String result) {
                results.add(code + ":" + result);
            }

            @Override
            public void onError(ErrorType errorType) {
                errors.add(errorType);
            }
        };
    }

    @After
    public void tearDown() {
        host.stop();
        DefaultConstants.customHostUrl = null;
        for (String id : new String[] {"user01", "user02", "user03"}) {
            db.removeToken(id, false);
        }
        db.getWritableDatabase().delete("access_token", null, null);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private void storeAccount(String loginId, String realYn, long created) {
        db.insertToken(loginId, "session-" + loginId, "token-" + loginId, realYn, created, false, "", "", "");
        host.addSession(loginId, "token-" + loginId);
    }

    private static ActivityController<SSOActivity> open(Intent intent) {
        return Robolectric.buildActivity(SSOActivity.class, intent).setup();
    }

    private Intent chooser() {
        return new Intent(app, SSOActivity.class).putExtra("layout", 0);
    }

    /** The clickable view of the account row that shows loginId. */
    private static View row(View view, String loginId) {
        if (view instanceof TextView && loginId.equals(((TextView) view).getText().toString())) {
            View clickable = view;
            while (!clickable.hasOnClickListeners()) {
                clickable = (View) clickable.getParent();
            }
            return clickable;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), loginId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ShadowWebView page(SSOActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.ssolib_webview_main));
    }

    private static void finish(ActivityController<SSOActivity> controller) {
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    // The chooser lists the stored accounts; picking one reports it
    @Test
    public void chooserListsAccountsAndReportsThePickedOne() {
        storeAccount("user01", "Y", 1000L);
        storeAccount("user02", "N", 2000L);
        ActivityController<SSOActivity> controller = open(chooser());
        View list = controller.get().findViewById(R.id.ssolib_layout_account_list_body);
        assertTrue(row(list, "user01") != null && row(list, "user02") != null);
        row(list, "user02").performClick();
        finish(controller);
        assertEquals("SELECTID:user02", results.get(0));
    }

    @Test
    public void chooserButtonsAndNoTokens() {
        ActivityController<SSOActivity> empty = open(chooser());
        finish(empty);
        assertEquals("NO TOKENS:null", results.get(0));

        storeAccount("user01", "N", 1000L);
        int[] buttons = {R.id.ssolib_sso_login_btn_cancel, R.id.ssolib_textview_other_id_login, R.id.ssolib_btn_channel_id_login};
        String[] codes = {"ID_PW_LOGIN", "NEWID", "CHANNEL_ID_LOGIN"};
        for (int i = 0; i < buttons.length; i++) {
            ActivityController<SSOActivity> controller = open(chooser().putExtra("isChannelLogin", true));
            controller.get().findViewById(buttons[i]).performClick();
            finish(controller);
            assertTrue(results.get(i + 1), results.get(i + 1).startsWith(codes[i] + ":"));
        }
    }

    @Test
    public void logoutOfARowEndsTheSessionAndRedraws() throws Exception {
        storeAccount("user01", "N", 1000L);
        storeAccount("user02", "N", 2000L);
        db.insertToken("user03", "s", "token-unknown-to-host", "N", 3000L, false, "", "", "");
        ActivityController<SSOActivity> controller = open(chooser());
        View list = controller.get().findViewById(R.id.ssolib_layout_account_list_body);

        for (String id : new String[] {"user01", "user03"}) {
            ViewGroup line = (ViewGroup) row(list, id).getParent();
            line.getChildAt(line.getChildCount() - 1).performClick();
            Dialog ask = ShadowDialog.getLatestDialog();
            row(ask.getWindow().getDecorView(), "예").performClick();
            await(() -> db.getToken(id) == null && row(list, id) == null);
        }
        assertFalse(host.hasSession("user01"));
        assertTrue(row(list, "user02") != null);
        assertTrue(results.isEmpty());
    }

    // The web flow loads the page of the host and takes the page's bridge calls
    @Test
    public void webFlowLoadsThePageAndTakesTheLoginResult() throws Exception {
        ActivityController<SSOActivity> controller = open(new Intent(app, SSOActivity.class)
                .putExtra("layout", 1).putExtra("url", "/sso/login").putExtra("parameter", "client_id=abc"));
        SSOActivity activity = controller.get();
        await(() -> page(activity).getLastLoadedUrl() != null);
        assertEquals(host.url() + "/sso/login?client_id=abc",
                page(activity).getLastLoadedUrl());
        WebViewInterface bridge = (WebViewInterface) page(activity)
                .getJavascriptInterface("AndroidAppSSO");
        bridge.loginResult(android.net.Uri.encode("{\"userId\":\"user01\",\"token\":\"t\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        finish(controller);
        assertEquals("OK:{\"userId\":\"user01\",\"token\":\"t\"}", results.get(0));

        ActivityController<SSOActivity> pick = open(new Intent(app, SSOActivity.class)
                .putExtra("layout", 1).putExtra("url", "/sso/login").putExtra("parameter", "client_id=abc"));
        await(() -> page(pick.get()).getLastLoadedUrl() != null);
        ((WebViewInterface) page(pick.get()).getJavascriptInterface("AndroidAppSSO"))
                .openTask("ssoLogin_login", android.net.Uri.encode("{\"userId\":\"user02\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        finish(pick);
        assertEquals("SELECTID:user02", results.get(1));
    }

    @Test
    public void webFlowTasks() throws Exception {
        storeAccount("user01", "N", 1000L);
        storeAccount("user02", "N", 2000L);
        ActivityController<SSOActivity> controller = open(new Intent(app, SSOActivity.class)
                .putExtra("layout", 1).putExtra("url", "/sso/login").putExtra("parameter", "client_id=abc"));
        SSOActivity activity = controller.get();
        await(() -> page(activity).getLastLoadedUrl() != null);
        WebViewInterface bridge = (WebViewInterface) page(activity).getJavascriptInterface("AndroidAppSSO");
        assertTrue(page(activity).getJavascriptInterface("rpclient") != null);

        bridge.openTask("initFido", android.net.Uri.encode("{\"hostUrl\":\"https://rp.example\",\"rpClientID\":\"rp-1\"}"));
        await(() -> page(activity).getLastLoadedUrl().contains("closeTask('initFido', {success:true})"));
        assertTrue(RpClient.isInitialized());

        bridge.openTask("openWebview", android.net.Uri.encode("{\"url\":\"" + host.url() + "/terms\",\"title\":\"Terms\"}"));
        await(() -> activity.findViewById(R.id.ssolib_layout_webview_sub).getVisibility() == View.VISIBLE);
        assertEquals("Terms", ((TextView) activity.findViewById(R.id.ssolib_sub_webview_title)).getText().toString());
        bridge.openTask("closeWebview", "{}");
        await(() -> page(activity).getLastLoadedUrl().contains("closeTask('popupWebview', {success:false})"));
        bridge.openTask("callbackWebview", android.net.Uri.encode("{\"success\":true,\"result\":\"c-2\"}"));
        await(() -> page(activity).getLastLoadedUrl().equals("javascript:tidSDK.closeTask('popupWebview', \"c-2\");"));

        bridge.openTask("ssoLogin_logout", android.net.Uri.encode("{\"userId\":\"user01\"}"));
        await(() -> page(activity).getLastLoadedUrl().contains("closeTask('ssoLogin_logout'"));
        assertNull(db.getToken("user01"));
        assertFalse(host.hasSession("user01"));
        assertFalse(activity.isFinishing());

        activity.onActivityResult(SSOActivity.fileChooserRequestCode, Activity.RESULT_CANCELED, null);
        bridge.closeWebView();
        shadowOf(Looper.getMainLooper()).idle();
        finish(controller);
        assertTrue(results.get(0).startsWith("CANCEL:"));
    }

    @Test
    public void webFlowWithoutParameterOrWithFailingSslProbeEnds() throws Exception {
        ActivityController<SSOActivity> empty = open(new Intent(app, SSOActivity.class).putExtra("layout", 1).putExtra("url", "/sso/login"));
        await(() -> empty.get().isFinishing());
        empty.pause().stop().destroy();
        assertEquals("CANCEL:null", results.get(0));

        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        DefaultConstants.customHostUrl = "https://127.0.0.1:" + closed;
        ActivityController<SSOActivity> probe = open(new Intent(app, SSOActivity.class)
                .putExtra("layout", 1).putExtra("url", "/sso/login").putExtra("parameter", "client_id=abc"));
        await(() -> probe.get().isFinishing());
        probe.pause().stop().destroy();
        assertEquals(ErrorType.COMMON_ERROR_SSL_VERIFY_ERROR, errors.get(0));
    }

    // Another SSO app reads and writes accounts through the bound service; strangers are refused
    @Test
    public void boundServiceServesTrustedAppsAndRefusesOthers() throws Exception {
        Signature ours = new Signature(new byte[] {1, 2, 3});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {ours};
        install("com.partner.sso", 20001, ours);
        install("org.example.stranger", 20002, new Signature(new byte[] {9}));
        ISSOService sso = ISSOService.Stub.asInterface(
                Robolectric.setupService(ReceiverService.class).onBind(new Intent("tid.sktelecom.ssolib.ISSOService")));
        String v = DefaultConstants.sdkVersion;

        ShadowBinder.setCallingUid(20001);
        assertTrue(sso.ssoPutTokenInfo("user01:session-1:token-1:Y:1700000000000", v));
        assertEquals("user01:session-1:token-1:Y:1700000000000:::", sso.ssoGetTokenInfo("user01", v));
        assertEquals(1, sso.ssoGetTokenInfoAll(v).length);
        TokenCipher partner = new TokenCipher(app, 20001);
        assertEquals(AppUtils.getDeviceId(app, false), partner.decrypt(sso.ssoGetDeviceId(v)));
        assertTrue(sso.ssoRegPackage(v));
        assertTrue(sso.ssoDeleteAccount("user01", v));
        assertNull(sso.ssoGetTokenInfo("user01", v));

        ShadowBinder.setCallingUid(20002);
        assertFalse(sso.ssoPutTokenInfo("user02:s:t:N:1700000000000", v));
        assertNull(sso.ssoGetTokenInfoAll(v));
        assertFalse(sso.ssoRegPackage(v));
        assertNull(db.getToken("user02"));
    }

    private void install(String packageName, int uid, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {signature};
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
    }

    // A removed account is removed from the other SSO apps through their service
    @Test
    public void syncDeletesTheAccountInTheOtherApps() throws Exception {
        ComponentName other = new ComponentName("com.partner.sso", "tid.sktelecom.ssolib.service.ReceiverService");
        install("com.partner.sso", 20001, new Signature(new byte[] {1}));
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForService(other, new IntentFilter("tid.sktelecom.ssolib.ISSOService"));
        // the partner's service, here in this process on the same store
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("tid.sktelecom.ssolib.ISSOService").setPackage("com.partner.sso"), other,
                Robolectric.setupService(ReceiverService.class).onBind(new Intent()));
        storeAccount("user01", "N", 1000L);
        SSOInterface.getSyncManager(app).StartSync(new Object[] {2, "user01"});
        await(() -> db.getToken("user01") == null);
    }

    // The logout answer with the accounts left, as the library user is given them
    @Test
    public void addedResultCallbackGivesTheAccountsLeft() throws Exception {
        storeAccount("user01", "N", 1000L);
        storeAccount("user02", "Y", 2000L);
        List<HashMap<String, Object>> completed = new ArrayList<>();
        AddedResultCallback callback = new AddedResultCallback() {
            @Override
            public void onCompleted(HashMap<String, Object> extraResult) {
                completed.add(extraResult);
            }
        };
        callback.new RequestHolder(app, AddedResultCallback.RequestType.SSO_LOGIN_ID_LIST, false);
        SSOInterface.logout(app, null, "user01", false, false, callback);
        await(() -> !completed.isEmpty());
        assertEquals("0", completed.get(0).get("error"));
        List<?> accounts = (List<?>) completed.get(0).get("sso_login_id_list");
        assertEquals(1, accounts.size());
        assertEquals("user02", ((java.util.Map<?, ?>) accounts.get(0)).get("sso_login_id"));
    }

    // The restore data in Block Store is written next to what else is there, and removed
    @Test
    @Config(shadows = ShadowBlockstore.class, instrumentedPackages = "com.google.android.gms.auth.blockstore")
    public void blockStoreKeepsAndRemovesTheRestoreData() throws Exception {
        ShadowBlockstore.store("{\"other\":\"x\"}".getBytes(StandardCharsets.UTF_8));
        BlockStoreHandler.backupTidData(app, "unified-1", "user01");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"other\":\"x\"}", new String(ShadowBlockstore.stored(), StandardCharsets.UTF_8));

        db.getWritableDatabase().execSQL("INSERT INTO access_token VALUES ('user01', 'at-1')");
        BlockStoreHandler.backupTidData(app, "unified-1", "user01");
        await(() -> new String(ShadowBlockstore.stored(), StandardCharsets.UTF_8).contains("tidSDKData"));
        JSONObject stored = new JSONObject(new String(ShadowBlockstore.stored(), StandardCharsets.UTF_8));
        assertEquals("x", stored.getString("other"));
        assertEquals("at-1", stored.getJSONObject("tidSDKData").getString("sdk_restore_token"));

        BlockStoreHandler.restoreFromBlockStore(app);
        await(() -> !new String(ShadowBlockstore.stored(), StandardCharsets.UTF_8).contains("tidSDKData"));
        assertEquals("{\"other\":\"x\"}", new String(ShadowBlockstore.stored(), StandardCharsets.UTF_8));
    }
}
