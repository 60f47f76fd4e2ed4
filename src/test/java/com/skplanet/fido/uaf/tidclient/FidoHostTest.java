/*
 * Before each test, sets up a Robolectric device with a software key store and a fingerprint
 * sensor that reports hardware and one enrolled print. The relying-party package and this app are
 * both installed with fixed signing bytes. Subclasses drive chains of activities with these
 * helpers. startForResult launches an activity under a chosen calling package. runStarted takes
 * the next activity that a running one started for a result, runs it, and delivers its result
 * back. await polls while idling the main looper, so answers posted from other threads get
 * processed.
 */
package com.skplanet.fido.uaf.tidclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.ASMActivity;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;

import stubs.SoftwareKeyStore;

/**
 * The device the FIDO tests run on: the software key store, an enrolled fingerprint sensor, this app
 * and a relying-party app (CALLER) installed with signing certificates, as the host would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FidoHostTest {
    protected static final String CALLER = "com.example.rp";
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the system fingerprint service; runStarted calls authenticationSucceeds on it to
     * simulate a touch.
     */
    protected ShadowFingerprintManager sensor;

    @Before
    public void setUpDevice() throws Exception {
        SoftwareKeyStore.install();
        PackageInfo caller = new PackageInfo();
        caller.packageName = CALLER;
        // These four bytes are the caller's certificate; ClientScreenTest hashes the same bytes
        // with SHA-1 to build the caller's facet id.
        caller.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        shadowOf(app.getPackageManager()).installPackage(caller);
        // Reinstalls this app's own package with fixed signature bytes, so its certificate is
        // defined as well.
        PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
        self.signatures = new Signature[] {new Signature(new byte[] {5, 6, 7, 8})};
        shadowOf(app.getPackageManager()).installPackage(self);
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        // One enrolled print, so a fingerprint check has something to match.
        sensor.setDefaultFingerprints(1);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the condition while HTTP answers reach the main thread. */
    protected static void await(BooleanSupplier condition) {
        // At most 250 rounds of 20 ms, about 5 seconds. The condition is checked before each
        // sleep, so a condition that already holds returns at once.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test.
                throw new AssertionError(e);
            }
            idle();
        }
        // Checked once more, so running out of rounds fails with this message.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Starts the activity as caller would, for a result. */
    protected static <T extends Activity> T startForResult(Class<T> type, android.content.Intent intent, String caller) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // The calling package is set before setup runs creation, so the activity already sees its
        // caller in onCreate.
        shadowOf(controller.get()).setCallingPackage(caller);
        // setup runs the activity through its lifecycle up to resumed and visible.
        return controller.setup().get();
    }

    /**
     * Runs the activity that from started for a result (as this app), then hands its result back.
     * With touch, the user touches the fingerprint sensor first.
     */
    protected <T extends Activity> T runStarted(Activity from, Class<T> type, boolean touch) {
        await(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // Started with this app as the caller, because the intent came from an activity inside the
        // app.
        T activity = startForResult(type, started.intent, app.getPackageName());
        if (touch) {
            // The touch comes before idle, so its success callback is processed in that idle.
            sensor.authenticationSucceeds();
        }
        idle();
        // Passes the started activity's result code and data to from's onActivityResult, matched
        // by the original intent.
        shadowOf(from).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // A second idle lets from act on the result, for example by starting the next activity.
        idle();
        return activity;
    }

    protected ASMActivity runAsm(Activity client, boolean touch) {
        return runStarted(client, ASMActivity.class, touch);
    }
}
