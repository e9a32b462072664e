/*
 * Fires the app's scheduled alarms and broadcasts through the shadow AlarmManager and checks what
 * gets posted and re-armed. The cases are the daily item on the daily channel, a shichen slot on
 * its own channel, nothing when the shichen feature is off, and re-arming after boot. Setup grants
 * notification permission and keeps handles to the shadow AlarmManager and the
 * NotificationManager. Alarms are found by their PendingIntent request code, and idle() runs the
 * receiver's work before notifications are inspected.
 */
package com.brirador.paipan;

import static com.brirador.paipan.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private ShadowAlarmManager am;
    private NotificationManager nm;

    @Before
    public void setUp() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        am = shadowOf(app().getSystemService(AlarmManager.class));
        nm = app().getSystemService(NotificationManager.class);
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent has this request code, or null when no
     * such alarm is armed.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmWithCode(int code) {
        for (ShadowAlarmManager.ScheduledAlarm al : am.getScheduledAlarms()) {
            if (shadowOf(al.operation).getRequestCode() == code) return al;
        }
        return null;
    }

    @Test
    public void dailyAlarmPostsTodaysItemThatOpensTheAppAndRearmsForTomorrow() throws Exception {
        Calendar now = Calendar.getInstance();
        int h = now.get(Calendar.HOUR_OF_DAY), m = now.get(Calendar.MINUTE);   // today's slot has just passed
        // Scheduling at the current hour and minute puts the first trigger tomorrow. Firing it
        // must post today's item, offset 0 among -1, 0 and 1.
        DailyStore.apply(app(), payload(null, -1, 0, 1), true, h, m);
        DailyStore.schedule(app());
        am.fireAlarm(alarmWithCode(12900));
        idle();

        Notification n = shadowOf(nm).getNotification(12901);
        assertEquals("今日 " + day(0), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(DailyNotifier.CHANNEL_ID, n.getChannelId());
        // Tapping the notification opens MainActivity through an activity PendingIntent.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        assertEquals(new ComponentName(app(), MainActivity.class), open.getComponent());

        // Handling the alarm arms the same code again, more than 23 hours ahead.
        ShadowAlarmManager.ScheduledAlarm next = alarmWithCode(12900);
        assertNotNull("re-armed", next);
        assertTrue(next.getTriggerAtMs() > System.currentTimeMillis() + 23 * 3600_000L);
    }

    @Test
    public void shichenAlarmPostsItsSlotOnItsOwnChannelAndNothingWhenOff() throws Exception {
        // Only setPayload is called, so daily push was never enabled. The second slot is armed
        // under 12911 at its next 11:00.
        JSONObject zw = new JSONObject().put("on", true).put("slots", new JSONArray().put(slot("子时", "23:00")).put(slot("午时", "11:00"))).put("sel", new JSONArray().put(0).put(6));
        DailyStore.setPayload(app(), payload(zw, 0));
        DailyStore.schedule(app());
        assertNull("daily push is off", alarmWithCode(12900));
        ShadowAlarmManager.ScheduledAlarm noon = alarmWithCode(12911);
        assertEquals(DailyStore.nextAt(11, 0), noon.getTriggerAtMs());
        am.fireAlarm(noon);
        idle();
        Notification n = shadowOf(nm).getNotification(12902);
        assertEquals("午时养生提醒", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("午时当令", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(DailyNotifier.ZW_CHANNEL_ID, n.getChannelId());
        // A shichen alarm posts only under its own id.
        assertNull("the daily item is not posted by a shichen alarm", shadowOf(nm).getNotification(12901));

        nm.cancelAll();
        // With on set to false, a broadcast carrying EXTRA_ZW posts nothing and cancels every
        // armed slot.
        DailyStore.setPayload(app(), payload(zw.put("on", false), 0));
        app().sendBroadcast(new Intent(app(), DailyAlarmReceiver.class).putExtra(DailyStore.EXTRA_ZW, 1));
        idle();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertTrue("off cancels every slot", am.getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootCompletedRearmsAndOtherActionsDoNothing() throws Exception {
        DailyStore.apply(app(), payload(null, 0), true, 6, 45);
        // BootReceiver ignores TIME_SET, so no alarm is armed even though apply stored an enabled
        // setting.
        app().sendBroadcast(new Intent("android.intent.action.TIME_SET").setClass(app(), BootReceiver.class));
        idle();
        assertTrue(am.getScheduledAlarms().isEmpty());
        // The implicit BOOT_COMPLETED broadcast reaches the manifest receiver. It arms the single
        // daily alarm at nextAt(6, 45) and creates the shichen channel.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = am.getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(DailyStore.nextAt(6, 45), alarms.get(0).getTriggerAtMs());
        assertNotNull(nm.getNotificationChannel(DailyNotifier.ZW_CHANNEL_ID));
    }
}
