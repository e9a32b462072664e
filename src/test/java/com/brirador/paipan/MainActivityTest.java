/*
 * Launches MainActivity under Robolectric and checks the shell around the packaged page. It covers
 * the URL and bridge the WebView gets, the two notification channels, the privacy-consent dialog
 * and both of its outcomes, and the splash and feed-card overlay. It also covers launcher
 * shortcuts handed to the page, back-key handling, keyboard padding and crash logging. Views are
 * reached through Harness, which expects the content root to be a FrameLayout holding the WebView
 * first and the feed layer second. Several assertions read text files that the app writes under
 * getExternalFilesDir(null).
 */
package com.brirador.paipan;

import static com.brirador.paipan.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsThePackagedPageWithTheBridgeAndCreatesBothChannels() throws Exception {
        MainActivity a = launch();
        assertTrue(app() instanceof PaipanApp);
        // The page is loaded from the APK's assets through the android_asset file URL.
        assertEquals("file:///android_asset/index.html", shadowOf(web(a)).getLastLoadedUrl());
        assertNotNull(bridge(a));
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(DailyNotifier.CHANNEL_ID));
        assertNotNull(nm.getNotificationChannel(DailyNotifier.ZW_CHANNEL_ID));

        // The page calls every bridge method and defines every callback the app evaluates.
        String page;
        // The \A delimiter makes Scanner return the whole stream as a single token.
        try (InputStream in = app().getAssets().open("index.html")) { page = new Scanner(in, "UTF-8").useDelimiter("\\A").next(); }
        // Every public method carrying @JavascriptInterface must appear in the page as a call on
        // B, so a bridge method with no caller in the page fails here.
        for (Method m : MainActivity.AppBridge.class.getMethods()) {
            if (m.isAnnotationPresent(JavascriptInterface.class)) assertTrue(m.getName(), page.contains("B." + m.getName() + "("));
        }
        // Each callback that the app evaluates by name must be assigned on window in the page.
        for (String cb : new String[]{"__onLocation", "__onNotifyPerm", "__onPinWidget", "__onShake", "__openShortcut", "feedAdReady"}) {
            assertTrue(cb, page.contains("window." + cb + " = function"));
        }

        // A link out of the package opens in the browser, never in the WebView that holds the bridge.
        WebView w = web(a);
        WebViewClient client = shadowOf(w).getWebViewClient();
        // An external URL returns true, so the WebView does not navigate. The page URL stays as it
        // was, and an ACTION_VIEW intent is started instead.
        assertTrue(client.shouldOverrideUrlLoading(w, "https://example.com/ad"));
        assertEquals("file:///android_asset/index.html", shadowOf(w).getLastLoadedUrl());
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.com/ad", out.getDataString());
        // An asset URL is loaded into the WebView by the client itself, so the last loaded URL
        // becomes the fragment URL.
        client.shouldOverrideUrlLoading(w, "file:///android_asset/index.html#bz");
        assertEquals("file:///android_asset/index.html#bz", shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void agreeingStoresConsentStartsTheSdksAndIsNotAskedAgain() throws Exception {
        launch();
        // A fresh launch with no stored consent shows the privacy dialog.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("隐私政策", shadowOf(d).getTitle().toString());
        assertEquals("同意并继续", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work runs through the main looper, so idling lets consent be stored and the
        // SDK init log be written.
        idle();
        assertTrue(PaipanApp.privacyAgreed(app()));
        String log = read(new File(app().getExternalFilesDir(null), "umeng-init.log"));
        assertTrue(log, log.contains("user agreed privacy") && log.contains("umeng init OK"));

        // Consent is now stored, so a second launch creates no dialog and the latest dialog is
        // still the first one.
        launch();
        assertSame("no second consent dialog", d, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void decliningToastsAndFinishes() {
        MainActivity a = launch();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("不同意", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Declining shows a toast, finishes the activity and leaves consent unstored.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("未同意隐私政策，应用即将退出", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertFalse(PaipanApp.privacyAgreed(app()));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void splashGivesWayToTheFeedCardThatFollowsThePagePlaceholder() throws Exception {
        PaipanApp.setPrivacyAgreed(app());
        app().onCreate();   // a fresh start with consent stored initialises the SDKs
        // Polls up to 300 times at 10 ms intervals, about 3 s in all, for the SDK to report ready
        // before launching.
        for (int i = 0; i < 300 && !PaipanApp.isUnionReady(); i++) Thread.sleep(10);
        MainActivity a = launch();
        FrameLayout root = root(a);
        String log = read(new File(app().getExternalFilesDir(null), "umeng-init.log"));
        assertTrue(log, log.contains("splash overlay up") && log.contains("splash exposed"));
        assertEquals("WebView and feed layer only: the splash overlay is gone", 2, root.getChildCount());

        // After 300 ms the app tells the page that a feed card is ready. The layer stays hidden
        // until the page reports where its placeholder is.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("if(window.feedAdReady)window.feedAdReady();", js(a));
        FrameLayout layer = (FrameLayout) root.getChildAt(1);
        assertEquals(View.GONE, layer.getVisibility());

        // feedBoxRect takes show, x, y, width and height in page units. Under xxhdpi the density
        // is 3, so a 300×100 box at (10, 20) becomes a 900×300 card with left and top margins of
        // 30 and 60.
        bridge(a).feedBoxRect(true, 10, 20, 300, 100);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layer.getChildAt(0).getLayoutParams();
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertEquals(900, lp.width);
        assertEquals(300, lp.height);
        assertEquals(30, lp.leftMargin);
        assertEquals(60, lp.topMargin);
        // A hide call with the same rectangle makes the layer gone again.
        bridge(a).feedBoxRect(false, 10, 20, 300, 100);
        assertEquals(View.GONE, layer.getVisibility());
    }

    /** The launcher shortcuts of res/xml/shortcuts.xml, as intents. */
    private static List<Intent> shortcuts() throws Exception {
        List<Intent> out = new ArrayList<>();
        XmlResourceParser p = app().getResources().getXml(R.xml.shortcuts);
        String ns = "http://schemas.android.com/apk/res/android";
        Intent it = null;
        // Walks the XML start tags. Each intent element starts a new Intent from the android:
        // action, package and class, and each extra element is put on the most recent intent, so
        // the extras must follow their intent.
        for (int e = p.next(); e != XmlResourceParser.END_DOCUMENT; e = p.next()) {
            if (e != XmlResourceParser.START_TAG) continue;
            if ("intent".equals(p.getName())) {
                it = new Intent(p.getAttributeValue(ns, "action")).setClassName(
                        p.getAttributeValue(ns, "targetPackage"), p.getAttributeValue(ns, "targetClass"));
                out.add(it);
            } else if ("extra".equals(p.getName())) {
                it.putExtra(p.getAttributeValue(ns, "name"), p.getAttributeValue(ns, "value"));
            }
        }
        return out;
    }

    @Test
    public void shortcutViewReachesThePageOnceAndNewIntentsDeliverTheirs() throws Exception {
        List<Intent> sc = shortcuts();
        // Three shortcuts are declared, and the first one is used as the launch intent.
        assertEquals(3, sc.size());
        MainActivity a = launch(sc.get(0)).get();
        WebView w = web(a);
        // The pending view reaches the page on the first page finish only. The marker shows that
        // the second finish evaluates nothing, and takeShortcutView then returns empty because the
        // view was already consumed.
        shadowOf(w).getWebViewClient().onPageFinished(w, "file:///android_asset/index.html");
        assertEquals("window.__openShortcut && window.__openShortcut(\"bazi\")", js(a));
        w.evaluateJavascript("mark", null);
        shadowOf(w).getWebViewClient().onPageFinished(w, "file:///android_asset/index.html");
        assertEquals("delivered once", "mark", js(a));
        assertEquals("", bridge(a).takeShortcutView());

        ActivityController<MainActivity> c = launch(sc.get(1));
        // Without a page finish, the page can pull the pending view once through takeShortcutView,
        // and a second call gets empty.
        assertEquals("liuyao", bridge(c.get()).takeShortcutView());
        assertEquals("", bridge(c.get()).takeShortcutView());
        // A new intent arriving while the activity runs delivers its view straight to the page.
        c.newIntent(sc.get(2));
        assertEquals("window.__openShortcut && window.__openShortcut(\"sign\")", js(c.get()));
    }

    @Test
    public void backGoesBackInTheWebViewOnlyWhenItCan() {
        MainActivity a = launch();
        WebView w = web(a);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(w).setCanGoBack(true);
        // With history, the back key is consumed and goBack runs once. Without history, goBack is
        // not called again.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        shadowOf(w).setCanGoBack(false);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(w).getGoBackInvocations());
    }

    @Test
    public void keyboardCoveringMoreThan15PercentLiftsTheWebView() {
        FrameLayout root = root(launch());
        int h = root.getRootView().getHeight();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Shrinking the display by a tenth stays under the 15 percent threshold and adds no
        // padding. Halving it adds the covered height, h - h/2, as bottom padding, and restoring
        // it removes the padding again.
        display.setHeight(h - h / 10);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, root.getPaddingBottom());
        display.setHeight(h / 2);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(h - h / 2, root.getPaddingBottom());
        display.setHeight(h);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, root.getPaddingBottom());
    }

    @Test
    public void uncaughtCrashIsAppendedToCrashTxt() throws Exception {
        // The previous default handler is saved and restored in finally, so the handler installed
        // during launch does not carry over into later tests. A no-op handler is set first, so any
        // handler the app's one may call next does nothing.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {});
        try {
            launch();
            // Calls the handler that was installed by launch directly with a marked exception,
            // after which the crash file must hold its class and message.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom-42"));
            String crash = read(new File(app().getExternalFilesDir(null), "crash.txt"));
            assertTrue(crash, crash.contains("IllegalStateException: boom-42"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
