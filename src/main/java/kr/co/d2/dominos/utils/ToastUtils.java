/*
 * Both public calls build "topic state" text from a string resource and show it as a short toast.
 */
package kr.co.d2.dominos.utils;

import android.content.Context;
import android.widget.Toast;

import kr.co.d2.dominos.StringRes;

/**
 * Tells the user that the push topic of an audience was turned on or off. Needs init with the
 * application context (AppInitializer does it); before that the calls show nothing.
 */
public final class ToastUtils {
    private static Context appContext;

    private ToastUtils() {
    }

    public static void init(Context context) {
        // Keeps the application context rather than the one passed in, so this static field never
        // holds an Activity.
        appContext = context.getApplicationContext();
    }

    public static void onPushAgreed(String topic) {
        show(topic, StringRes.push_receive_agree);
    }

    public static void onPushDisagreed(String topic) {
        show(topic, StringRes.push_receive_degree);
    }

    private static void show(String topic, int stateRes) {
        // Before init the field is null and the message is dropped without error.
        if (appContext != null) {
            Toast.makeText(appContext, topic + " " + appContext.getString(stateRes), Toast.LENGTH_SHORT).show();
        }
    }
}
