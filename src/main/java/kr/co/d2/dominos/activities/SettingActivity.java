/*
 * Runs the settings screen: login state with a masked user id, an auto-login switch, info and ad
 * push-consent switches, the version with an update button, and rows that close the screen with a
 * result flag. On each resume it loads the device's push consent from the server and applies it.
 * If system notifications are off, it instead holds both switches off and shows a dialog offering
 * system settings. User toggles go to updatePushAgreement3, whose reply stores notiFlag and ties
 * the ad switch to the info switch. Programmatic changes go through setInfoPushChecked and
 * setAdPushChecked, which detach listeners so no request is sent.
 */
package kr.co.d2.dominos.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.wifi.library.asynchttp.component.HttpResult;

import kr.co.d2.dominos.IdRes;
import kr.co.d2.dominos.LayoutRes;
import kr.co.d2.dominos.StringRes;
import kr.co.d2.dominos.network.HttpManager;
import kr.co.d2.dominos.network.JsonResponse;
import kr.co.d2.dominos.network.responses.PushInfoResponse;
import kr.co.d2.dominos.preferences.AppPreferences;
import kr.co.d2.dominos.utils.AppUtils;
import kr.co.d2.dominos.utils.DialogUtils;
import kr.co.d2.dominos.utils.LogUtils;
import kr.co.d2.dominos.utils.PopupDialog;
import kr.co.d2.dominos.utils.ToastUtils;

public class SettingActivity extends Activity implements View.OnClickListener {

    private TextView loginIdText;
    private Button loginButton;
    /**
     * Optional setting rows: updateLoginView hides all three when logged out and shows only the
     * second and third when logged in.
     */
    private RelativeLayout basicSetLayout1;
    private RelativeLayout basicSetLayout2;
    private RelativeLayout basicSetLayout3;

    /**
     * Divider lines for the rows above; they are visible only when logged in.
     */
    private View basicLine1;
    private View basicLine2;
    private View basicLine3;

    /**
     * Listeners on these switches are swapped often; changes made by code detach them first so
     * that no server request fires.
     */
    private Switch autoLoginSwitch;
    private Switch infoPushSwitch;
    private Switch adPushSwitch;

    private boolean dialogShown = false;

    /**
     * Kept so that a second tap on the push-clause row does not open another popup while one is
     * showing.
     */
    private PopupDialog popupDialog;
    private boolean isLatestVersion = false; // true: already the latest version, false: go to market

