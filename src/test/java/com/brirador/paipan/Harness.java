package com.brirador.paipan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: starts the app as the launcher does and reaches what MainActivity put on screen. */
final class Harness {
    private Harness() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static Intent launcher() { return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()); }

    static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity launch() { return launch(launcher()).get(); }

    static FrameLayout root(Activity a) {
        return (FrameLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(Activity a) { return (WebView) root(a).getChildAt(0); }

    static MainActivity.AppBridge bridge(Activity a) {
        return (MainActivity.AppBridge) shadowOf(web(a)).getJavascriptInterface("AppBridge");
    }

    /** The last script the app evaluated in the page, after pending posts have run. */
    static String js(Activity a) { idle(); return shadowOf(web(a)).getLastEvaluatedJavascript(); }

    static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }

    /** yyyy-MM-dd for today plus the given number of days. */
    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /** A payload of daily items (one per day offset) and the given "zw" object (may be null). */
    static String payload(JSONObject zw, int... dayOffsets) throws Exception {
        JSONArray items = new JSONArray();
        for (int off : dayOffsets) {
            String d = day(off);
            items.put(new JSONObject().put("d", d).put("gz", "甲子").put("title", "今日 " + d).put("body", d + " 甲子日\n第二行").put("sub", d));
        }
        JSONObject p = new JSONObject().put("items", items);
        if (zw != null) p.put("zw", zw);
        return p.toString();
    }

    static JSONObject slot(String cn, String nt) throws Exception {
        return new JSONObject().put("cn", cn).put("nt", nt).put("title", cn + "养生提醒").put("body", cn + "当令");
    }
}
