/*
 * Hosts the app's bundled web front end in a full-screen WebView and gives it device features
 * through the JavaScript object registered as "AppBridge". Native results go back by posting
 * evaluateJavascript calls to window.__on… hooks on the UI thread, usually after the bridge call
 * has already returned. Startup sets up the WebView, the daily reminder schedule and a widget
 * refresh, then either shows the consent dialog or, when consent is already stored, layers a
 * splash overlay and home ads over the WebView inside one FrameLayout. Shake sensing, location
 * lookups and a pending shortcut entry live in activity fields that lifecycle callbacks start,
 * stop and clear.
 */
package com.brirador.paipan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.efs.sdk.launch.LaunchManager;
import com.umeng.pagesdk.PageManger;
import com.umeng.union.UMNativeAD;
import com.umeng.union.UMSplashAD;
import com.umeng.union.UMUnionSdk;
import com.umeng.union.api.UMAdConfig;
import com.umeng.union.api.UMUnionApi;
import com.umeng.union.widget.UMNativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * The single WebView. onDestroy destroys it and sets it to null, and replyJs and replyLocation
     * return early on null, so callbacks that arrive after teardown are dropped.
     */
    private WebView mWebView;
    // 启动意图带来的功能入口，供前端冷启动时取走一次
    private String mShortcutView = null;

    // ---- 摇一摇状态 ----
    private static final float SHAKE_THRESHOLD = 13f;   // 甩晃阈值（m/s²），越大越难触发
    /**
     * Measured against mLastShakeAt with wall-clock millis, so a burst of over-threshold readings
     * within 1.2 s yields a single __onShake call.
     */
    private static final long  SHAKE_COOLDOWN_MS = 1200;// 两次摇动回调的最小间隔
    /**
     * Cached lazily by hasAccelerometer or startShake, whichever runs first; both reuse it
     * afterwards.
     */
    private SensorManager mSensorMgr = null;
    private SensorEventListener mShakeListener = null;
    /**
     * Volatile because bridge methods such as shakeState read it on the WebView's bridge thread,
     * while start and stop can run on other threads.
     */
    private volatile boolean mShakeOn = false;
    /**
     * Records what the page asked for, separate from mShakeOn, which tells whether a listener is
     * actually registered; onResume restarts sensing only when this is true.
     */
    private boolean mShakeWanted = false;
    /**
     * Starts at 0, so the first qualifying shake always passes the cooldown check, because now
     * minus 0 is far above 1200.
     */
    private long mLastShakeAt = 0;

    /**
     * Posts to the WebView's message queue, so evaluateJavascript runs on the UI thread even when
     * the caller is a sensor, bridge or worker thread. A null script or a destroyed WebView makes
     * this a no-op, and script errors are swallowed.
     */
    private void replyJs(final String code) {
        if (mWebView == null || code == null) return;
        mWebView.post(new Runnable() {
            public void run() { try { mWebView.evaluateJavascript(code, null); } catch (Throwable ignore) {} }
        });
    }
    /**
     * The boolean concatenates as a bare literal, producing window.__onNotifyPerm(true) or
     * (false); the && guard skips the call if the page never defined the hook.
     */
    private void replyNotifyPerm(boolean granted) {
        replyJs("window.__onNotifyPerm && window.__onNotifyPerm(" + granted + ")");
    }
    /**
     * Any exception counts as no sensor, which shakeEnable reports to the page as "nosensor" and
     * shakeState as supported:false.
     */
    private boolean hasAccelerometer() {
        try {
            if (mSensorMgr == null) mSensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            return mSensorMgr != null && mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
        } catch (Throwable e) { return false; }
    }
    /**
     * Returns at once if a listener is already registered. mShakeOn takes the result of
     * registerListener, so a failed registration leaves it false and a later call tries again.
     */
    private void startShake() {
        if (mShakeOn) return;
        try {
            if (mSensorMgr == null) mSensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (mSensorMgr == null) return;
            final Sensor acc = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (acc == null) return;
            mShakeListener = new SensorEventListener() {
                // The gravity estimate belongs to this one listener instance. Each startShake
                // builds a new one, so the filter restarts from the first reading after every
                // resume.
                private float gx, gy, gz; private boolean inited = false;
                public void onSensorChanged(SensorEvent e) {
                    try {
                        float x = e.values[0], y = e.values[1], z = e.values[2];
                        // The first reading seeds the filter with the current orientation instead
                        // of zero; starting from zero would take several readings to converge.
                        if (!inited) { gx = x; gy = y; gz = z; inited = true; return; }
                        // 低通滤波得到重力分量，用与重力的偏差估算"用户施加的晃动"
                        final float a = 0.8f;
                        // The exponential filter tracks slow gravity, and the deviation below is
                        // the fast part. Only the deviation is tested, so the device's orientation
                        // does not matter.
                        gx = a * gx + 0.2f * x;
                        gy = a * gy + 0.2f * y;
                        gz = a * gz + 0.2f * z;
                        double dx = x - gx, dy = y - gy, dz = z - gz;
                        double mag = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        // Worked example on one axis with resting gravity 9.8: the deviation
                        // equals 0.8 × (z − 9.8), so 0.8 × (z − 9.8) ≥ 13 needs z ≥ 26.05 m/s². A
                        // jolt to 25 gives 12.16 and is ignored.
                        if (mag < SHAKE_THRESHOLD) return;
                        long now = System.currentTimeMillis();
                        // Cooldown: readings within 1200 ms of the last delivered shake are
                        // dropped, and they do not restart the window.
                        if (now - mLastShakeAt < SHAKE_COOLDOWN_MS) return;
                        mLastShakeAt = now;
                        replyJs("window.__onShake && window.__onShake()");
                    } catch (Throwable ignore) {}
                }
                public void onAccuracyChanged(Sensor s, int accuracy) {}
            };
            // SENSOR_DELAY_GAME samples fast enough to catch short jolts. The listener is never
            // given a Handler, so events arrive on the system's default delivery thread.
            mShakeOn = mSensorMgr.registerListener(mShakeListener, acc, SensorManager.SENSOR_DELAY_GAME);
        } catch (Throwable e) { mShakeOn = false; }
    }
    /**
     * Works when nothing is registered and only resets the fields. It leaves mShakeWanted alone,
     * so onPause can stop sensing and onResume can bring it back.
     */
    private void stopShake() {
        try {
            if (mSensorMgr != null && mShakeListener != null) mSensorMgr.unregisterListener(mShakeListener);
        } catch (Throwable ignore) {}
        mShakeListener = null; mShakeOn = false;
    }
    /**
     * Takes the entry once: the field is cleared before the script is sent, so onPageFinished,
     * onNewIntent and takeShortcutView cannot deliver the same entry twice.
     */
    private void deliverShortcut() {
        if (mShortcutView == null || mShortcutView.length() == 0) return;
        String v = mShortcutView; mShortcutView = null;
        replyJs("window.__openShortcut && window.__openShortcut(" + jsQuote(v) + ")");
    }

    // 已运行时收到新意图，投递到 JS，由前端切换面板
    @Override
    protected void onNewIntent(Intent intent) {
        // A running activity receives later launches here instead of in onCreate. The "view" extra
        // is sent straight to the page because the page has normally loaded by then.
        super.onNewIntent(intent);
        if (intent == null) return;
        try {
            String v = intent.getStringExtra("view");
            if (v != null && v.length() > 0) { mShortcutView = v; deliverShortcut(); }
        } catch (Throwable ignore) {}
    }

    /**
     * The deprecation suppression covers the system UI visibility flags used below.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The two trace calls open the launch timing before super.onCreate, and the matching end
        // call is the last statement of this method.
        LaunchManager.onTracePage(this, "page_onCreate", true);
        PageManger.onTracePageBegin(this, "onCreate", true);
        super.onCreate(savedInstanceState);
        // Installed before any other setup, so a crash later in onCreate is written to the crash
        // log. The application context keeps the static handler from holding this activity.
        setupCrashLog(getApplicationContext());
        // requestWindowFeature must come before setContentView, which runs much later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 全屏
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Immersive sticky: the navigation and status bars stay hidden, and a swipe brings them
        // back only for a moment without changing the layout, thanks to the LAYOUT_* flags.
        window.getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        mWebView = new WebView(this);
        // 从启动意图取出快捷入口，交给前端加载完成后再投递
        try {
            Intent boot = getIntent();
            // May be null when launched without the extra. deliverShortcut and takeShortcutView
            // both treat null and an empty string as "no entry".
            if (boot != null) mShortcutView = boot.getStringExtra("view");
        } catch (Throwable ignore) {}

        // WebView 配置：开启 JS、DOM Storage、数据库、缓存
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // File and content access let the asset page load its own files and resources; other URLs
        // never load in this WebView (see shouldOverrideUrlLoading).
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        // 指定 database path
        String dbPath = getApplicationContext().getCacheDir().getAbsolutePath();
        // Points the WebView's database storage at the app cache directory.
        settings.setDatabasePath(dbPath);

        // WebViewClient：包内页面在 WebView 内打开；外部链接交给系统浏览器，不带 AppBridge 与文件访问
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("file:///android_asset/")) view.loadUrl(url);
                else try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Throwable ignore) {}
                return true;
            }
            // Runs after every page load, including in-page navigations. After the first delivery
            // mShortcutView is null, so later calls do nothing.
            @Override
            public void onPageFinished(WebView view, String url) {
                // 前端就绪后投递快捷入口
                deliverShortcut();
            }
        });

        // 开启 WebView 内置定位；
        // 系统层面的运行时权限仍由 JS 通过 AppBridge.getLocation 申请
        settings.setGeolocationEnabled(true);
        // The web-level geolocation prompt is answered here. The OS runtime permission is handled
        // separately in getLocation.
        mWebView.setWebChromeClient(new WebChromeClient() {
            // 同意 WebView 内的地理位置请求
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants every origin. The retain flag is false, so the grant is not remembered
                // and this runs again on the next request.
                try { callback.invoke(origin, true, false); } catch (Throwable ignore) {}
            }
        });

        // JS Bridge：前端保存图片文件、读取地理定位
        mWebView.addJavascriptInterface(new AppBridge(this), "AppBridge");

        // 加载本地资源
        mWebView.loadUrl("file:///android_asset/index.html");

        // 确保每日排盘通知渠道存在，并按用户偏好排好下一次提醒
        try {
            // One try covers all four steps, so a failure in any of them skips the rest without
            // stopping startup. For example, a scheduling error skips the widget refresh.
            DailyNotifier.ensureChannel(this);
            DailyNotifier.ensureZwChannel(this);
            DailyStore.schedule(this);
            // 桌面小组件的初始刷新
            TodayWidgetProvider.updateAll(this);
        } catch (Throwable ignore) {}

        // 容器：可见区域底部被遮挡超过 15% 时（如软键盘弹出），把底部内边距收缩到可见区域之上
        final FrameLayout rootRef = new FrameLayout(this);
        rootRef.addView(mWebView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(rootRef);
        // Worked example: the root view is 2400 px tall and the keyboard leaves the visible frame
        // ending at 1500, so bottom is 900; 900 > 360 (15%), so the padding becomes 900. A 100 px
        // system bar gives 100 ≤ 360, so the padding stays 0.
        rootRef.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    Rect r = new Rect(); rootRef.getWindowVisibleDisplayFrame(r);
                    int total = rootRef.getRootView().getHeight(); if (total <= 0) return;
                    int bottom = total - r.bottom; if (bottom <= total * 0.15) bottom = 0;
                    // Padding is set only when it changes. The layout pass that setPadding
                    // triggers calls this listener again, finds an equal value and stops there.
                    if (rootRef.getPaddingBottom() != bottom) rootRef.setPadding(0, 0, 0, bottom);
                } catch (Throwable ignore) {}
            }
        });

        // 首页广告：未同意：弹窗；已同意：开屏 + 浮窗 + 信息流（后两者等 SDK 就绪）
        if (PaipanApp.privacyAgreed(this)) {
            PaipanApp.diagLog(this, "onCreate: already agreed, skip dialog");
            // The null check means a recreated activity, for example after rotation, does not show
            // the splash again or add a second feed layer.
            if (savedInstanceState == null) { showSplashAd(rootRef); startHomeAds(rootRef); }
        } else {
            // Agreeing here only stores consent and initializes the SDK. Splash and home ads start
            // only from a later onCreate that finds consent already stored.
            showPrivacyDialog();
        }
        PageManger.onTracePageEnd(this, "onCreate", true);
    }

    // ═══════════════ 隐私政策 ═══════════════
    private void showPrivacyDialog() {
        try {
            new AlertDialog.Builder(this)
                .setTitle("隐私政策")
                .setMessage("欢迎使用国学排盘。\n\n"
                  + "为改进产品与维持免费运营，我们会通过友盟+ SDK 收集设备信息（如设备型号、操作系统版本）与应用使用情况（启动次数、页面时长、崩溃信息），"
                  + "用于产品统计、稳定性分析与广告展示（含开屏、浮窗、信息流广告）。\n\n"
                  + "排盘、命理、中医等功能数据全部保存在本机，不会上传。"
                  + "你可以随时在系统设置中清除应用数据撤回同意。")
                .setCancelable(false)
                .setPositiveButton("同意并继续", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PaipanApp.diagLog(MainActivity.this, "user agreed privacy");
                        // Consent is written before the SDK starts, so the SDK initialization
                        // always comes after a stored agreement.
                        PaipanApp.setPrivacyAgreed(MainActivity.this);
                        PaipanApp.initUmengSdk();   // 首次同意 → 初始化 SDK
                    }
                })
                .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PaipanApp.diagLog(MainActivity.this, "user declined privacy, exiting");
                        Toast.makeText(MainActivity.this, "未同意隐私政策，应用即将退出", Toast.LENGTH_LONG).show();
                        // Closes every activity in this task, which leaves the app because consent
                        // is required.
                        finishAffinity();
                    }
                })
                .create().show();
            PaipanApp.diagLog(this, "privacy dialog shown, waiting for consent");
        } catch (Throwable e) {
            PaipanApp.diagLog(this, "privacy dialog FAIL: " + e);
        }
    }

    // ═══════════════ 开屏广告 ═══════════════
    private FrameLayout mSplashOverlay = null;
    private void showSplashAd(final FrameLayout root) {
        try {
            mSplashOverlay = new FrameLayout(this);
            // The overlay covers the WebView at full size, so the page is hidden until
            // dismissSplash removes it.
            mSplashOverlay.setBackgroundColor(0xFFF7F3EA);   // 米色底，广告未到位前的品牌占位

            // 中央"国学排盘"品牌字（广告未显示时兜底显示）
            TextView logo = new TextView(this);
            logo.setText("国学排盘");
            logo.setTextColor(0xFF211B15);
            logo.setTextSize(26);
            logo.setTypeface(Typeface.SERIF);
            logo.setGravity(Gravity.CENTER);
            mSplashOverlay.addView(logo, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            root.addView(mSplashOverlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mSplashOverlay.bringToFront();
            PaipanApp.diagLog(this, "splash overlay up, waiting union ready");
            // Starts the readiness poll at zero attempts; on any setup exception the overlay is
            // removed at once instead.
            waitUnionThenLoad(0);
        } catch (Throwable e) {
            PaipanApp.diagLog(this, "splash setup FAIL: " + e);
            dismissSplash();
        }
    }

    // 轮询等待广告 SDK 就绪，最多等 ~2s，超时放弃
    private void waitUnionThenLoad(final int tries) {
        if (isFinishing()) { dismissSplash(); return; }
        if (!PaipanApp.isUnionReady() && tries < 8) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() { waitUnionThenLoad(tries + 1); }
            }, 250);
            return;
        }
        if (!PaipanApp.isUnionReady()) {
            PaipanApp.diagLog(this, "splash: union not ready after 2s, skip");
            dismissSplash();
            return;
        }
        loadSplashNow();
    }

    /**
     * Every failure path calls dismissSplash, and so do ad dismissal and the watchdog. The overlay
     * goes away on whichever comes first, and later calls find nothing to remove.
     */
    private void loadSplashNow() {
        try {
            UMAdConfig cfg = new UMAdConfig.Builder().setSlotId("100015010").build();
            UMUnionSdk.loadSplashAd(cfg, new UMUnionApi.AdRenderListener<UMSplashAD>() {
                @Override
                public void onFailure(UMUnionApi.AdType type, String msg) {
                    PaipanApp.diagLog(MainActivity.this, "splash load FAIL: " + msg);
                    dismissSplash();
                }
                @Override
                public void onRenderFailure(UMUnionApi.AdType type, String msg) {
                    PaipanApp.diagLog(MainActivity.this, "splash render FAIL: " + msg);
                    dismissSplash();
                }
                @Override
                public void onRenderSuccess(UMUnionApi.AdType type, UMSplashAD ad) {
                    try {
                        if (ad == null || !ad.isValid()) {
                            PaipanApp.diagLog(MainActivity.this, "splash invalid, skip");
                            dismissSplash();
                            return;
                        }
                        ad.setAdEventListener(new UMUnionApi.SplashAdListener() {
                            @Override public void onExposed() { PaipanApp.diagLog(MainActivity.this, "splash exposed"); }
                            @Override public void onClicked(View v) {}
                            @Override public void onError(int code, String msg) {
                                PaipanApp.diagLog(MainActivity.this, "splash show FAIL " + code + ": " + msg);
                                dismissSplash();
                            }
                            @Override public void onDismissed() { dismissSplash(); }
                        });
                        // The ad is drawn inside the overlay, so removing the overlay also removes
                        // the ad.
                        ad.show(mSplashOverlay);
                        PaipanApp.diagLog(MainActivity.this, "splash shown");
                    } catch (Throwable e) {
                        PaipanApp.diagLog(MainActivity.this, "splash render FAIL: " + e);
                        dismissSplash();
                    }
                }
                @Override
                public void onSuccess(UMUnionApi.AdType type, UMSplashAD ad) {}
            }, 5000);

            // 兜底：6.5s 后开屏仍在则强制消失，免品牌 splash 永久卡住
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    if (mSplashOverlay != null) {
                        PaipanApp.diagLog(MainActivity.this, "splash watchdog fired, dismiss");
                        dismissSplash();
                    }
                }
            }, 6500);
        } catch (Throwable e) {
            PaipanApp.diagLog(this, "splash request FAIL: " + e);
            dismissSplash();
        }
    }

    /**
     * Reads and clears the field first, so calls from several callbacks remove the view at most
     * once. The parent check covers an overlay that was never attached.
     */
    private void dismissSplash() {
        try {
            FrameLayout s = mSplashOverlay; mSplashOverlay = null;
            if (s != null && s.getParent() instanceof ViewGroup) {
                ((ViewGroup) s.getParent()).removeView(s);
            }
        } catch (Throwable ignore) {}
    }

    // ═══════════════ 首页广告（浮窗 + 信息流） ═══════════════
    private FrameLayout mFeedLayer = null;     // 信息流原生卡容器（叠在 WebView 上，由 JS 测到的占位框定位）
    /**
     * Null until a feed ad renders. Before that, positionFeedCard treats any request as "hide".
     */
    private View mFeedCard = null;

    private void startHomeAds(final FrameLayout root) {
        try {
            mFeedLayer = new FrameLayout(this);
            mFeedLayer.setVisibility(View.GONE);   // 没信息流填充前不碰事件
            root.addView(mFeedLayer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Polling starts at zero attempts; a setup failure only logs, and no home ads are
            // shown.
            waitHomeAds(0);
        } catch (Throwable e) { PaipanApp.diagLog(this, "home ads setup FAIL: " + e); }
    }

    /**
     * Waits for both SDK readiness and the splash being gone, so home ads never load under the
     * splash. 32 attempts at 250 ms gives the roughly 8 s limit.
     */
    private void waitHomeAds(final int tries) {
        // A finishing activity, or a feed layer that failed to attach, ends the poll without
        // loading anything.
        if (isFinishing() || mFeedLayer == null) return;
        boolean ready = PaipanApp.isUnionReady() && mSplashOverlay == null;
        if (!ready && tries < 32) {           // 等 SDK 就绪且开屏已退出，最多 ~8s
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() { waitHomeAds(tries + 1); }
            }, 250);
            return;
        }
        if (!ready) { PaipanApp.diagLog(this, "home ads: not ready after 8s, skip"); return; }
        // Both requests go out once ready, each in its own try, so a floating-banner failure does
        // not block the feed.
        loadFloatingNow();
        loadFeedNow();
    }

    /**
     * The SDK is given only the activity, the slot config and a close listener. This code does not
     * attach the banner anywhere itself, and closing is only logged.
     */
    private void loadFloatingNow() {           // 浮窗广告
        try {
            UMAdConfig cfg = new UMAdConfig.Builder().setSlotId("100015012").build();
            UMUnionSdk.loadFloatingBannerAd(this, cfg, new UMUnionApi.AdCloseListener() {
                @Override
                public void onClosed(UMUnionApi.AdType type) {
                    PaipanApp.diagLog(MainActivity.this, "floating banner closed");
                }
            });
            PaipanApp.diagLog(this, "floating banner requested (slot=100015012)");
        } catch (Throwable e) { PaipanApp.diagLog(this, "floating banner FAIL: " + e); }
    }

    /**
     * A card is built only when the ad renders and is valid. Load and render failures are logged
     * and leave the feed layer hidden.
     */
    private void loadFeedNow() {               // 信息流：原生卡片
        try {
            UMAdConfig cfg = new UMAdConfig.Builder().setSlotId("100015011").build();
            UMUnionSdk.loadFeedAd(cfg, new UMUnionApi.AdRenderListener<UMNativeAD>() {
                @Override
                public void onFailure(UMUnionApi.AdType type, String msg) {
                    PaipanApp.diagLog(MainActivity.this, "feed load FAIL: " + msg);
                }
                @Override
                public void onRenderFailure(UMUnionApi.AdType type, String msg) {
                    PaipanApp.diagLog(MainActivity.this, "feed render FAIL: " + msg);
                }
                @Override
                public void onSuccess(UMUnionApi.AdType type, UMNativeAD ad) {}
                @Override
                public void onRenderSuccess(UMUnionApi.AdType type, UMNativeAD ad) {
                    try {
                        if (ad == null || !ad.isValid()) { PaipanApp.diagLog(MainActivity.this, "feed invalid, skip"); return; }
                        buildFeedCard(ad);
                    } catch (Throwable e) { PaipanApp.diagLog(MainActivity.this, "feed build FAIL: " + e); }
                }
            });
            PaipanApp.diagLog(this, "feed ad requested (slot=100015011)");
        } catch (Throwable e) { PaipanApp.diagLog(this, "feed request FAIL: " + e); }
    }

    // 用 UMNativeLayout 包卡片；bindView 把点击交给 SDK 处理
    private void buildFeedCard(UMNativeAD nad) {
        UMNativeLayout layout = new UMNativeLayout(this);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF);
        // dp converts with screen density, so these sizes look the same on every screen.
        bg.setCornerRadius(dp(12));
        layout.setBackground(bg);
        layout.setPadding(dp(10), dp(10), dp(10), dp(10));
        layout.setElevation(dp(2));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        layout.addView(col, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        final ImageView img = new ImageView(this);      // 信息流主图（加载成功后才显示）
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Kept GONE with a fixed 176 dp height until loadFeedImage gets a bitmap, so a card whose
        // image fails to load shows no blank gap.
        img.setVisibility(View.GONE);
        col.addView(img, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(176)));

        TextView title = new TextView(this);
        title.setText(nad.getTitle());
        title.setTextColor(0xFF211B15);
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, dp(8), 0, 0);
        col.addView(title, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView sub = new TextView(this);
        sub.setText(nad.getContent());
        sub.setTextColor(0xFF8A8177);
        sub.setTextSize(12);
        sub.setPadding(0, dp(4), 0, 0);
        col.addView(sub, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView ad = new TextView(this);
        ad.setText("广告");
        ad.setTextColor(0xFFB9B2A6);
        ad.setTextSize(9);
        ad.setPadding(0, dp(6), 0, 0);
        col.addView(ad, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Exposure is logged only. An error hides the whole feed layer but keeps the card
        // attached, so a later feedBoxRect with vis=true shows it again.
        nad.setAdEventListener(new UMUnionApi.AdEventListener() {
            @Override public void onExposed() { PaipanApp.diagLog(MainActivity.this, "feed exposed"); }
            @Override public void onClicked(View view) {}
            @Override public void onError(int code, String msg) {
                PaipanApp.diagLog(MainActivity.this, "feed ad error " + code + ": " + msg);
                hideFeedCard();
            }
        });

        ArrayList<View> clicks = new ArrayList<View>();
        // The whole card is the only registered click target, and the SDK handles taps on it.
        clicks.add(layout);            // 整卡可点（点击由 SDK 自行识别并处理）
        nad.bindView(this, layout, clicks);

        // No video view is created; video ads get the same static card, and only their image or
        // icon is shown.
        if (nad.isVideo()) {               // 视频广告也按图片卡片展示
            PaipanApp.diagLog(this, "feed is video, show as image card");
        }
        // Runs asynchronously, so the card is attached and announced before its image arrives.
        loadFeedImage(nad, img);
        mFeedCard = layout;
        // WRAP_CONTENT here is temporary; positionFeedCard replaces these params with the size and
        // offset the page measured.
        mFeedLayer.addView(layout, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.START));
        // 已就位：通知 JS
        replyJs("if(window.feedAdReady)window.feedAdReady();");
        PaipanApp.diagLog(this, "feed card ready, js notified");
    }

    // JS 测到占位框 → 把卡片定位/显隐叠到对应位置（CSS 像素，按屏幕密度换算）
    private void positionFeedCard(boolean vis, final float x, final float y, final float w, final float h) {
        final FrameLayout layer = mFeedLayer; if (layer == null) return;
        try {
            if (vis && mFeedCard != null) {
                float d = getResources().getDisplayMetrics().density;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    Math.round(w * d), Math.round(h * d), Gravity.TOP | Gravity.START);
                lp.leftMargin = Math.round(x * d); lp.topMargin = Math.round(y * d);
                mFeedCard.setLayoutParams(lp);
                mFeedLayer.setVisibility(View.VISIBLE);
            } else {
                mFeedLayer.setVisibility(View.GONE);
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Hides the layer only; the card and its ad binding stay in place.
     */
    private void hideFeedCard() {
        try { if (mFeedLayer != null) mFeedLayer.setVisibility(View.GONE); } catch (Throwable ignore) {}
    }

    /**
     * Uses the main image URL, or the icon URL when the main one is null or empty; with neither,
     * the image stays GONE. The download runs on a new thread with 5 s connect and 8 s read
     * timeouts, and the bitmap is applied through img.post on the UI thread. Every failure is
     * silent.
     */
    private void loadFeedImage(UMNativeAD nad, final ImageView img) {
        final String u = (nad.getImageUrl() != null && nad.getImageUrl().length() > 0)
            ? nad.getImageUrl() : nad.getIconUrl();
        if (u == null || u.length() == 0) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    URLConnection c = new URL(u).openConnection();
                    c.setConnectTimeout(5000); c.setReadTimeout(8000);
                    InputStream in = c.getInputStream();
                    final Bitmap bmp;
                    // The stream is closed in finally, even when decoding throws; a null bitmap
                    // from an undecodable body just leaves the image hidden.
                    try { bmp = BitmapFactory.decodeStream(in); } finally { in.close(); }
                    if (bmp != null) img.post(new Runnable() {
                        public void run() {
                            try { img.setVisibility(View.VISIBLE); img.setImageBitmap(bmp); }
                            catch (Throwable ignore) {}
                        }
                    });
                } catch (Throwable ignore) {}
            }
        }).start();
    }

    /**
     * Rounds to the nearest pixel; for example 12 dp at density 2.75 is 33 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    // ═══════════════ 崩溃日志写入应用外部文件目录 ═══════════════
    // 已装上的处理器：Activity 重建时不再层层包裹，处理器也只持有 Application
    private static Thread.UncaughtExceptionHandler sCrashLog;

    /**
     * Saves the current default handler and installs a wrapper that appends the stack trace to
     * crash.txt and then passes the crash on to the saved handler, so normal crash handling still
     * runs. If the current default is already this wrapper it returns. If something else replaced
     * it in the meantime, a new wrapper is built around that handler.
     */
    private static void setupCrashLog(final Context app) {
        try {
            final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (sCrashLog != null && defaultHandler == sCrashLog) return;
            Thread.setDefaultUncaughtExceptionHandler(sCrashLog = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    try {
                        // getExternalFilesDir can return null when external storage is
                        // unavailable; the entry is then skipped and delegation still happens.
                        File dir = app.getExternalFilesDir(null);
                        if (dir != null) {
                            File f = new File(dir, "crash.txt");
                            // Opened in append mode, so entries pile up as a timestamp line, the
                            // stack trace and a blank line. Writing errors are swallowed so they
                            // cannot hide the original crash.
                            FileWriter fw = new FileWriter(f, true);
                            try { fw.write(new Date().toString() + "\n" + Log.getStackTraceString(throwable) + "\n\n"); }
                            finally { fw.close(); }
                        }
                    } catch (Throwable ignore) {}
                    if (defaultHandler != null) {
                        defaultHandler.uncaughtException(thread, throwable);
                    }
                }
            });
        } catch (Throwable ignore) {}
    }

    // ═══════════════ 按键处理 ═══════════════
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's page history first; only with no history does the
        // default handling finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ═══════════════ 生命周期 ═══════════════
    @Override
    protected void onPause() {
        // Sensing stops on every pause, but mShakeWanted is kept so onResume can restart it.
        PageManger.onTracePageBegin(this, "onPause", true);
        stopShake();   // 后台/暂停时停掉传感器监听，省电
        super.onPause();
        PageManger.onTracePageEnd(this, "onPause", true);
    }
    @Override
    protected void onResume() {
        PageManger.onTracePageBegin(this, "onResume", true);
        super.onResume();
        // Restarts only what the page enabled through shakeEnable; the listener rebuilt here
        // starts a fresh gravity filter.
        if (mShakeWanted) startShake();   // 回前台且用户开启了摇一摇 → 继续监听
        LaunchManager.onTracePage(this, "page_onResume", false);
        PageManger.onTracePageEnd(this, "onResume", true);
    }
    @Override
    protected void onDestroy() {
        // The shake preference, sensor listener and location updates (including the pending 12 s
        // timeout) are all cleared before the WebView is destroyed, so none of them reply later.
        mShakeWanted = false; stopShake();
        stopLocateUpdates();
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // The trace calls in onRestart, onStart and onStop only record timing and have no effect
        // on the page.
        LaunchManager.onTracePage(this, "page_onReStart", true);
        super.onRestart();
    }

    @Override
    protected void onStart() {
        LaunchManager.onTracePage(this, "page_onStart", true);
        PageManger.onTracePageBegin(this, "onStart", true);
        super.onStart();
        PageManger.onTracePageEnd(this, "onStart", true);
    }

    @Override
    protected void onStop() {
        LaunchManager.onTracePage(this, "page_onStop", true);
        super.onStop();
    }

    // ═══════════════ 定位能力（JS Bridge 使用） ═══════════════
    private static final int REQ_LOCATION = 3001;
    private static final int REQ_NOTIFY = 3002;
    /**
     * Holds a single callback id. A newer getLocation that also needs permission replaces an older
     * unanswered id.
     */
    private String mPendingLocCb = null;
    private LocationManager mLocMgr = null;
    private LocationListener mLocListener = null;
    /**
     * Main-looper handler used only for the 12 s location timeout, so clearing all of its
     * callbacks affects nothing else.
     */
    private Handler mLocHandler = null;
    /**
     * Best cached fix found by the current lookup; the "last-stale" and "timeout-last" fallbacks
     * reuse it.
     */
    private Location mLocBest = null;

    /**
     * Any one granted permission counts, so coarse alone is enough. The pending id is read and
     * cleared first, and a null id ends the flow. Location and notification results return without
     * calling super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            if (requestCode == REQ_LOCATION) {
                String cb = mPendingLocCb; mPendingLocCb = null;
                boolean ok = false;
                if (grantResults != null) for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) { ok = true; break; }
                }
                if (cb == null) return;   // 没有待回调的定位请求
                if (ok) startLocate(cb);
                else replyLocation(cb, false, 0, 0, 0, "未授予定位权限");
                return;
            }
            if (requestCode == REQ_NOTIFY) {
                boolean ok = false;
                if (grantResults != null) for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) { ok = true; break; }
                }
                replyNotifyPerm(ok);
                return;
            }
        } catch (Throwable ignore) {}
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Tries the freshest cached fix first, then live updates with a 12 s timeout. Every path ends
     * in exactly one replyLocation unless a later request replaces this one.
     */
    private void startLocate(final String cb) {
        try {
            if (mLocMgr == null) mLocMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (mLocHandler == null) mLocHandler = new Handler(Looper.getMainLooper());
            if (mLocMgr == null) { replyLocation(cb, false, 0, 0, 0, "设备不支持定位"); return; }
            mLocBest = null;
            // 1) 先取最近一次缓存（5 分钟内的直接返回）
            long now = System.currentTimeMillis();
            List<String> ps = mLocMgr.getProviders(true);
            if (ps != null) for (String p : ps) {
                try {
                    Location last = mLocMgr.getLastKnownLocation(p); if (last == null) continue;
                    if (mLocBest == null) mLocBest = last;
                    else {
                        // A candidate replaces the current best if it is newer, or if their ages
                        // differ by less than 60 s and its accuracy radius is smaller. Example:
                        // best is 70 s old at 300 m, candidate 100 s old at 10 m: not newer, but
                        // the 30 s gap is under 60 s and 10 < 300, so the candidate wins. Provider
                        // order can therefore change the pick.
                        long t1 = now - last.getTime(), t0 = now - mLocBest.getTime();
                        if (t1 < t0 || (Math.abs(t1 - t0) < 60000 && last.getAccuracy() < mLocBest.getAccuracy()))
                            mLocBest = last;
                    }
                } catch (Throwable ignore) {}
            }
            // A cached fix under 5 minutes (300000 ms) old answers right away, with msg "last".
            if (mLocBest != null && now - mLocBest.getTime() < 5 * 60 * 1000) {
                replyLocation(cb, true, mLocBest.getLatitude(), mLocBest.getLongitude(), mLocBest.getAccuracy(), "last");
                return;
            }
            // 2) 缓存没有/过旧 → 主动请求一次定位（GPS / 网络）
            stopLocateUpdates();
            mLocListener = new LocationListener() {
                public void onLocationChanged(Location loc) { finishLocate(cb, loc); }
                public void onStatusChanged(String provider, int status, Bundle extras) {}
                public void onProviderEnabled(String provider) {}
                public void onProviderDisabled(String provider) {}
            };
            boolean asked = false;
            // Both providers feed the same listener with 0 ms and 0 m limits. The first fix from
            // either goes to finishLocate, which unregisters the listener.
            for (String p : new String[]{ LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                try {
                    if (mLocMgr.isProviderEnabled(p)) { mLocMgr.requestLocationUpdates(p, 0, 0, mLocListener, Looper.getMainLooper()); asked = true; }
                } catch (Throwable ignore) {}
            }
            // No provider could be started: an old cached fix is better than nothing, otherwise
            // the page is told location is off.
            if (!asked) {   // 定位功能疑似没开：有旧值就用，否则提示去开
                if (mLocBest != null) replyLocation(cb, true, mLocBest.getLatitude(), mLocBest.getLongitude(), mLocBest.getAccuracy(), "last-stale");
                else replyLocation(cb, false, 0, 0, 0, "定位服务未开启，请在系统设置中打开");
                return;
            }
            // If no fix arrives within 12 s, updates stop and the page gets the old cached fix
            // ("timeout-last") if there is one, or a failure.
            mLocHandler.postDelayed(new Runnable() {
                public void run() {
                    stopLocateUpdates();
                    if (mLocBest != null) replyLocation(cb, true, mLocBest.getLatitude(), mLocBest.getLongitude(), mLocBest.getAccuracy(), "timeout-last");
                    else replyLocation(cb, false, 0, 0, 0, "定位超时，请到空旷处重试");
                }
            }, 12000);
        } catch (Throwable e) {
            replyLocation(cb, false, 0, 0, 0, "定位失败：" + e.getMessage());
        }
    }

    /**
     * Stops updates first, which also cancels the timeout, so a late fix from the other provider
     * cannot produce a second reply.
     */
    private void finishLocate(String cb, Location loc) {
        stopLocateUpdates();
        if (loc == null) { replyLocation(cb, false, 0, 0, 0, "未取得坐标"); return; }
        replyLocation(cb, true, loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), "fix");
    }

    /**
     * Can be called repeatedly. Clearing the handler also drops the timeout of a lookup that was
     * already answered.
     */
    private void stopLocateUpdates() {
        try { if (mLocMgr != null && mLocListener != null) mLocMgr.removeUpdates(mLocListener); } catch (Throwable ignore) {}
        mLocListener = null;
        if (mLocHandler != null) mLocHandler.removeCallbacksAndMessages(null);   // 已有结果：撤掉 12s 超时回调，免得重复回调
    }

    // 结果以 JS 调用回调：window.__onLocation(cbId, ok, lat, lng, acc, msg)
    private void replyLocation(final String cb, final boolean ok, final double lat, final double lng, final double acc, final String msg) {
        if (mWebView == null) return;
        final String js = "window.__onLocation && window.__onLocation("
            + jsQuote(cb) + "," + ok + "," + lat + "," + lng + "," + acc + "," + jsQuote(msg) + ")";
        mWebView.post(new Runnable() {
            public void run() { try { mWebView.evaluateJavascript(js, null); } catch (Throwable ignore) {} }
        });
    }

    /**
     * Backslashes are escaped before quotes, so the backslash added for a quote is not doubled.
     * Example: a"b\c becomes "a\"b\\c". null becomes "".
     */
    private static String jsQuote(String s) {
        if (s == null) return "\"\"";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ═══════════════ JavaScript Bridge ═══════════════
    public class AppBridge {
        private final Activity act;
        AppBridge(Activity a) { act = a; }

        /**
         * Toasts must be shown on the UI thread, and bridge calls arrive on the bridge thread.
         */
        private void toast(final String msg) {
            act.runOnUiThread(new Runnable() { public void run() { try { Toast.makeText(act, msg, Toast.LENGTH_SHORT).show(); } catch (Throwable ignore) {} } });
        }

        /** 保存 PNG（base64，不含 data: 前缀） */
        @JavascriptInterface
        public String saveImage(String base64, String fileName) {
            try {
                byte[] data = Base64.decode(base64, Base64.DEFAULT);
                String loc = saveBytes(data, "image/png", Environment.DIRECTORY_PICTURES,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fileName, "png");
                toast("长图已保存：" + loc);
                return loc;
            } catch (Throwable e) {
                toast("保存失败：" + e.getMessage());
                return "";
            }
        }

        /** 保存文本文件（如 JSON 备份）到 Downloads */
        @JavascriptInterface
        public String saveText(String content, String fileName) {
            try {
                byte[] data = content.getBytes("UTF-8");
                String loc = saveBytes(data, "application/json", Environment.DIRECTORY_DOWNLOADS,
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, fileName, "json");
                toast("备份已保存：" + loc);
                return loc;
            } catch (Throwable e) {
                toast("保存失败：" + e.getMessage());
                return "";
            }
        }

        // ---- 信息流广告：JS 上报占位框的位置/显隐 ----
        @JavascriptInterface
        public void feedBoxRect(final boolean vis, final double x, final double y, final double w, final double h) {
            final float fx = (float) x, fy = (float) y, fw = (float) w, fh = (float) h;
            act.runOnUiThread(new Runnable() { public void run() { positionFeedCard(vis, fx, fy, fw, fh); } });
        }

        /** 获取定位（异步）：结果通过 window.__onLocation(cbId, ok, lat, lng, acc, msg) 回调 */
        @JavascriptInterface
        public void getLocation(final String cbId) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean fine = act.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    boolean coarse = act.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    if (!fine && !coarse) {
                        mPendingLocCb = cbId;
                        act.runOnUiThread(new Runnable() { public void run() { try {
                            act.requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, REQ_LOCATION);
                        } catch (Throwable e) { replyLocation(cbId, false, 0, 0, 0, "无法申请定位权限"); } } });
                        return;
                    }
                }
                startLocate(cbId);
            } catch (Throwable e) { replyLocation(cbId, false, 0, 0, 0, "定位失败：" + e.getMessage()); }
        }

        /** 当前是否已授予定位权限（不弹窗） */
        @JavascriptInterface
        public boolean hasLocationPermission() {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
                return act.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || act.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            } catch (Throwable e) { return false; }
        }

        /** 桥接点名：前端据此识别 App 壳 */
        @JavascriptInterface
        public String bridgeInfo() {
            String v = "";
            try { PackageInfo p = act.getPackageManager().getPackageInfo(act.getPackageName(), 0); if (p != null && p.versionName != null) v = p.versionName; } catch (Throwable ignore) {}
            return "{\"app\":true,\"version\":\"" + v + "\",\"platform\":\"android\",\"notify\":true,\"widget\":true,\"zwNotify\":true,\"shake\":true}";
        }

        // ---- 每日排盘推送 ----
        /** 当前通知状态：{enabled,hour,minute,permitted,hasPlan,nextText,api,widgets,zwOn,zwSel,zwNextText} */
        @JavascriptInterface
        public String notifyState() {
            try {
                JSONObject o = new JSONObject();
                o.put("enabled", DailyStore.isEnabled(act));
                o.put("hour", DailyStore.getHour(act));
                o.put("minute", DailyStore.getMinute(act));
                o.put("permitted", DailyNotifier.canNotify(act));
                o.put("hasPlan", DailyStore.getPayload(act).length() > 0);
                o.put("nextText", DailyStore.nextText(act));
                o.put("api", Build.VERSION.SDK_INT);
                o.put("widgets", widgetCount());   // 已添加到桌面的小组件数
                o.put("zwOn", DailyStore.zwOn(act));
                o.put("zwSel", DailyStore.zwSel(act));
                o.put("zwNextText", DailyStore.zwNextText(act));
                return o.toString();
            } catch (Throwable e) { return "{}"; }
        }

        /**
         * Counts placed instances of the widget provider; missing manager, null ids or errors all
         * count as 0.
         */
        private int widgetCount() {
            try {
                AppWidgetManager m = AppWidgetManager.getInstance(act);
                if (m == null) return 0;
                int[] ids = m.getAppWidgetIds(new ComponentName(act, TodayWidgetProvider.class));
                return ids == null ? 0 : ids.length;
            } catch (Throwable e) { return 0; }
        }

        /** 保存每日推送设置并（重新）排期 */
        @JavascriptInterface
        public String applyDailyNotify(final String payloadJson, final boolean enabled, final int hour, final int minute) {
            try {
                DailyStore.apply(act, payloadJson, enabled, hour, minute);
                DailyNotifier.ensureChannel(act);
                DailyNotifier.ensureZwChannel(act);
                DailyStore.schedule(act);
                if (!enabled) DailyNotifier.clear(act);         // 关闭时把已发通知也清掉
                TodayWidgetProvider.updateAll(act);             // 桌面小组件随设置刷新
                return "ok";
            } catch (Throwable e) { return "err"; }
        }

        /** 试发一条通知，让用户立刻确认效果（需已获权限） */
        @JavascriptInterface
        public String testDailyNotify() {
            try {
                if (!DailyNotifier.canNotify(act)) return "denied";
                DailyNotifier.ensureChannel(act);
                DailyNotifier.postNow(act);
                return "ok";
            } catch (Throwable e) { return "err"; }
        }

        /** 请求通知权限（Android 13+）：异步，结果回调 window.__onNotifyPerm；同步返回 granted/ask */
        @JavascriptInterface
        public String requestNotifyPermission() {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return "granted";
                if (act.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return "granted";
                act.runOnUiThread(new Runnable() { public void run() { try {
                    act.requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIFY);
                } catch (Throwable e) { replyNotifyPerm(false); } } });
                return "ask";
            } catch (Throwable e) { return "granted"; }
        }

        // ---- 桌面小组件 ----
        @JavascriptInterface
        public String refreshWidget() {
            try { TodayWidgetProvider.updateAll(act); return "ok"; } catch (Throwable e) { return "err"; }
        }

        /** 请求把小组件钉到桌面（Android 8+）：异步，结果回调 window.__onPinWidget(ok)；同步返回 ask/unsupported/err */
        @JavascriptInterface
        public String pinWidget() {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "unsupported";
                final AppWidgetManager mgr = AppWidgetManager.getInstance(act);
                if (mgr == null || !mgr.isRequestPinAppWidgetSupported()) return "unsupported";
                act.runOnUiThread(new Runnable() { public void run() {
                    boolean ok = false;
                    try {
                        ComponentName cn = new ComponentName(act, TodayWidgetProvider.class);
                        ok = mgr.requestPinAppWidget(cn, null, null);
                    } catch (Throwable ignore) {}
                    replyJs("window.__onPinWidget && window.__onPinWidget(" + ok + ")");
                } });
                return "ask";
            } catch (Throwable e) { return "err"; }
        }

        // ---- 摇一摇 ----
        /** 开/关摇一摇监听；开启前会判断设备是否有加速度计 */
        @JavascriptInterface
        public String shakeEnable(boolean on) {
            try {
                if (on) {
                    if (!hasAccelerometer()) return "nosensor";
                    mShakeWanted = true;  // 记住用户意图，回前台自动续上
                    startShake();
                } else {
                    mShakeWanted = false; stopShake();
                }
                return "ok";
            } catch (Throwable e) { return "err"; }
        }

        /** 当前状态：{app:true,supported:bool,on:bool} */
        @JavascriptInterface
        public String shakeState() {
            try {
                JSONObject o = new JSONObject();
                o.put("app", true);
                o.put("supported", hasAccelerometer());
                o.put("on", mShakeOn);
                return o.toString();
            } catch (Throwable e) { return "{\"app\":true,\"supported\":false,\"on\":false}"; }
        }

        /** 取走待打开的快捷入口（前端加载完成后调一次）：返回入口名或 ""；取走即清 */
        @JavascriptInterface
        public String takeShortcutView() {
            try { String v = mShortcutView; mShortcutView = null; return v == null ? "" : v; } catch (Throwable e) { return ""; }
        }

        // ---- 内部工具 ----
        private String saveBytes(byte[] data, String mime, String dir, Uri collection,
                                 String fileName, String ext) throws Exception {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir + "/WuXingPaipan");
                Uri uri = act.getContentResolver().insert(collection, values);
                // A null uri becomes an exception, so the calling bridge method shows its failure
                // toast and returns "".
                if (uri == null) throw new Exception("系统拒绝写入");
                OutputStream os = act.getContentResolver().openOutputStream(uri);
                try { os.write(data); } finally { os.close(); }
                return dir + "/WuXingPaipan/" + fileName;
            } else {
                // Android 9 及以下：写入应用专属目录（无需存储权限）
                File dirFile = new File(act.getExternalFilesDir(null), "WuXingPaipan");
                // Creates the folder on first use; writes to an existing file name replace its
                // contents.
                if (!dirFile.exists()) dirFile.mkdirs();
                File file = new File(dirFile, fileName);
                FileOutputStream fos = new FileOutputStream(file);
                try { fos.write(data); } finally { fos.close(); }
                return file.getAbsolutePath();
            }
        }
    }
}
