/*
 * Fills a home-screen widget with today's cached reading. onUpdate, driven by the system, and
 * updateAll, which refreshes every placed instance on demand, both feed each widget id into
 * render. render reads DailyStore.todayItem, picks the texts and a colour for the tone, sets a tap
 * that opens MainActivity, and pushes the RemoteViews. Exceptions are swallowed, so a bad cache or
 * a missing manager leaves the widget as it was.
 */
package com.brirador.paipan;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import org.json.JSONObject;

/*
 * 中式桌面小组件“四柱今日”：
 * - 读 DailyStore 缓存的今日结果；
 * - 朱砂(有利)/赭色(平稳)/石绿(留意)三种色调；
 * - 点击整张卡片 -> 启动 MainActivity。
 */
public class TodayWidgetProvider extends AppWidgetProvider {

    private static final int C_GOOD = 0xFFB23A2E;  // 朱砂(有利)
    private static final int C_FLAT = 0xFF8A6A3F;  // 赭色(平稳)
    private static final int C_CARE = 0xFF4A7C59;  // 石绿(留意)

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // An exception while rendering one id skips the remaining ids.
        if (ids == null) return;
        try {
            for (int id : ids) render(ctx, mgr, id);
        } catch (Throwable ignored) {}
    }

    /** 立刻刷新所有本卡片实例 */
    public static void updateAll(Context ctx) {
        try {
            Context app = ctx.getApplicationContext();
            AppWidgetManager mgr = AppWidgetManager.getInstance(app);
            if (mgr == null) return;
            // The ComponentName limits the lookup to instances of this provider.
            int[] ids = mgr.getAppWidgetIds(new ComponentName(app, TodayWidgetProvider.class));
            if (ids == null) return;
            for (int id : ids) render(app, mgr, id);
        } catch (Throwable ignored) {}
    }

    /**
     * Any tone other than "good" or "care", including null, gets the ochre flat colour.
     */
    private static int colorOf(String tone) {
        if ("good".equals(tone)) return C_GOOD;
        if ("care".equals(tone)) return C_CARE;
        return C_FLAT;
    }

    private static void render(Context ctx, AppWidgetManager mgr, int widgetId) {
        try {
            ctx = ctx.getApplicationContext();
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_today);

            // A null item keeps the placeholders, so the head reads "今日 · —日", the yi and ji lines
            // read "宜 —" and "忌 —", and the sub line prompts the user to open the app.
            JSONObject t = DailyStore.todayItem(ctx);
            String gz = "—";
            String tone = "flat";
            String toneLabel = "";
            String yi = "";
            String ji = "";
            String subLine = "打开应用生成今日参考";
            if (t != null) {
                gz = t.optString("gz", "—");
                tone = t.optString("tone", "flat");
                toneLabel = t.optString("toneLabel", "");
                yi = t.optString("yi", "");
                ji = t.optString("ji", "");
                subLine = t.optString("sub", "");
                // A stale item keeps its gz, tone, yi and ji, and only the sub line becomes a
                // refresh prompt.
                if (!DailyStore.isFresh(t)) subLine = "内容待刷新 · 打开应用更新";
            }

            v.setTextViewText(R.id.widget_head, "今日 · " + gz + "日");
            v.setTextColor(R.id.widget_head, colorOf(tone));

            v.setTextViewText(R.id.widget_tone, toneLabel);
            v.setTextColor(R.id.widget_tone, colorOf(tone));

            v.setTextViewText(R.id.widget_yi, yi.length() > 0 ? "宜 " + yi : "宜 —");
            v.setTextViewText(R.id.widget_ji, ji.length() > 0 ? "忌 " + ji : "忌 —");
            v.setTextViewText(R.id.widget_sub, subLine);

            // 点击整卡 -> MainActivity
            Intent intent = new Intent(ctx, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_IMMUTABLE is added only from API 23; FLAG_UPDATE_CURRENT lets each render
            // update the existing PendingIntent for request code 0.
            int pendingFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, pendingFlags);
            // Binding to the root view makes the whole card tappable.
            if (pi != null) v.setOnClickPendingIntent(R.id.widget_root, pi);

            mgr.updateAppWidget(widgetId, v);
        } catch (Throwable ignored) {}
    }
}
