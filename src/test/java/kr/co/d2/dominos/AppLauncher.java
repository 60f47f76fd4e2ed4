/*
 * Boots the application with native graphics and points its HTTP and statistics endpoints at local
 * servers. It marks the device online and installs a software key store. It then builds the launch
 * activity and lets pending replies reach the main thread. Finally it prints the visible view tree
 * and renders the window to a PNG.
 */
package kr.co.d2.dominos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.skt.tid.common.StatDomain;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.d2.dominos.network.HttpManager;
import kr.co.d2.dominos.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.BackendServer;
import stubs.SoftwareKeyStore;
import stubs.StatServer;

/**
 * Not a test of the suite (surefire skips the name): starts the app under Robolectric with the
 * stand-in backend, launches the manifest's launcher activity (or -Dlaunch.activity=...), prints
 * its views and saves target/screen.png. Run: mvn -q test-compile exec:exec@run-app
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Running through JUnitCore lets the RobolectricTestRunner set up the Android environment that
     * launch needs. Failure traces go to stderr and success maps to exit code 0.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppLauncher.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // DominosApp.onCreate has run; the device is online and has a key store
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Default capabilities on the active network make connectivity checks report the device as
        // online.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        SoftwareKeyStore.install();
        BackendServer backend = new BackendServer();
        HttpManager.getInstance().setMainDomain(backend.url());
        StatServer stat = new StatServer();
        // Every StatDomain entry is redirected so statistics calls go to the local server.
        for (StatDomain domain : StatDomain.values()) {
            domain.setBaseUrl(stat.url());
        }
        // this device agreed to info pushes and refused ad pushes earlier
        backend.setConsent(AppPreferences.getInstance().getString(app, "uuid"), "Y", "N");

        // The manifest's launcher intent; launch.activity replaces only its component, keeping
        // action and categories.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String other = System.getProperty("launch.activity", "");
        if (!other.isEmpty()) {
            intent.setClassName(app, other);
        }
        // asSubclass makes a class that is not an Activity fail here with ClassCastException,
        // before buildActivity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // 25 rounds of 20 ms give background replies about half a second to be posted, and each
        // idle runs what they posted.
        for (int i = 0; i < 25; i++) { // answers of the stand-ins reach the main thread
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Launched: " + type.getName());
        View decor = activity.getWindow().getDecorView();
        print(decor, "");
        // setup has laid out the decor view, so its size gives the bitmap dimensions; NATIVE
        // graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The screenshot property overrides the output path; PNG is lossless, so the quality
        // argument has no effect.
        File png = new File(System.getProperty("screenshot", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        backend.stop();
        stat.stop();
    }

    /**
     * Walks the tree depth-first, indenting two spaces per level, and skips a view with its whole
     * subtree when it is not VISIBLE.
     */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (v.getId() != View.NO_ID) {
            // An id with no resource entry makes getResourceEntryName throw, so the raw number is
            // printed instead.
            try {
                id = " id=" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = " id=" + v.getId();
            }
        }
        String text = v instanceof TextView ? " text=\"" + ((TextView) v).getText() + "\"" : "";
        // Switches and checkboxes print [on] or [off], plus disabled when they cannot be toggled.
        String state = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [on]" : " [off]")
                + (v.isEnabled() ? "" : " disabled") : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text + state);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
