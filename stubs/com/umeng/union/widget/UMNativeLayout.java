// Stand-in for the Umeng SDK (ad union part, UMNativeLayout): the plain container of a native ad.
package com.umeng.union.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class UMNativeLayout extends FrameLayout {
    public UMNativeLayout(Context ctx) { super(ctx); }
}
