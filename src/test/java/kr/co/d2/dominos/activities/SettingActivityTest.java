/*
 * Drives SettingActivity against a local backend. Login state decides which account rows show and
 * what the login button does. Each row finishes the screen with a urlFlag result, and the push
 * switches load consent, send toggles back, and show a dialog and topic toasts. Before each test a
 * new backend is started, HttpManager is pointed at it, and AppInitializer prepares the app and
 * stores the device uuid that consent is keyed by. Consent calls finish off the main thread, so
 * the tests wait in await, which keeps idling the paused main looper.
 */
package kr.co.d2.dominos.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import kr.co.d2.dominos.IdRes;
import kr.co.d2.dominos.network.HttpManager;
import kr.co.d2.dominos.preferences.AppPreferences;
import kr.co.d2.dominos.utils.AppInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = AppPreferences.getInstance();
    private BackendServer backend;
    /**
     * Device id under which the backend keeps consent; read only after AppInitializer has stored
     * it.
     */
    private String uuid;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer();
        HttpManager.getInstance().setMainDomain(backend.url());
        new AppInitializer().init(app);
        uuid = prefs.getString(app, "uuid");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private SettingActivity open() {
        // setup takes the activity through create, start and resume, so views are laid out and its
        // start-up work has been triggered.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        return controller.get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 20 ms, about two seconds, each idling the main looper so that
        // replies posted from background threads take effect.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Presses a view as a user would: only one that is shown. */
    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // isShown needs the view and all its ancestors visible and attached, so clicking a hidden
        // row fails instead of silently firing its listener.
        assertTrue("not shown", view.isShown());
        view.performClick();
    }

    /**
     * Rows and the login button end the screen with RESULT_OK and name the chosen action in the
     * urlFlag extra; both are asserted before the flag is returned.
     */
    private static String urlFlag(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("urlFlag");
    }

    private void logIn(String userId) {
        // Logged-in state is produced by writing the authKey and userId preferences directly.
        prefs.putString(app, "authKey", "auth-1");
        prefs.putString(app, "userId", userId);
    }

    // Logged out, every row of the account hidden; the button asks for login
    @Test
    public void loggedOutShowsLoginAndReturnsLoginFlag() {
        SettingActivity activity = open();
        TextView id = activity.findViewById(IdRes.tv_login_id);
        // INVISIBLE rather than GONE keeps the id's space in the layout.
        assertEquals(View.INVISIBLE, id.getVisibility());
        assertEquals("Log in", ((Button) activity.findViewById(IdRes.btn_login)).getText().toString());
        for (int row : new int[] {IdRes.rel_basic_set1, IdRes.rel_basic_set2, IdRes.rel_basic_set3,
                IdRes.v_basic_line1, IdRes.llMemberSecession}) {
            assertEquals(View.GONE, activity.findViewById(row).getVisibility());
        }
        click(activity, IdRes.btn_login);
        assertEquals("login", urlFlag(activity));
    }

    @Test
    public void loggedInShowsMaskedIdAndReturnsLogOutFlag() {
        // Surrounding spaces are trimmed before masking, and every character after the first two
        // becomes an asterisk: " abcdef " gives "ab****".
        logIn(" abcdef ");
        SettingActivity activity = open();
        assertEquals("ab****", ((TextView) activity.findViewById(IdRes.tv_login_id)).getText().toString());
        assertEquals("Log out", ((Button) activity.findViewById(IdRes.btn_login)).getText().toString());
        // Once logged in, the first row stays hidden while the second row and the withdrawal
        // section appear.
        assertEquals(View.GONE, activity.findViewById(IdRes.rel_basic_set1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.rel_basic_set2).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.llMemberSecession).getVisibility());
        click(activity, IdRes.btn_login);
        assertEquals("logOut", urlFlag(activity));
    }

    @Test
    public void eachRowReturnsItsFlagAndBackReturnsNone() {
        logIn("user01");
        int[] ids = {IdRes.v_home, IdRes.v_secession, IdRes.v_myInfo, IdRes.v_quickOrder};
        String[] flags = {"home", "secession", "myInfo", "quickOrder"};
        // Each row needs a fresh activity because a click finishes the previous one.
        for (int i = 0; i < ids.length; i++) {
            SettingActivity activity = open();
            click(activity, ids[i]);
            assertEquals(flags[i], urlFlag(activity));
        }
        SettingActivity activity = open();
        // Back finishes without setting a result, which leaves RESULT_CANCELED.
        click(activity, IdRes.v_back);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    // Consent from the backend, a toggle sent back, the result dialog and topic toasts
    @Test
    public void consentIsLoadedAndInfoOffIsSentWithAdFollowing() throws Exception {
        backend.setConsent(uuid, "Y", "Y");
        SettingActivity activity = open();
        Switch info = activity.findViewById(IdRes.sw_push_change);
        Switch ad = activity.findViewById(IdRes.sw_push_adv_change);
        // Switch states arrive only after the backend reply, hence the wait for both to be
        // checked.
        await(() -> info.isChecked() && ad.isChecked());
        assertTrue(ad.isEnabled());

        // Turning info off drags ad with it. The backend receives N for both, ad unchecks and is
        // disabled, and notiFlag is stored false. One toast per topic change gives a count of two,
        // ending with the logged-out topic.
        info.performClick();
        await(() -> !ad.isEnabled());
        assertArrayEquals(new String[] {"N", "N"}, backend.consent(uuid));
        assertFalse(ad.isChecked());
        assertFalse(prefs.getBoolean(app, "notiFlag", true));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Info push refused", shadowOf(dialog).getMessage().toString());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("F_TEST_Unsign_PUSH_AOS refused", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adToggleSendsAdAndLoggedInTopicFollowsGender() throws Exception {
        logIn("user01");
        // Being logged in with gender f selects the female topic instead of the logged-out one.
        prefs.putString(app, "gender", "f");
        backend.setConsent(uuid, "Y", "N");
        SettingActivity activity = open();
        Switch info = activity.findViewById(IdRes.sw_push_change);
        Switch ad = activity.findViewById(IdRes.sw_push_adv_change);
        await(info::isChecked);
        assertFalse(ad.isChecked());

        ad.performClick();
        // Waits for both the backend write and the second toast, since the toasts follow the
        // reply.
        await(() -> "Y".equals(backend.consent(uuid)[1]) && ShadowToast.shownToastCount() == 2);
        assertEquals("F_TEST_Female_PUSH_AOS agreed", ShadowToast.getTextOfLatestToast());
        assertEquals("Ad push agreed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(info.isChecked());
    }

    @Test
    public void adToggleWorksWhenBackendGivesNoAdConsent() throws Exception {
        // A null ad flag from the backend shows as off, and a tap still sends Y.
        backend.setConsent(uuid, "Y", null);
        SettingActivity activity = open();
        Switch ad = activity.findViewById(IdRes.sw_push_adv_change);
        await(((Switch) activity.findViewById(IdRes.sw_push_change))::isChecked);
        assertFalse(ad.isChecked());
        ad.performClick();
        await(() -> "Y".equals(backend.consent(uuid)[1]));
    }

    @Test
    public void failedUpdateShowsTheKeptConsentAgain() throws Exception {
        backend.setConsent(uuid, "Y", "Y");
        SettingActivity activity = open();
        Switch info = activity.findViewById(IdRes.sw_push_change);
        await(info::isChecked);
        assertTrue(prefs.getBoolean(app, "notiFlag", false));
        // With the server down the update fails: the switch flips at once, then returns to the
        // kept state once the failure arrives, and notiFlag stays true.
        backend.stop();
        info.performClick();
        assertFalse(info.isChecked());
        await(info::isChecked);
        assertTrue(prefs.getBoolean(app, "notiFlag", false));
    }

    @Test
    public void infoNotYesTurnsBothOffAndDisablesAd() throws Exception {
        // Info N forces ad off and disabled even though the backend holds Y for ad.
        backend.setConsent(uuid, "N", "Y");
        SettingActivity activity = open();
        Switch ad = activity.findViewById(IdRes.sw_push_adv_change);
        await(() -> !ad.isEnabled());
        assertFalse(((Switch) activity.findViewById(IdRes.sw_push_change)).isChecked());
        assertFalse(ad.isChecked());
        assertFalse(prefs.getBoolean(app, "notiFlag", true));
    }

    @Test
    public void systemNotificationsOffShowsDialogLeadingToSettings() throws Exception {
        backend.setConsent(uuid, "Y", "Y");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With system notifications off, the screen shows a dialog and leaves info unchecked
        // despite the backend's Y.
        shadowOf(nm).setNotificationsEnabled(false);
        SettingActivity activity = open();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notifications are off", shadowOf(dialog).getTitle().toString());
        Switch info = activity.findViewById(IdRes.sw_push_change);
        assertFalse(info.isChecked());

        // Taps cannot turn info on, and nothing is sent: the backend still holds Y and Y.
        info.performClick();
        assertFalse(info.isChecked());
        assertArrayEquals(new String[] {"Y", "Y"}, backend.consent(uuid));

        // The positive button opens the app's notification settings for a result, with the package
        // named in the extra.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void unreachableBackendLeavesSwitchesAsTheyAre() throws Exception {
        backend.stop();
        SettingActivity activity = open();
        // Gives the failed load time to arrive; afterwards ad must still be enabled and no dialog
        // may have appeared.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Switch) activity.findViewById(IdRes.sw_push_adv_change)).isEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // The auto-login switch mirrors and writes the autoLogin preference
    @Test
    public void autoLoginSwitchWritesPreference() {
        logIn("user01");
        // The switch starts from the stored N, and a tap writes Y back synchronously, without any
        // wait.
        prefs.putString(app, "autoLogin", "N");
        SettingActivity activity = open();
        Switch auto = activity.findViewById(IdRes.sw_autoLogin);
        assertFalse(auto.isChecked());
        auto.performClick();
        assertTrue(auto.isChecked());
        assertEquals("Y", prefs.getString(app, "autoLogin"));
    }

    // Version text, then the store when a newer version is known, a toast when not
    @Test
    public void versionShownAndUpdateOpensStoreOnlyWhenNewer() {
        // 5.10.0 counts as newer than the installed 5.1.0, so the update button opens the store
        // listing.
        prefs.putString(app, "newestVersion", "5.10.0");
        SettingActivity activity = open();
        assertEquals("Current version V 5.1.0",
                ((TextView) activity.findViewById(IdRes.tv_app_version)).getText().toString());
        click(activity, IdRes.btn_update);
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.shopapp", store.getDataString());

        // A known version equal to the installed one starts nothing and shows a toast instead.
        prefs.putString(app, "newestVersion", "5.1.0");
        SettingActivity latest = open();
        click(latest, IdRes.btn_update);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(latest).getNextStartedActivity());
        assertEquals("You have the latest version.", ShadowToast.getTextOfLatestToast());
    }

    // The push terms popup shows the backend's page
    @Test
    public void pushClauseOpensTermsPopup() {
        SettingActivity activity = open();
        click(activity, IdRes.v_pushClause);
        android.app.Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        WebView web = popup.findViewById(IdRes.web_view);
        // The terms URL is the backend address plus /push/popApp, so it follows setMainDomain.
        assertEquals(backend.url() + "/push/popApp", shadowOf(web).getLastLoadedUrl());
        popup.findViewById(IdRes.close_view).performClick();
        assertFalse(popup.isShowing());
    }
}
