/*
 * Sets up analytics, crash reporting and the ad-union SDK at process start, but only after a
 * stored privacy-consent flag is true. onCreate always pre-initializes. It runs the full
 * initUmengSdk only if the flag is already set; otherwise that init has to be triggered from
 * elsewhere later. initUmengSdk reads the static sApp that onCreate stores, so it does nothing if
 * called before onCreate. Each init step appends a timestamped line to a diagnostic log file.
 */
package com.brirador.paipan;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.efs.sdk.launch.LaunchManager;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.umcrash.UMCrash;
import com.umeng.union.UMUnionSdk;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PaipanApp extends Application {
    public static final String AD_SLOT_SPLASH = "100015010";
    public static final String AD_SLOT_FEED = "100015011";
    public static final String AD_SLOT_FLOATING = "100015012";

    private static final String UMENG_APPKEY = "YOUR_UMENG_APPKEY";
    private static final String UMENG_CHANNEL = "official";

    /**
     * Assigned in onCreate so static callers need no Context; stays null until then.
     */
    private static volatile Context sApp;
    /**
     * Volatile because the background union-init thread writes it while other threads read it
     * through isUnionReady; stays false if that init throws.
     */
    private static volatile boolean sUnionReady = false;
    /** 广告联盟 SDK 是否已初始化完成 */
    public static boolean isUnionReady() { return sUnionReady; }

    @Override
    public void onCreate() {
        // Begin/end launch-trace markers bracket the whole onCreate body; the matching end call is
        // the last statement.
        LaunchManager.onTraceApp(this, "app_onCreate", true);
        super.onCreate();
        sApp = this;

        // 关闭 SDK 日志输出
        UMConfigure.setLogEnabled(false);
        // preInit：在 Application.onCreate 中调用(隐私合规前)
        UMConfigure.preInit(this, UMENG_APPKEY, UMENG_CHANNEL);

        // On a first launch the flag is false, so full SDK init is deferred and only preInit has
        // run.
        if (privacyAgreed(this)) {
            diagLog(this, "onCreate: already agreed -> initUmengSdk()");
            initUmengSdk();
        } else {
            diagLog(this, "onCreate: not agreed yet, waiting for privacy dialog");
        }

        LaunchManager.onTraceApp(this, "app_onCreate", false);
    }

    public static void initUmengSdk() {
        final Context app = sApp;
        // Returns silently when called before onCreate has set sApp.
        if (app == null) return;
        try {
            // Turns on every listed crash/performance log category and sets pa_timeout_time to
            // 2000 ms, applied before UMConfigure.init runs.
            Bundle crashConfig = new Bundle();
            crashConfig.putBoolean("enableJavaLog", true);
            crashConfig.putBoolean("enableNativeLog", true);
            crashConfig.putBoolean("enableANRLog", true);
            crashConfig.putBoolean("enablePaLog", true);
            crashConfig.putBoolean("enableLaunchLog", true);
            crashConfig.putBoolean("enableMemLog", true);
            crashConfig.putBoolean("enableNetLog", true);
            crashConfig.putBoolean("enablePageLog", true);
            crashConfig.putBoolean("enablePowerLog", true);
            crashConfig.putBoolean("enableCodeLog", true);
            crashConfig.putBoolean("enableMemLeakLog", true);
            crashConfig.putLong("pa_timeout_time", 2000L);
            UMCrash.initConfig(crashConfig);

            UMConfigure.init(app, UMENG_APPKEY, UMENG_CHANNEL,
                    UMConfigure.DEVICE_TYPE_PHONE, null);
            diagLog(app, "umeng init OK (key=" + UMENG_APPKEY + ", channel=" + UMENG_CHANNEL + ")");
            // 异步子线程初始化广告联盟，避免阻断主线程
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        UMUnionSdk.init(app);
                        sUnionReady = true;
                        diagLog(app, "um union init OK");
                    } catch (Throwable t) {
                        diagLog(app, "um union init FAIL: " + t);
                    }
                }
            }).start();
        } catch (Throwable t) {
            // A failure here is only logged, and the union-init thread is never started.
            diagLog(app, "umeng init FAIL: " + t);
        }
    }

    private static final String SP_PRIVACY = "wuxing_privacy";
    private static final String KEY_AGREED = "agreed";

    public static boolean privacyAgreed(Context ctx) {
        try {
            // Any error reading preferences counts as not agreed, so init stays deferred.
            return ctx.getSharedPreferences(SP_PRIVACY, MODE_PRIVATE).getBoolean(KEY_AGREED, false);
        } catch (Throwable t) { return false; }
    }
    /**
     * Only ever writes true; apply() persists asynchronously and errors are swallowed.
     */
    public static void setPrivacyAgreed(Context ctx) {
        try { ctx.getSharedPreferences(SP_PRIVACY, MODE_PRIVATE)
                .edit().putBoolean(KEY_AGREED, true).apply(); } catch (Throwable t) {}
    }

    /** 诊断日志写入外部 files 目录，不可用时写入内部 files 目录 */
    public static void diagLog(Context ctx, String msg) {
        // The file is reopened in append mode on every call, so entries accumulate across
        // launches.
        try {
            File dir = ctx.getExternalFilesDir(null);
            // getExternalFilesDir returns null when external storage is unavailable.
            if (dir == null) dir = ctx.getFilesDir();
            FileWriter w = new FileWriter(new File(dir, "umeng-init.log"), true);
            String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            // The finally block closes the writer even if the write throws; the outer catch keeps
            // logging from ever failing the caller.
            try { w.write(ts + " " + msg + "\n"); } finally { w.close(); }
        } catch (Throwable ignored) {}
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Same begin/end trace pairing as in onCreate.
        LaunchManager.onTraceApp(this, "app_attachBaseContext", true);
        super.attachBaseContext(base);
        LaunchManager.onTraceApp(this, "app_attachBaseContext", false);
    }
}
