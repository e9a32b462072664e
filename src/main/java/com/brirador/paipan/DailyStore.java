/*
 * Keeps the on/off and time settings and a JSON payload string in one private SharedPreferences
 * file, and arms one-shot AlarmManager alarms that deliver to DailyAlarmReceiver. Every reader
 * parses the stored payload afresh on each call and falls back to null, an empty array, a default
 * or "" on any failure. schedule arms the daily alarm at the saved HH:MM and one alarm per "zw"
 * slot at that slot's "nt" time. Because each alarm fires once, the receivers call schedule again
 * to arm the next day. The daily and zw gates are read independently, so either can run while the
 * other is off.
 */
package com.brirador.paipan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the locally generated daily payload and the on/off + time settings.
 * No network at read time.
 *
 * Blob shape: {"items":[{"d":"YYYY-MM-DD","title":"..","body":".."}, ...],"zw":{"on":..,"slots":[..],"sel":[..]}}
 */
public class DailyStore {
    private static final String SP = "wuxing_daily_prefs";
    private static final String K_PAYLOAD = "payload";
    private static final String K_ENABLED = "enabled";
    private static final String K_HOUR = "hour";
    private static final String K_MINUTE = "minute";

    /**
     * Used when a stored hour or minute is missing or out of range, both on read and when written
     * through apply.
     */
    public static final int DEF_HOUR = 7;
    public static final int DEF_MINUTE = 30;

    /**
     * PendingIntent request codes: the daily alarm uses REQ_CODE, and the zw slots use REQ_ZW_BASE
     * plus 0 to 11 (12910 to 12921), which never collide with REQ_CODE, so every alarm stays
     * separate.
     */
    private static final int REQ_CODE = 12900;
    private static final int REQ_ZW_BASE = 12910;

    public static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    // ---- settings ----
    public static boolean isEnabled(Context ctx) {
        try { return sp(ctx).getBoolean(K_ENABLED, false); } catch (Throwable e) { return false; }
    }
    public static int getHour(Context ctx) {
        // Out-of-range values read back as the default; a stored 24 gives 7.
        try { int h = sp(ctx).getInt(K_HOUR, DEF_HOUR); return (h < 0 || h > 23) ? DEF_HOUR : h; } catch (Throwable e) { return DEF_HOUR; }
    }
    public static int getMinute(Context ctx) {
        try { int m = sp(ctx).getInt(K_MINUTE, DEF_MINUTE); return (m < 0 || m > 59) ? DEF_MINUTE : m; } catch (Throwable e) { return DEF_MINUTE; }
    }

    // ---- payload ----
    public static String getPayload(Context ctx) {
        try { return sp(ctx).getString(K_PAYLOAD, ""); } catch (Throwable e) { return ""; }
    }
    public static void setPayload(Context ctx, String json) {
        // A null json is stored as "", which payload() then treats as no payload.
        try { sp(ctx).edit().putString(K_PAYLOAD, json == null ? "" : json).apply(); } catch (Throwable e) {}
    }

    /** Save prefill fields in one commit (only non-empty payload overwrites). */
    public static void apply(Context ctx, String payload, boolean enabled, int hour, int minute) {
        try {
            SharedPreferences.Editor e = sp(ctx).edit();
            // A null or empty payload leaves the stored one in place, so a caller can change only
            // the schedule; the other three fields are always written, all in one asynchronous
            // batch.
            if (payload != null && payload.length() > 0) e.putString(K_PAYLOAD, payload);
            e.putBoolean(K_ENABLED, enabled);
            e.putInt(K_HOUR, (hour < 0 || hour > 23) ? DEF_HOUR : hour);
            e.putInt(K_MINUTE, (minute < 0 || minute > 59) ? DEF_MINUTE : minute);
            e.apply();
        } catch (Throwable ign) {}
    }