    /**
     * Set by updateLoginView from whether an authKey is stored. It decides the login button's
     * flag, auto-login setup and which extra toast string follows a consent change.
     */
    private boolean loggedIn = false;
    /**
     * Built on first need by showSystemPushDialog and reused afterwards.
     */
    private AlertDialog systemPushDialog;
    /**
     * Request code for the system notification settings screen; on return, onResume reloads device
     * info, which re-reads the system setting.
     */
    private final int requestCode = 1000;
    /**
     * True until the first device-info reply is applied with notifications on; while true, consent
     * replies skip the result dialog.
     */
    private boolean initialCheck = true;
    /**
     * Starts true and is only ever set false, by updatePushAgreement3 when the main domain is not
     * the production one; it selects regular or test string resources.
     */
    boolean isRealServer = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_setting);
        setStatusBarStyle();

        // initViews needs the layout set above, since it looks up every view by id.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.log("=== onResume!!!!!!!!!!!!");
        // Runs on every resume, including the return from system notification settings, so the
        // switches follow both the current system setting and the server consent.
        loadDeviceInfo();
    }

    /**
     * Asks for the push consent stored under this device's uuid and sets both switches from the
     * reply; a null reply leaves them unchanged.
     */
    private void loadDeviceInfo() {
        String uuid = AppPreferences.getInstance().getString(this, "uuid");
        HttpManager.getInstance().deviceInfo(this, uuid, new JsonResponse() {
            @Override
            public void onCompleted(HttpResult requestToJson) {
                try {
                    if (requestToJson != null) {

                        LogUtils.logValue("=== getDeviceInfoCustom :", requestToJson.toString());

                        // The system check comes before the reply is read: with notifications
                        // blocked, server consent is ignored and the switches stay off.
                        if (!isSystemPushEnabled()) {
                            showSystemPushDialog();
                            // Listeners are removed first so that forcing the switches off sends
                            // no consent update.
                            infoPushSwitch.setOnCheckedChangeListener(null);
                            adPushSwitch.setOnCheckedChangeListener(null);
                            infoPushSwitch.setChecked(false);
                            adPushSwitch.setChecked(false);

                            // Any toggle while notifications are blocked shows the dialog again
                            // and snaps the switch back off.
                            infoPushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    showSystemPushDialog();
                                    infoPushSwitch.setChecked(false);
                                }
                            });

                            adPushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    showSystemPushDialog();
                                    adPushSwitch.setChecked(false);
                                }
                            });
                            // Returning here skips the code below, so initialCheck stays true
                            // until a reply is applied with notifications on.
                            return;
                        }

                        PushInfoResponse getDeviceInfoCustom = (PushInfoResponse) requestToJson.getResult();
                        LogUtils.logValue("=== requestToJson.toString()", requestToJson.toString());

                        if (getDeviceInfoCustom != null) {
                            String infoYn = getDeviceInfoCustom.getInfoYn();
                            String adYn = getDeviceInfoCustom.getAdYn();

                            LogUtils.logValue("=== infoYn : ", infoYn);
                            LogUtils.logValue("=== adYn : ", adYn);

                            // Any info value other than exactly "Y", null and empty included,
                            // turns off both consents and disables the ad switch, because ad
                            // consent depends on info consent.
                            if (infoYn == null || infoYn.equals("") || !infoYn.equals("Y")) {
                                AppPreferences.getInstance().putBoolean(SettingActivity.this, "notiFlag", false);
                                setInfoPushChecked(false);
                                setAdPushChecked(false);
                                adPushSwitch.setEnabled(false);
                            } else {
                                if (infoPushSwitch != null) {
                                    adPushSwitch.setEnabled(true);
                                    AppPreferences.getInstance().putBoolean(SettingActivity.this, "notiFlag", true);
                                    setInfoPushChecked(true);

                                }

                                // Ad consent is applied only when info is "Y". Any ad value other
                                // than "Y", or none, also stores notiFlag false, even with info on.
                                if ("Y".equals(adYn)) {
                                    if (adPushSwitch != null) setAdPushChecked(true);
                                } else {
                                    if (adPushSwitch != null) {
                                        setAdPushChecked(false);
                                        AppPreferences.getInstance().putBoolean(SettingActivity.this, "notiFlag", false);
                                    }
                                }
                            }

                            // From here on, consent replies also show the result dialog.
                            initialCheck = false;
                        }
                    }
                } catch (Exception e1) {
                    // Parsing or view errors are printed, and the switches keep whatever state
                    // they reached.
                    e1.printStackTrace();
                }
            }
        });
    }

    private void initViews() {
        findViewById(IdRes.v_home).setOnClickListener(this);
        findViewById(IdRes.v_back).setOnClickListener(this);
        findViewById(IdRes.v_myInfo).setOnClickListener(this);
        findViewById(IdRes.v_pushClause).setOnClickListener(this);
        findViewById(IdRes.v_quickOrder).setOnClickListener(this);
        findViewById(IdRes.btn_login).setOnClickListener(this);
        findViewById(IdRes.btn_update).setOnClickListener(this);
        findViewById(IdRes.v_secession).setOnClickListener(this);

        autoLoginSwitch = findViewById(IdRes.sw_autoLogin);
        infoPushSwitch = findViewById(IdRes.sw_push_change);
        adPushSwitch = findViewById(IdRes.sw_push_adv_change);


        // updateLoginView must run first: it sets loggedIn, which setupAutoLoginIfLoggedIn checks.
        updateLoginView();
        setupAutoLoginIfLoggedIn();

        setVersionInfo();
    }

    /**
     * Shows the installed version name and, from AppUtils.isUpdateAvailable given the stored
     * newest version, decides whether the update button opens the store or only shows a toast.
     */
    private void setVersionInfo() {
        TextView textView = findViewById(IdRes.tv_app_version);
        String currentVersion = AppUtils.getVersionName(this);
        textView.setText(getString(StringRes.setting_now_version) + " V " + currentVersion);

        String newestVersion = AppPreferences.getInstance().getString(this, "newestVersion");
        Button updateBtn = findViewById(IdRes.btn_update);
        // False exactly when an update is available: onClick then opens the store.
        if (AppUtils.isUpdateAvailable(SettingActivity.this, newestVersion)) {
            isLatestVersion = false;
        } else {
            isLatestVersion = true;
        }
    }


    /**
     * Sends consent for one push type, "info" or "ad", as "Y" or "N" together with the stored
     * uuid, token, authKey and pcid. It then updates the switches, notiFlag and user feedback from
     * the reply.
     */
    private void updatePushAgreement3(final boolean agree, final String type) {

        String uuid = AppPreferences.getInstance().getString(this, "uuid");
        String tokenValue = AppPreferences.getInstance().getString(this, "tokenValue");
        String authKey = AppPreferences.getInstance().getString(this, "authKey");
        String pcid = AppPreferences.getInstance().getString(this, "pcid");
        final String gender = AppPreferences.getInstance().getString(this, "gender");

        String sendValue = agree ? "Y" : "N";
        // Read before the request; with no stored value it counts as false, which lets the
        // not-logged-in string below be passed.
        final boolean firstLogin = AppPreferences.getInstance().getBoolean(SettingActivity.this, "firstLogin", false);

        // Any main domain other than the production one switches this activity to the test string
        // resources from then on.
        if (!HttpManager.getInstance().getMainDomain().equalsIgnoreCase("https://web.shop.example")) {
            isRealServer = false;
        }

        HttpManager.getInstance().updatePushAgreement(SettingActivity.this, uuid, tokenValue, sendValue, authKey, pcid, type, new JsonResponse() {
            @Override
            public void onCompleted(HttpResult requestToJson) {
                try {
                    // No answer: the server kept the old consent, so the switch shows it again.
                    if (requestToJson == null) {
                        if (type.equals("info")) setInfoPushChecked(!agree);
                        else setAdPushChecked(!agree);
                        return;
                    }
                    // Stored only after the server answers, so notiFlag follows the last
                    // acknowledged consent.
                    AppPreferences.getInstance().putBoolean(SettingActivity.this, "notiFlag", agree);
                    LogUtils.logValue("=== push response", requestToJson.toString());
                    if (type.equals("info")) {
                        // An info change also sets ad consent to match and shows the result
                        // dialog, except before the first device-info load is applied.
                        if (!initialCheck) {
                            setAdPushChecked(agree);
                            DialogUtils.showPushResult(SettingActivity.this, agree, true);
                        }

                        // The ad switch follows info and is enabled only while info is on. The
                        // second setChecked finds the state already set, so the listener attached
                        // by setAdPushChecked does not fire.
                        if (!agree) {
                            setAdPushChecked(false);
                            adPushSwitch.setChecked(false);
                            adPushSwitch.setEnabled(false);
                        } else {
                            setAdPushChecked(true);
                            adPushSwitch.setChecked(true);
                            adPushSwitch.setEnabled(true);
                        }
                    } else if (type.equals("ad")) {
                        // An ad-only change shows the result dialog and leaves the info switch
                        // alone.
                        if (!initialCheck) {
                            DialogUtils.showPushResult(SettingActivity.this, agree, false);
                        }
                    }


                    // Each reply passes a general push string to ToastUtils, chosen by agree and
                    // by real or test server.
                    if (isRealServer) {
                        if (agree) {
                            ToastUtils.onPushAgreed(getString(StringRes.All_PUSH_AOS));
                        } else {
                            ToastUtils.onPushDisagreed(getString(StringRes.All_PUSH_AOS));
                        }
                    } else {
                        if (agree) {
                            ToastUtils.onPushAgreed(getString(StringRes.F_TEST_All_PUSH_AOS));
                        } else {
                            ToastUtils.onPushDisagreed(getString(StringRes.F_TEST_All_PUSH_AOS));
                        }
                    }


                    // Logged-in users also get a gender string for a stored "M" or "F" in either
                    // case; any other stored gender adds nothing.
                    if (loggedIn) {
                        if (isRealServer) {
                            if (agree) {
                                if (gender.equalsIgnoreCase("M")) {
                                    ToastUtils.onPushAgreed(getString(StringRes.Male_PUSH_AOS));
                                } else if (gender.equalsIgnoreCase("F")) {
                                    ToastUtils.onPushAgreed(getString(StringRes.Female_PUSH_AOS));
                                }
                            } else {
                                if (gender.equalsIgnoreCase("M")) {
                                    ToastUtils.onPushDisagreed(getString(StringRes.Male_PUSH_AOS));
                                } else if (gender.equalsIgnoreCase("F")) {
                                    ToastUtils.onPushDisagreed(getString(StringRes.Female_PUSH_AOS));
                                }
                            }
                        } else {
                            if (agree) {
                                if (gender.equalsIgnoreCase("M")) {
                                    ToastUtils.onPushAgreed(getString(StringRes.F_TEST_Male_PUSH_AOS));
                                } else if (gender.equalsIgnoreCase("F")) {
                                    ToastUtils.onPushAgreed(getString(StringRes.F_TEST_Female_PUSH_AOS));
                                }
                            } else {
                                if (gender.equalsIgnoreCase("M")) {
                                    ToastUtils.onPushDisagreed(getString(StringRes.F_TEST_Male_PUSH_AOS));
                                } else if (gender.equalsIgnoreCase("F")) {
                                    ToastUtils.onPushDisagreed(getString(StringRes.F_TEST_Female_PUSH_AOS));
                                }
                            }
                        }
                    } else {
                        // When not logged in, the extra string is passed only while firstLogin is
                        // false.
                        if (!firstLogin) {
                            if (isRealServer) {

                                if (agree) {
                                    ToastUtils.onPushAgreed(getString(StringRes.Unsign_PUSH_AOS));
                                } else {
                                    ToastUtils.onPushDisagreed(getString(StringRes.Unsign_PUSH_AOS));
                                }
                            } else {
                                if (agree) {
                                    ToastUtils.onPushAgreed(getString(StringRes.F_TEST_Unsign_PUSH_AOS));
                                } else {
                                    ToastUtils.onPushDisagreed(getString(StringRes.F_TEST_Unsign_PUSH_AOS));
                                }
                            }
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Closes without calling setResult, so the caller receives the default cancelled result.
     */
    public void back(View v) {
        finish();
    }

    /**
     * Sets the ad switch without sending anything by detaching the listener around setChecked. It
     * then attaches a new listener that sends later user toggles to the server, or shows the
     * system dialog when notifications are blocked.
     */
    public void setAdPushChecked(boolean adPushChecked) {

        adPushSwitch.setOnCheckedChangeListener(null);
        adPushSwitch.setChecked(adPushChecked);
        adPushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isSystemPushEnabled()) updatePushAgreement3(isChecked, "ad");
                else showSystemPushDialog();
            }
        });
    }

    /**
     * Opens this app's notification page in system settings. Android O and later read the package
     * from the standard extra; older versions use the package and uid extras.
     */
    public void openSystemNotificationSettings() {
        Intent localIntent = new Intent();
        localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            localIntent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
        } else {
            localIntent.putExtra("app_package", getPackageName());
            localIntent.putExtra("app_uid", getApplicationInfo().uid);
        }
        startActivityForResult(localIntent, requestCode);
    }

    /**
     * Reports the app-level system notification toggle through NotificationManagerCompat; server
     * consent plays no part.
     */
    public boolean isSystemPushEnabled() {
        LogUtils.logValue("=== system push : ", "" + NotificationManagerCompat.from(this).areNotificationsEnabled());
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    /**
     * Only a stored "N" means off; any other stored value shows the switch on. Each toggle writes
     * "Y" or "N" and calls this method again, which re-reads the value and attaches a fresh
     * listener.
     */
    public void setupAutoLogin() {
        String autoLoginFlag = AppPreferences.getInstance().getString(this, "autoLogin");
        boolean isAutoLogin = !autoLoginFlag.equals("N");
        autoLoginSwitch.setOnCheckedChangeListener(null);
        autoLoginSwitch.setChecked(isAutoLogin);
        autoLoginSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppPreferences.getInstance().putString(SettingActivity.this, "autoLogin", "Y");
                } else {
                    AppPreferences.getInstance().putString(SettingActivity.this, "autoLogin", "N");
                }
                setupAutoLogin();
            }
        });
    }

    public void updateLoginView() {
        loginIdText = findViewById(IdRes.tv_login_id);
        loginButton = findViewById(IdRes.btn_login);
        basicLine1 = findViewById(IdRes.v_basic_line1);
        basicLine2 = findViewById(IdRes.v_basic_line2);
        basicLine3 = findViewById(IdRes.v_basic_line3);
        basicSetLayout1 = findViewById(IdRes.rel_basic_set1);
        basicSetLayout2 = findViewById(IdRes.rel_basic_set2);
        basicSetLayout3 = findViewById(IdRes.rel_basic_set3);
        String authKey = AppPreferences.getInstance().getString(this, "authKey");
        // An empty stored authKey means logged out.
        if (authKey.isEmpty()) {
            loginIdText.setVisibility(View.INVISIBLE);
            loginIdText.setText("");
            loginButton.setText(getString(StringRes.setting_btn_login));
            loggedIn = false;

            basicSetLayout1.setVisibility(View.GONE);
            basicSetLayout2.setVisibility(View.GONE);
            basicSetLayout3.setVisibility(View.GONE);
            basicLine1.setVisibility(View.GONE);
            basicLine2.setVisibility(View.GONE);
            basicLine3.setVisibility(View.GONE);

        } else {
            loginIdText.setVisibility(View.VISIBLE);
            String id = AppPreferences.getInstance().getString(this, "userId");
            // With no stored user id, the id text stays as it was.
            if (!id.isEmpty()) {
                String formattedId = AppUtils.formatUserId(id);
                // mask every character after the first two
                String maskedId = "";
                for (int i = 0; i < formattedId.length(); i++) {
                    if (i > 1) {
                        maskedId += "*";
                    }
                }
                // With "abcdef", maskedId is "****", giving "ab****". With fewer than two characters,
                // substring throws, the exception is caught, and the text is left as it was.
                try {
                    maskedId = formattedId.substring(0, 2) + maskedId;
                    loginIdText.setText(maskedId);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            loginButton.setText(getString(StringRes.setting_btn_logout));
            loggedIn = true;

            // The first row stays hidden in both login states.
            basicSetLayout1.setVisibility(View.GONE);
            basicSetLayout2.setVisibility(View.VISIBLE);
            basicSetLayout3.setVisibility(View.VISIBLE);
            basicLine1.setVisibility(View.VISIBLE);
            basicLine2.setVisibility(View.VISIBLE);
            basicLine3.setVisibility(View.VISIBLE);
        }
        // The withdrawal row is shown only when logged in.
        if (loggedIn) {
            findViewById(IdRes.llMemberSecession).setVisibility(View.VISIBLE);
        } else {
            findViewById(IdRes.llMemberSecession).setVisibility(View.GONE);
        }
    }

    /**
     * Must run after updateLoginView, since only that method sets loggedIn. When logged out, the
     * auto-login switch keeps its layout default and gets no listener.
     */
    public void setupAutoLoginIfLoggedIn() {
        if (loggedIn) {
            setupAutoLogin();
        }
    }

    /**
     * Same pattern as setAdPushChecked for the info switch; user toggles go to
     * updatePushAgreement3 with type "info".
     */
    public void setInfoPushChecked(boolean infoPushChecked) {

        infoPushSwitch.setOnCheckedChangeListener(null);
        infoPushSwitch.setChecked(infoPushChecked);
        infoPushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isSystemPushEnabled()) updatePushAgreement3(isChecked, "info");
                else showSystemPushDialog();
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Most choices close the screen through returnWithFlag and leave the caller to act on the
        // flag; the back row finishes without a result.
        int id = v.getId();
        if (id == IdRes.v_back) {
            finish();
        } else if (id == IdRes.v_home) {
            returnWithFlag("home");
        } else if (id == IdRes.v_pushClause) {
            if (popupDialog == null || !popupDialog.isShowing()) {
                String url = HttpManager.getInstance().getMainDomain() + "/push/popApp";
                popupDialog = new PopupDialog(this, url);
                popupDialog.show();
            }
        } else if (id == IdRes.v_secession) {
            returnWithFlag("secession");
        } else if (id == IdRes.btn_login) {
            // The login button returns "logOut" when logged in and "login" otherwise.
            if (loggedIn) {
                returnWithFlag("logOut");
            } else {
                returnWithFlag("login");
            }
        } else if (id == IdRes.v_myInfo) {
            returnWithFlag("myInfo");
        } else if (id == IdRes.v_quickOrder) {
            returnWithFlag("quickOrder");
        } else if (id == IdRes.btn_update) {
            // isLatestVersion comes from setVersionInfo, so it reflects the stored newest version
            // as of onCreate.
            if (isLatestVersion) {
                Toast.makeText(getApplicationContext(), StringRes.text_version_lastest, Toast.LENGTH_SHORT).show();
            } else {
                // The store page opens from a Runnable posted to the current thread's Handler
                // rather than directly inside the click handler.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        String fullMarket = "market://details?id=" + "com.example.shopapp";
                        Uri uriMarket = Uri.parse(fullMarket);
                        Intent intentMarket = new Intent(Intent.ACTION_VIEW, uriMarket);
                        startActivity(intentMarket);
                    }
                });
            }
        }
    }

    /**
     * Hands the choice back to the starting activity as the "urlFlag" extra with RESULT_OK, then
     * closes.
     */
    public void returnWithFlag(String flag) {
        Intent intent = new Intent();
        intent.putExtra("urlFlag", flag);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Gives the window a white status bar with dark icons: the bar colour only takes effect with
     * system-bar drawing on and translucency off.
     */
    public void setStatusBarStyle() {
        Window window = getWindow();

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // clear FLAG_TRANSLUCENT_STATUS flag
        // and finally set the desired status bar color
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.parseColor("#ffffff"));
        // The light-status-bar flag draws the icons dark so they stay visible on white.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Turns both switches off and shows a non-cancelable dialog that can open system notification
     * settings; its cancel button keeps the switches off.
     */
    public void showSystemPushDialog() {
        if (infoPushSwitch != null)
            infoPushSwitch.setChecked(false);
        if (adPushSwitch != null)
            adPushSwitch.setChecked(false);

        // Built once and reused; the check below also keeps a dialog already on screen from being
        // shown again.
        if (systemPushDialog == null) {
            systemPushDialog = new AlertDialog.Builder(this)
                    .setTitle(StringRes.system_push_title)
                    .setCancelable(false)
                    .setMessage(StringRes.system_push_msg)
                    .setPositiveButton(StringRes.system_push_move, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openSystemNotificationSettings();
                        }
                    })
                    .setNegativeButton(StringRes.system_push_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (infoPushSwitch != null) infoPushSwitch.setChecked(false);
                            if (adPushSwitch != null) adPushSwitch.setChecked(false);
                        }
                    }).create();
        }

        if (systemPushDialog != null && !systemPushDialog.isShowing()) {
            systemPushDialog.show();
        }
    }

}
