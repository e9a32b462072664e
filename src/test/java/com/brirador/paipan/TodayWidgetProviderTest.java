/*
 * Drives the home-screen widget under Robolectric by creating widgets through the shadow
 * AppWidgetManager, storing a payload with DailyStore and calling the activity bridge's
 * refreshWidget. The test then reads back the rendered texts and colours. A second test checks
 * that a tap opens MainActivity, and that the bridge reports the widget count and answers pin
 * requests according to the shadow's pin support.
 */
package com.brirador.paipan;

import static com.brirador.paipan.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class TodayWidgetProviderTest {

    private static TextView text(View v, int id) { return (TextView) v.findViewById(id); }

    /**
     * Builds the payload {"items":[...]} with one item in which only the date and tone vary, so
     * the yi, ji and sub lines can be asserted as fixed strings.
     */
    private static String item(String d, String tone) throws Exception {
        JSONObject it = new JSONObject().put("d", d).put("gz", "丙寅").put("tone", tone).put("toneLabel", "有利")
                .put("yi", "出行").put("ji", "动土").put("sub", "农历正月");
        return new JSONObject().put("items", new JSONArray().put(it)).toString();
    }

    @Test
    public void rendersTodaysItemToneColoursStalePromptAndPlaceholders() throws Exception {
        ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(app()));
        int id = wm.createWidgets(TodayWidgetProvider.class, R.layout.widget_today, 1)[0];
        View v = wm.getViewFor(id);
        // Before any payload is stored, the widget shows placeholder texts and draws the head in
        // 0xFF8A6A3F.
        assertEquals("今日 · —日", text(v, R.id.widget_head).getText().toString());
        assertEquals("宜 —", text(v, R.id.widget_yi).getText().toString());
        assertEquals("忌 —", text(v, R.id.widget_ji).getText().toString());
        assertEquals("打开应用生成今日参考", text(v, R.id.widget_sub).getText().toString());
        assertEquals(0xFF8A6A3F, text(v, R.id.widget_head).getCurrentTextColor());

        MainActivity.AppBridge b = bridge(launch());
        DailyStore.setPayload(app(), item(day(0), "good"));
        assertEquals("ok", b.refreshWidget());
        // The view is read again from the shadow so that the assertions see what refreshWidget
        // rendered.
        v = wm.getViewFor(id);
        assertEquals("今日 · 丙寅日", text(v, R.id.widget_head).getText().toString());
        assertEquals("有利", text(v, R.id.widget_tone).getText().toString());
        // Tone "good" colours the tone label 0xFFB23A2E, while below, tone "care" colours the head
        // 0xFF4A7C59.
        assertEquals(0xFFB23A2E, text(v, R.id.widget_tone).getCurrentTextColor());
        assertEquals("宜 出行", text(v, R.id.widget_yi).getText().toString());
        assertEquals("忌 动土", text(v, R.id.widget_ji).getText().toString());
        assertEquals("农历正月", text(v, R.id.widget_sub).getText().toString());

        DailyStore.setPayload(app(), item(day(0), "care"));
        b.refreshWidget();
        assertEquals(0xFF4A7C59, text(wm.getViewFor(id), R.id.widget_head).getCurrentTextColor());

        // When the item is dated by day(-1) rather than day(0), the widget replaces the subtitle
        // with the refresh prompt.
        DailyStore.setPayload(app(), item(day(-1), "good"));
        b.refreshWidget();
        assertEquals("内容待刷新 · 打开应用更新", text(wm.getViewFor(id), R.id.widget_sub).getText().toString());
    }

    @Test
    public void tapOpensTheAppAndTheBridgeCountsAndPinsWidgets() throws Exception {
        ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(app()));
        int[] ids = wm.createWidgets(TodayWidgetProvider.class, R.layout.widget_today, 2);
        wm.getViewFor(ids[0]).findViewById(R.id.widget_root).performClick();
        idle();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(new ComponentName(app(), MainActivity.class), started.getComponent());

        MainActivity a = launch();
        // The count covers both widgets created at the start of this test.
        assertEquals(2, new JSONObject(bridge(a).notifyState()).getInt("widgets"));
        // pinWidget answers "unsupported" until the shadow reports pin support. After that it
        // answers "ask" and passes true to the page's __onPinWidget callback.
        assertEquals("unsupported", bridge(a).pinWidget());
        wm.setRequestPinAppWidgetSupported(true);
        assertEquals("ask", bridge(a).pinWidget());
        assertEquals("window.__onPinWidget && window.__onPinWidget(true)", js(a));
    }
}
