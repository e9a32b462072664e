package com.brirador.paipan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-arms the alarms after boot or an app update (alarms do not survive a reboot). */
public class BootReceiver extends BroadcastReceiver {
    public void onReceive(Context ctx, Intent intent) {
        try {
            // String.valueOf turns a null action into "null", which matches none of the three
            // actions, so a null intent or action does nothing.
            String action = intent == null ? "" : String.valueOf(intent.getAction());
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                    || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                    || "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
                DailyNotifier.ensureChannel(ctx);
                DailyNotifier.ensureZwChannel(ctx);
                DailyStore.schedule(ctx);
                TodayWidgetProvider.updateAll(ctx); // refresh the home-screen widget
            }
        } catch (Throwable ignore) {}
    }
}
