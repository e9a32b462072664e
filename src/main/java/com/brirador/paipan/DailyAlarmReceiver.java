package com.brirador.paipan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/** Fires on the alarm: posts today's notification, then re-arms tomorrow. */
public class DailyAlarmReceiver extends BroadcastReceiver {
    public void onReceive(Context ctx, Intent intent) {
        try {
            // Route: a ziwu-shichen alarm posts that shichen's notification; otherwise the daily one.
            if (intent != null && intent.hasExtra(DailyStore.EXTRA_ZW)) {
                // The -1 default is out of range for zwSlotAt, so a missing index posts nothing.
                int si = intent.getIntExtra(DailyStore.EXTRA_ZW, -1);
                if (DailyStore.zwOn(ctx)) {
                    JSONObject it = DailyStore.zwSlotAt(ctx, si);
                    if (it != null) { DailyNotifier.ensureZwChannel(ctx); DailyNotifier.postZw(ctx, it); }
                }
            } else if (DailyStore.isEnabled(ctx)) {
                DailyNotifier.ensureChannel(ctx);
                DailyNotifier.post(ctx, DailyStore.todayItem(ctx));
                TodayWidgetProvider.updateAll(ctx); // refresh the widget along with the daily push
            }
        } catch (Throwable ignore) {}
        // This is in its own try so re-arming still runs if posting throws. Every alarm is a
        // one-shot, so skipping this would end both chains.
        try { DailyStore.schedule(ctx); } catch (Throwable ignore) {} // re-arm both chains
    }
}