    /** Today as yyyy-MM-dd in the device's local clock. */
    public static String todayStr() {
        // Locale.US keeps the digits ASCII so the result compares with the items' "d" strings; the
        // date follows the default time zone.
        try { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()); } catch (Throwable e) { return ""; }
    }

    /** Whole payload JSON, or null. */
    public static JSONObject payload(Context ctx) {
        try {
            String s = getPayload(ctx);
            if (s == null || s.length() == 0) return null;
            return new JSONObject(s);
        } catch (Throwable e) { return null; }
    }

    /** Item for today. If today is not bundled, return the next upcoming one, else the last. */
    public static JSONObject todayItem(Context ctx) {
        try {
            JSONObject p = payload(ctx);
            if (p == null) return null;
            JSONArray items = p.optJSONArray("items");
            if (items == null || items.length() == 0) return null;
            String today = todayStr();
            JSONObject next = null;
            // If the items' d values are the 10th, 12th and 14th of one month and today is the
            // 11th, nothing matches and the 12th is returned; after the 14th, the last item is
            // returned. The fallback is the first later item in array order, so it is the nearest
            // only when items are sorted ascending.
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                String d = it.optString("d", "");
                if (today.equals(d)) return it;
                // ISO dates sort lexically; track nearest future day as fallback
                if (next == null && d.compareTo(today) > 0) next = it;
            }
            return next != null ? next : items.optJSONObject(items.length() - 1);
        } catch (Throwable e) { return null; }
    }

    /**
     * True only when the item's d equals today's local date, so a fallback item from todayItem
     * reports false.
     */
    public static boolean isFresh(JSONObject item) {
        if (item == null) return false;
        return todayStr().equals(item.optString("d", ""));
    }

    // ---- Ziwu 时辰养生 slots (from the "zw" object of the payload) ----
    public static final int MAX_ZW = 12;
    /**
     * Intent extra key holding the slot index; DailyAlarmReceiver treats its presence as a zw
     * alarm.
     */
    public static final String EXTRA_ZW = "zw";

    public static JSONObject zwConfig(Context ctx) {
        try { JSONObject p = payload(ctx); return p == null ? null : p.optJSONObject("zw"); } catch (Throwable e) { return null; }
    }
    public static boolean zwOn(Context ctx) {
        try { JSONObject c = zwConfig(ctx); return c != null && c.optBoolean("on", false); } catch (Throwable e) { return false; }
    }
    public static JSONArray zwSlots(Context ctx) {
        try { JSONObject c = zwConfig(ctx); JSONArray a = c == null ? null : c.optJSONArray("slots"); return a == null ? new JSONArray() : a; } catch (Throwable e) { return new JSONArray(); }
    }
    public static JSONArray zwSel(Context ctx) {
        try { JSONObject c = zwConfig(ctx); JSONArray a = c == null ? null : c.optJSONArray("sel"); return a == null ? new JSONArray() : a; } catch (Throwable e) { return new JSONArray(); }
    }
    /**
     * An out-of-range index gives null, so an alarm whose slot has since been removed posts
     * nothing.
     */
    public static JSONObject zwSlotAt(Context ctx, int si) {
        try { JSONArray s = zwSlots(ctx); return (si < 0 || si >= s.length()) ? null : s.optJSONObject(si); } catch (Throwable e) { return null; }
    }

    /**
     * Reads characters 0-1 as the hour and 3-4 as the minute without checking character 2: "07:05"
     * gives {7, 5}, while "7:05" is too short and gives null, as does an out-of-range hour or
     * minute.
     */
    private static int[] parseHm(String hm) {
        try {
            if (hm == null || hm.length() < 5) return null;
            int h = Integer.parseInt(hm.substring(0, 2)), m = Integer.parseInt(hm.substring(3, 5));
            if (h < 0 || h > 23 || m < 0 || m > 59) return null;
            return new int[]{h, m};
        } catch (Throwable e) { return null; }
    }

    /**
     * The daily intent carries no EXTRA_ZW, so the receiver takes the daily branch. The fixed
     * request code returns the same PendingIntent each time, so arming replaces the earlier alarm
     * and cancel matches it.
     */
    private static PendingIntent pi(Context ctx) {
        Intent it = new Intent(ctx.getApplicationContext(), DailyAlarmReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(ctx.getApplicationContext(), REQ_CODE, it, flags);
    }

    /** Next trigger epoch-ms = next occurrence of (hh:mm) in the local clock; tomorrow if already passed. */
    public static long nextAt(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The 5-second margin pushes near-now times to tomorrow: asking for 07:30 at 07:29:58
        // gives now + 5s = 07:30:03, which is at or past 07:30:00, so the next day. A re-arm from
        // the receiver right after firing therefore lands on the next day.
        if (cal.getTimeInMillis() <= System.currentTimeMillis() + 5_000) cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTimeInMillis();
    }

    /** Next daily trigger at the saved HH:MM. */
    public static long nextTrigger(Context ctx) { return nextAt(getHour(ctx), getMinute(ctx)); }

    /**
     * PendingIntent matching ignores extras, so each slot needs its own request code to get its
     * own alarm; the action keeps these intents distinct from the daily one.
     */
    private static PendingIntent zwPi(Context ctx, int si) {
        Intent it = new Intent(ctx.getApplicationContext(), DailyAlarmReceiver.class);
        it.setAction("com.brirador.paipan.action.ZW_ALARM");
        it.putExtra(EXTRA_ZW, si);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(ctx.getApplicationContext(), REQ_ZW_BASE + si, it, flags);
    }

    /**
     * Tries an exact alarm that also fires in idle first. If that throws, for example a
     * SecurityException where exact alarms are not allowed, it falls back to an inexact
     * idle-allowed alarm on API 23+ or setExact below. A plain set is the last resort.
     */
    private static void setExact(AlarmManager am, long at, PendingIntent pi) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); return; } catch (Throwable ignore) {}
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            else
                am.setExact(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (Throwable e) { try { am.set(AlarmManager.RTC_WAKEUP, at, pi); } catch (Throwable ig) {} }
    }

    /** Arm the next daily HH:MM one-shot if enabled, else cancel it. */
    public static void scheduleDaily(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            PendingIntent pi = pi(ctx);
            // When disabled, the matching PendingIntent is cancelled so an earlier armed alarm
            // does not fire.
            if (!isEnabled(ctx)) { am.cancel(pi); return; }
            setExact(am, nextTrigger(ctx), pi);
        } catch (Throwable ignore) {}
    }

    /** Arm every ziwu-shichen slot at its own HH:MM (or cancel all if off) —
     *  independent of the daily-fortune toggle. */
    public static void scheduleZw(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            JSONArray slots = zwSlots(ctx);
            // With zw on and 3 slots, slots 0 to 2 are armed and 3 to 11 are cancelled; with zw
            // off, n is 0 and all 12 are cancelled.
            int n = zwOn(ctx) ? Math.min(slots.length(), MAX_ZW) : 0; // off → cancel ALL 12 receivers
            for (int si = 0; si < MAX_ZW; si++) {
                PendingIntent pi = zwPi(ctx, si);
                if (si >= n) { am.cancel(pi); continue; }
                JSONObject it = slots.optJSONObject(si);
                int[] hm = parseHm(it == null ? "" : it.optString("nt", ""));
                // A slot with a missing or malformed "nt" is cancelled rather than armed.
                if (hm == null) { am.cancel(pi); continue; }
                setExact(am, nextAt(hm[0], hm[1]), pi);
            }
        } catch (Throwable ignore) {}
    }

    /** Full re-arm: daily one-shot + ziwu chains (each gate handled individually —
     *  the daily toggle never cancels the 时辰养生 pushes). */
    public static void schedule(Context ctx) {
        scheduleDaily(ctx);
        scheduleZw(ctx);
    }

    /**
     * Clears only the daily alarm; zw alarms remain until scheduleZw runs with zw off.
     */
    public static void cancel(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            am.cancel(pi(ctx));
        } catch (Throwable ignore) {}
    }

    /** Human string for the next trigger ("2 小时 35 分钟后"); "未开启" if disabled. */
    public static String nextText(Context ctx) {
        try {
            // 9,300,000 ms gives 155 minutes, so h = 2 and mm = 35, which yields "2 小时 35 分钟后".
            long diff = Math.max(0, nextTrigger(ctx) - System.currentTimeMillis());
            long mins = diff / 60000, h = mins / 60, mm = mins % 60;
            if (!isEnabled(ctx)) return "未开启";
            return (h > 0 ? h + " 小时 " : "") + mm + " 分钟后";
        } catch (Throwable e) { return ""; }
    }

    /** "<cn> <nt>（39 分钟后）"-style text for the nearest upcoming Ziwu push ("" when off). */
    public static String zwNextText(Context ctx) {
        try {
            if (!zwOn(ctx)) return "";
            JSONArray a = zwSlots(ctx);
            long best = 0; String bestLabel = "";
            long now = System.currentTimeMillis();
            // Keeps the slot whose next trigger is soonest; on a tie the earlier slot wins, and
            // its label joins "cn" and "nt".
            for (int i = 0; i < Math.min(a.length(), MAX_ZW); i++) {
                JSONObject it = a.optJSONObject(i); if (it == null) continue;
                int[] hm = parseHm(it.optString("nt", "")); if (hm == null) continue;
                long t = nextAt(hm[0], hm[1]);
                if (best == 0 || t < best) { best = t; bestLabel = it.optString("cn", "") + " " + it.optString("nt", ""); }
            }
            // best stays 0 only when no slot had a valid time.
            if (best == 0) return "";
            long mins = Math.max(0, (best - now) / 60000), h = mins / 60, mm = mins % 60;
            return bestLabel + "（" + (h > 0 ? h + " 小时 " : "") + mm + " 分钟后）";
        } catch (Throwable e) { return ""; }
    }

}
