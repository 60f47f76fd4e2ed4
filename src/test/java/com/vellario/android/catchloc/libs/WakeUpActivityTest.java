/*
 * Checks how WakeUpActivity reacts to the TYPE extra of its start intent. With no TYPE or with
 * WAKEUP_OFF, it schedules one RTC_WAKEUP alarm that restarts itself and then finishes at once.
 * Any other TYPE keeps a text screen open for about three seconds and schedules nothing. wakeUp
 * builds the start intent, and onlyAlarm reads the single alarm back from the shadow AlarmManager.
 */
package com.vellario.android.catchloc.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WakeUpActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fails unless exactly one alarm is scheduled, so arming twice must replace the alarm rather
     * than add one; only then is that alarm returned.
     */
    private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        return alarms.getNextScheduledAlarm();
    }

    private static Intent wakeUp(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WakeUpActivity.class);
        return type == null ? intent : intent.putExtra("TYPE", type);
    }

    // No TYPE means WAKEUP_OFF: the alarm is armed for the default interval and the screen closes
    @Test
    public void withoutTypeArmsAlarmAndFinishes() {
        // Taken before create so the trigger time is bounded on both sides: a start at time t with
        // the 10000 ms default must fire between t+10000 and the time after create plus 10000.
        long before = System.currentTimeMillis();
        WakeUpActivity activity = Robolectric.buildActivity(WakeUpActivity.class, wakeUp(null)).create().get();
        assertTrue(activity.isFinishing());
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 10000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 10000);
        // The alarm's PendingIntent is unpacked to show that the activity re-arms itself with
        // WAKEUP_OFF, so each firing schedules the next.
        Intent next = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(WakeUpActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("WAKEUP_OFF", next.getStringExtra("TYPE"));
    }

    @Test
    public void wakeUpOffUsesStoredIntervalAndReplacesTheAlarm() {
        // A stored interval of 600000 ms replaces the default. The first create arms one alarm,
        // and since before is taken only after it, the surviving alarm must come from the second
        // create.
        app.getSharedPreferences("mypref", Context.MODE_PRIVATE).edit().putLong("SETTING_LOCATION_INTERVAL", 600000L).commit();
        Robolectric.buildActivity(WakeUpActivity.class, wakeUp("WAKEUP_OFF")).create();
        long before = System.currentTimeMillis();
        Robolectric.buildActivity(WakeUpActivity.class, wakeUp("WAKEUP_OFF")).create();
        assertTrue(onlyAlarm().getTriggerAtMs() >= before + 600000L);
    }

    @Test
    public void otherTypeShowsScreenForThreeSeconds() {
        WakeUpActivity activity = Robolectric.buildActivity(WakeUpActivity.class, wakeUp("WAKEUP_ON")).setup().get();
        assertFalse(activity.isFinishing());
        TextView screen = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Dominos", screen.getText().toString());
        assertEquals(0, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        // 2900 ms leaves the screen open; another 200 ms, 3100 in all, passes the three-second
        // delay and finishes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
    }
}
