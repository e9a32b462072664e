// Stand-in for the Umeng SDK (ad union part, UMUnionApi): the ad types and listener interfaces
// that the app implements.
package com.umeng.union.api;

import android.view.View;

public interface UMUnionApi {
    enum AdType { SPLASH, FEED }

    interface AdRenderListener<T> {
        void onFailure(AdType type, String msg);
        void onRenderFailure(AdType type, String msg);
        void onRenderSuccess(AdType type, T ad);
        void onSuccess(AdType type, T ad);
    }

    interface AdEventListener {
        void onExposed();
        void onClicked(View view);
        void onError(int code, String msg);
    }

    interface SplashAdListener extends AdEventListener {
        void onDismissed();
    }

    interface AdCloseListener {
        void onClosed(AdType type);
    }
}
