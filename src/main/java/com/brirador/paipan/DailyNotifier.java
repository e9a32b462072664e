/*
 * Builds and posts two kinds of local notifications from JSON items carrying "title" and "body": a
 * daily one through post and a per-slot one through postZw, each on its own channel and under its
 * own fixed id. Both paths check permission with canNotify, create their channel if it is missing,
 * and attach a tap action from openApp that opens MainActivity. Items come from DailyStore
 * (todayItem, zwSlotAt). Callers may also create the channels first, but posting does not depend
 * on that order. Every method catches Throwable, so failures end silently instead of reaching the
 * caller.
 */
package com.brirador.paipan;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONObject;

/**
 * Posts the locally generated daily notification. No network: the text is read
 * here from the saved data blob.
 */
public class DailyNotifier {
    /**
     * On API 26+ this id ties each posted notification to its user-visible channel settings; a
     * different id would register a new channel rather than rename this one.
     */
    public static final String CHANNEL_ID = "daily_fortune";
    private static final String CHANNEL_NAME = "每日运势提醒";
    /**
     * A fixed id means each daily post replaces the previous one instead of stacking, and clear
     * cancels by this same id.
     */
    private static final int NOTIFY_ID = 12901;

    /** Separate channel for the per-shichen health reminders. */
    public static final String ZW_CHANNEL_ID = "ziwu_health";
    private static final String ZW_CHANNEL_NAME = "时辰养生提醒";
    /**
     * Kept apart from NOTIFY_ID so a zw reminder and the daily notification can be shown at once;
     * successive zw reminders replace each other.
     */
    private static final int ZW_NOTIFY_ID = 12902;

    public static void ensureChannel(Context ctx) {
        try {
            // Channels exist only from API 26; below that, notifications post without one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
            Context ac = ctx.getApplicationContext();
            NotificationManager nm = (NotificationManager) ac.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Returns early once the channel is registered, so the repeated calls from boot, alarm
            // and post paths create it only once.
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("每日推送当日干支、宜忌与吉时参考（离线生成，不联网）");
            ch.enableVibration(false);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        } catch (Throwable ignore) {}
    }

    public static void ensureZwChannel(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
            Context ac = ctx.getApplicationContext();
            NotificationManager nm = (NotificationManager) ac.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (nm.getNotificationChannel(ZW_CHANNEL_ID) != null) return;
            NotificationChannel ch = new NotificationChannel(ZW_CHANNEL_ID, ZW_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("按时辰推送当令经络、养生宜忌与开穴参考（离线生成，不联网）");
            ch.enableVibration(false);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        } catch (Throwable ignore) {}
    }

    /**
     * Returns true below API 33, which has no runtime notification permission. A failed check also
     * returns true, so the post is still attempted.
     */
    public static boolean canNotify(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
            return ctx.getApplicationContext().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) { return true; }
    }

    /**
     * NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP brings an
     * existing MainActivity forward instead of stacking a new one. Both notifications use request
     * code 0 with this same intent, so they share one PendingIntent. Returns null on failure, and
     * callers then post without a tap action.
     */
    private static PendingIntent openApp(Context ctx) {
        try {
            Intent it = new Intent(ctx.getApplicationContext(), MainActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // API 31+ rejects PendingIntents that carry no mutability flag, and FLAG_IMMUTABLE
            // exists only from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
            return PendingIntent.getActivity(ctx.getApplicationContext(), 0, it, flags);
        } catch (Throwable e) { return null; }
    }

    /** Build + notify. No-op without notification permission or without an item. */
    public static void post(Context ctx, JSONObject item) {
        if (item == null) return;
        try {
            if (!canNotify(ctx)) return;
            ensureChannel(ctx);
            Context ac = ctx.getApplicationContext();
            NotificationManager nm = (NotificationManager) ac.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            String title = item.optString("title", "今日运势");
            String body = item.optString("body", "");
            if (body.length() == 0) body = "打开应用查看今日参考";
            // The collapsed view shows only the text before the first newline, while BigTextStyle
            // shows the whole body when expanded; a body of "A\nB" collapses to "A".
            String oneLine = body.split("\n")[0];

            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b = new Notification.Builder(ctx, CHANNEL_ID);
            } else {
                // The builder without a channel id is used only below API 26.
                b = new Notification.Builder(ctx);
            }
            b.setSmallIcon(R.drawable.ic_stat_wuxing)
                    .setContentTitle(title)
                    .setContentText(oneLine)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setShowWhen(false);
            PendingIntent pi = openApp(ctx);
            if (pi != null) b.setContentIntent(pi);
            nm.notify(NOTIFY_ID, b.build());
        } catch (Throwable ignore) {}
    }

    /** Post current saved item, if any. */
    public static void postNow(Context ctx) {
        // Reposts whatever todayItem picks, which can be a future or the last bundled day when
        // today is absent; a null item makes post return at once.
        try { post(ctx, DailyStore.todayItem(ctx)); } catch (Throwable ignore) {}
    }

    /** Post one ziwu-shichen item (health) on its own channel. */
    public static void postZw(Context ctx, JSONObject item) {
        if (item == null) return;
        try {
            if (!canNotify(ctx)) return;
            ensureZwChannel(ctx);
            Context ac = ctx.getApplicationContext();
            NotificationManager nm = (NotificationManager) ac.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            String title = item.optString("title", "时辰养生提醒");
            String body = item.optString("body", "");
            // Same steps as post, with its own fallback title and body, channel and id.
            if (body.length() == 0) body = "打开应用查看该时辰养生参考";
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b = new Notification.Builder(ctx, ZW_CHANNEL_ID);
            } else {
                b = new Notification.Builder(ctx);
            }
            b.setSmallIcon(R.drawable.ic_stat_wuxing)
                    .setContentTitle(title)
                    .setContentText(body.split("\n")[0])
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setShowWhen(false);
            PendingIntent pi = openApp(ctx);
            if (pi != null) b.setContentIntent(pi);
            nm.notify(ZW_NOTIFY_ID, b.build());
        } catch (Throwable ignore) {}
    }

    /**
     * Cancels only the daily notification; a zw reminder posted under ZW_NOTIFY_ID stays shown.
     */
    public static void clear(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIFY_ID);
        } catch (Throwable ignore) {}
    }
}
