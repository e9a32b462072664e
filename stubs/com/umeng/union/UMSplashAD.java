// Stand-in for the Umeng SDK (ad union part, UMSplashAD): a blank splash ad with nothing to show,
// so show() reports it exposed and at once dismissed.
package com.umeng.union;

import android.view.ViewGroup;

import com.umeng.union.api.UMUnionApi;

public class UMSplashAD {
    private UMUnionApi.SplashAdListener listener;

    public boolean isValid() { return true; }

    public void setAdEventListener(UMUnionApi.SplashAdListener l) { listener = l; }

    public void show(ViewGroup container) {
        if (listener == null) return;
        listener.onExposed();
        listener.onDismissed();
    }
}
