/*
 * Exercises DailyStore's static helpers directly against the application context. The tests cover
 * picking the day's item from a stored payload, saving settings through apply, computing the next
 * trigger time and its countdown texts, and arming one alarm per valid shichen slot. Payloads are
 * built with Harness.payload and slot, so each item's d field is a yyyy-MM-dd date relative to
 * today, and assertions compare those dates. Armed alarms are read back from the shadow
 * AlarmManager by their PendingIntent request code.
 */
package com.brirador.paipan;

import static com.brirador.paipan.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DailyStoreTest {

    /**
     * Returns null for a null item, so a missing item compares as null in assertEquals.
     */
    private static String d(JSONObject item) { return item == null ? null : item.optString("d"); }

    @Test
    public void todayItemIsTodayElseTheNextUpcomingElseTheLast() throws Exception {
        DailyStore.setPayload(app(), payload(null, -1, 0, 1));
        assertEquals(day(0), d(DailyStore.todayItem(app())));
        // With offsets -2, 3 and 1, no item is today, and the first future item in list order
        // wins. The result is day 3 rather than the nearer day 1.
        DailyStore.setPayload(app(), payload(null, -2, 3, 1));
        assertEquals("first future item in list order", day(3), d(DailyStore.todayItem(app())));
        // When every item is past, the last one in list order (-2) is returned, not the most
        // recent (-1), and it is not fresh.
        DailyStore.setPayload(app(), payload(null, -3, -1, -2));
        assertEquals(day(-2), d(DailyStore.todayItem(app())));
        assertFalse(DailyStore.isFresh(DailyStore.todayItem(app())));
        // Empty, malformed, empty-items and itemless payloads all give null.
        for (String p : new String[]{"", "not json", "{\"items\":[]}", "{}"}) {
            DailyStore.setPayload(app(), p);
            assertNull(p, DailyStore.todayItem(app()));
        }
    }

    @Test
    public void applyKeepsTheStoredPayloadOnAnEmptyOneAndClampsTheTime() throws Exception {
        String p = payload(null, 0);
        // Hour 25 and minute -1 are out of range, and both fall back to the defaults, while the
        // payload is stored as given.
        DailyStore.apply(app(), p, true, 25, -1);
        assertEquals(p, DailyStore.getPayload(app()));
        assertEquals(DailyStore.DEF_HOUR, DailyStore.getHour(app()));
        assertEquals(DailyStore.DEF_MINUTE, DailyStore.getMinute(app()));
        // An empty payload leaves the stored one untouched, while the off flag and the valid 23:59
        // are saved.
        DailyStore.apply(app(), "", false, 23, 59);
        assertEquals(p, DailyStore.getPayload(app()));
        assertFalse(DailyStore.isEnabled(app()));
        assertEquals(23, DailyStore.getHour(app()));
        assertEquals(59, DailyStore.getMinute(app()));
    }

    private static Calendar in(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return c;
    }

    private static String hm(Calendar c) {
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test
    public void nextAtRollsAPassedTimeToTomorrowAndTheTextsCountDown() throws Exception {
        long now = System.currentTimeMillis();
        Calendar past = in(-1), soon = in(125), later = in(185);
        // A time one minute ago rolls over to tomorrow, so the trigger lies between 23 and 24
        // hours ahead.
        long t = DailyStore.nextAt(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));
        assertTrue(t > now + 23 * 3600_000L && t <= now + 24 * 3600_000L);
        // Seconds are dropped when only hour and minute are passed. For example, at 10:30:40 the
        // time 125 minutes ahead gives 12:35, which is 124 min 20 s away, so the trigger is over 2
        // hours but no more than 125 minutes ahead.
        t = DailyStore.nextAt(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        assertTrue(t > now + 2 * 3600_000L && t <= now + 125 * 60_000L);

        assertEquals("未开启", DailyStore.nextText(app()));
        DailyStore.apply(app(), "", true, soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        // Because of those dropped seconds, the countdown reads 2 hours and either 4 or 5 minutes.
        assertTrue(DailyStore.nextText(app()), DailyStore.nextText(app()).matches("2 小时 [45] 分钟后"));

        // No zw object is in the stored payload, so the shichen text is empty.
        assertEquals("off", "", DailyStore.zwNextText(app()));
        JSONObject zw = new JSONObject().put("on", true).put("slots", new JSONArray()
                .put(slot("戌时", hm(later))).put(slot("酉时", hm(soon))).put(slot("坏时", "9:5")));
        DailyStore.setPayload(app(), payload(zw, 0));
        // The earlier of the two valid slots is chosen even though it is listed second, and its
        // name and time lead the countdown.
        assertTrue(DailyStore.zwNextText(app()), DailyStore.zwNextText(app()).matches("酉时 " + hm(soon) + "（2 小时 [45] 分钟后）"));
    }

    /**
     * A TreeSet compares equal to Set.of because Set equality ignores the implementation.
     */
    private static Set<Integer> armedCodes() {
        Set<Integer> codes = new TreeSet<>();
        for (ShadowAlarmManager.ScheduledAlarm al : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            codes.add(shadowOf(al.operation).getRequestCode());
        }
        return codes;
    }

    @Test
    public void scheduleZwArmsGoodSlotsAndCancelsBadOnesAndThosePastTheList() throws Exception {
        JSONObject zw = new JSONObject().put("on", true).put("slots", new JSONArray()
                .put(slot("子时", "23:00")).put(slot("丑时", "25:00")).put(slot("寅时", "03:00")));
        DailyStore.setPayload(app(), payload(zw, 0));
        DailyStore.scheduleZw(app());
        // The 25:00 slot is not armed, and the armed codes follow slot positions 0 and 2.
        assertEquals(Set.of(12910, 12912), armedCodes());
        zw.put("slots", new JSONArray().put(slot("子时", "23:00")));
        DailyStore.setPayload(app(), payload(zw, 0));
        // Shrinking the list to one slot cancels the code that had been armed for the old third
        // slot.
        DailyStore.scheduleZw(app());
        assertEquals(Set.of(12910), armedCodes());
    }
}
