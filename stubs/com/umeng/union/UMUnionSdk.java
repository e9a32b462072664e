// Stand-in for the Umeng SDK (ad union part, UMUnionSdk): no network. A load before init fails;
// after init, splash and feed loads answer on the main thread with a blank ad, and the floating
// banner shows nothing.
package com.umeng.union;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.union.api.UMAdConfig;
import com.umeng.union.api.UMUnionApi;

public class UMUnionSdk {
    private static volatile boolean sInited;

    public static void init(Context ctx) { sInited = true; }

    public static void loadSplashAd(UMAdConfig cfg, UMUnionApi.AdRenderListener<UMSplashAD> l, int timeoutMs) {
        answer(UMUnionApi.AdType.SPLASH, l, new UMSplashAD());
    }

    public static void loadFeedAd(UMAdConfig cfg, UMUnionApi.AdRenderListener<UMNativeAD> l) {
        answer(UMUnionApi.AdType.FEED, l, new UMNativeAD());
    }

    public static void loadFloatingBannerAd(Activity act, UMAdConfig cfg, UMUnionApi.AdCloseListener l) {}

    private static <T> void answer(final UMUnionApi.AdType type, final UMUnionApi.AdRenderListener<T> l, final T ad) {
        final boolean ready = sInited;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (ready) l.onRenderSuccess(type, ad);
                else l.onFailure(type, "UMUnionSdk not initialised");
            }
        });
    }
}
