// Stand-in for the Umeng SDK (ad union part, UMNativeAD): a blank native feed ad, not a video,
// with no title, content or image; it has no events to report and sends nothing.
package com.umeng.union;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.union.api.UMUnionApi;

import java.util.List;

public class UMNativeAD {
    public boolean isValid() { return true; }

    public boolean isVideo() { return false; }

    public String getTitle() { return ""; }

    public String getContent() { return ""; }

    public String getImageUrl() { return ""; }

    public String getIconUrl() { return ""; }

    public void setAdEventListener(UMUnionApi.AdEventListener l) {}

    public void bindView(Context ctx, ViewGroup container, List<View> clickViews) {}
}
