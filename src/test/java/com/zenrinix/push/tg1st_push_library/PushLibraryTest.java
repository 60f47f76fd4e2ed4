/*
 * Tests the push library's parts one at a time. MqttPushClient must turn messages on the client
 * id's MQTT topic into local RECEIVED broadcasts through a TLS broker. PushApiClient runs against
 * a local HTTP server that keeps users and message states. The remaining tests cover
 * PreferenceStore's per-day sequence list, AesCrypto decryption and BatteryOptimizationHelper's
 * settings request. Network replies arrive on other threads, so assertions wait in await while the
 * paused main looper is drained.
 */
package com.zenrinix.push.tg1st_push_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.zenrinix.push.tg1st_push_library.activemq.MqttPushClient;
import com.zenrinix.push.tg1st_push_library.api.PushApiClient;
import com.zenrinix.push.tg1st_push_library.util.AesCrypto;
import com.zenrinix.push.tg1st_push_library.util.BatteryOptimizationHelper;
import com.zenrinix.push.tg1st_push_library.util.PreferenceStore;

import io.moquette.broker.Server;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.PushApiServer;

@RunWith(RobolectricTestRunner.class)
public class PushLibraryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 250 times at 20 ms, about five seconds, idling the main looper each round so
     * posted work such as broadcast delivery runs. The final assert reports a timeout instead of
     * letting a later assertion fail vaguely.
     */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    // No broker at first (connect fails quietly), then messages on the client id's topic become broadcasts;
    // the broker is reached over TLS and the secret stays out of the log
    @Test
    public void messagesOnClientTopicAreBroadcastInOrder() throws Exception {
        // Binding port 0 lets the OS pick a free port; closing it frees the number for the broker,
        // while the client first dials it with nothing listening.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        List<Intent> received = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.zenrinix.push.RECEIVED"), Context.RECEIVER_NOT_EXPORTED);

        // Creating the client starts a connection attempt to the empty port. The half-second sleep
        // lets that attempt fail, which must not throw and must leave the client disconnected.
        MqttPushClient client = MqttPushClient.getInstance(app, "secret", "client-1", "60", "127.0.0.1:" + port, "user", "pw");
        Thread.sleep(500);
        assertFalse(client.isConnected());

        File jks = Files.createTempDirectory("broker").resolve("broker.jks").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "broker", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1",
                "-keystore", jks.getPath(), "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        // Plain MQTT is disabled and only the TLS listener takes the reserved port, so the later
        // connect can only succeed over TLS.
        config.setProperty("port", "disabled");
        config.setProperty("ssl_port", String.valueOf(port));
        config.setProperty("jks_path", jks.getPath());
        config.setProperty("key_store_password", "changeit");
        config.setProperty("key_manager_password", "changeit");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        Server broker = new Server();
        broker.startServer(config);
        MqttClient sender = new MqttClient("ssl://127.0.0.1:" + port, "sender", new MemoryPersistence());
        // The broker's key store also becomes the JVM-wide trust store, so both clients accept its
        // self-signed certificate. The finally block clears these properties so later tests don't
        // inherit them.
        System.setProperty("javax.net.ssl.trustStore", jks.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            client.connect(app);
            assertTrue(client.isConnected());
            sender.connect();
            sender.publish("client-1", "first".getBytes(StandardCharsets.UTF_8), 1, false);
            // Sent between the client's two messages on another topic. Exactly two broadcasts,
            // first then second, show that the client listens only to its own id and keeps the
            // publish order.
            sender.publish("other", "not mine".getBytes(StandardCharsets.UTF_8), 1, false);
            sender.publish("client-1", "second".getBytes(StandardCharsets.UTF_8), 1, false);
            await(() -> received.size() == 2);
            assertEquals("first", received.get(0).getStringExtra("message"));
            assertEquals("second", received.get(1).getStringExtra("message"));
            assertEquals("P", received.get(1).getStringExtra("sendTool"));
            // Every log line under the library's tag is scanned for the key string passed to
            // getInstance.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("zenrinix.push")) {
                assertFalse(item.msg, item.msg.contains("secret"));
            }
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            sender.disconnect();
            broker.stopServer();
        }
    }

    // The API calls reach the stand-in, which keeps users and message states
    @Test
    public void apiRegistersUserListsAndConfirmsMessages() throws Exception {
        PushApiServer server = new PushApiServer();
        try {
            PushApiClient api = new PushApiClient(app, server.url());
            assertTrue(api.addUser("uuid-1", "token-1", "010", "A").contains("\"result\":\"OK\""));
            assertEquals("token-1", server.user("uuid-1").get("tokenVal"));
            int one = server.send("010");
            int two = server.send("010");
            // Unreceived sequences come back comma-joined in one msgSeq value, such as "1,2" after
            // two sends. Confirming the first with status P leaves only the second.
            assertTrue(api.unReceiveMessages("uuid-1", "010").contains("\"msgSeq\":\"" + one + "," + two + "\""));
            assertTrue(api.updatePushStatus("uuid-1", "010", String.valueOf(one), "P").contains("OK"));
            assertTrue(api.unReceiveMessages("uuid-1", "010").contains("\"msgSeq\":\"" + two + "\""));

            // server errors come back as the server's body
            assertEquals("{\"result\":\"FAIL\"}", api.updatePushStatus("uuid-1", "010", "999", "P"));
            assertEquals("{\"result\":\"FAIL\"}", api.unReceiveMessages(null, "010"));
        } finally {
            server.stop();
        }
        // no server: no answer, not an error text in its place
        assertNull(new PushApiClient(app, server.url()).addUser("uuid-1", "token-1", "010", "A"));
    }

    // Received sequence numbers are kept per day
    @Test
    public void preferenceStoreKeepsTodaysSequenceNumbers() {
        PreferenceStore store = new PreferenceStore(app);
        // The expected prefix is today's date in yyyy-MM-dd form.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Puts to msgSeq append to one value headed by the date, so 7 then 8 give "<today>,7,8".
        store.putValue("msgSeq", "7");
        store.putValue("msgSeq", "8");
        assertEquals(today + ",7,8", store.getString("msgSeq"));
        // These two puts are not checked; the value is overwritten two lines below.
        store.putValue("msgSeq", "");
        store.putValue("msgSeq", "9");
        // An earlier-dated list is written straight into the shared preferences, and a new store
        // instance is built over it.
        app.getSharedPreferences("com.zenrinix", Context.MODE_PRIVATE).edit().putString("msgSeq", "2000-01-01,1").commit();
        store = new PreferenceStore(app);
        // The stale day is dropped rather than extended, so 10 starts a fresh list "<today>,10";
        // other keys such as userName are stored unprefixed.
        store.putValue("msgSeq", "10");
        assertEquals(today + ",10", store.getString("msgSeq"));
        store.putValue("userName", "kim");
        assertEquals("kim", store.getString("userName"));
    }

    @Test
    public void aesDecryptsWithTheSameKeyOnly() throws Exception {
        // The 32-character key gives a 32-byte AES key, and its first 16 bytes serve as the CBC
        // IV. Decrypt succeeding shows that it derives both from the key string the same way.
        String key = "0123456789abcdef0123456789abcdef";
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(key.substring(0, 16).getBytes(StandardCharsets.UTF_8)));
        String payload = Base64.getEncoder().encodeToString(cipher.doFinal("{\"msg\":\"hello\"}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("{\"msg\":\"hello\"}", AesCrypto.decrypt(payload, key));
        try {
            // A different key yields bytes whose PKCS5 padding fails to verify, which surfaces as
            // BadPaddingException.
            AesCrypto.decrypt(payload, "fedcba9876543210fedcba9876543210");
            fail("decrypted with a wrong key");
        } catch (BadPaddingException expected) {
            // the padding does not check out
        }
    }

    @Test
    public void batteryRequestOnlyWhenNotExempt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BatteryOptimizationHelper helper = new BatteryOptimizationHelper(activity);
        // With no exemption, the helper starts the system request screen addressed to this package
        // through a package: URI.
        helper.requestIgnoreBatteryOptimization();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());

        // Once PowerManager reports the package as exempt, a second call starts nothing.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        helper.requestIgnoreBatteryOptimization();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
