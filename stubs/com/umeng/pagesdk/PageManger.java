// Stand-in for the Umeng SDK (page tracing part, PageManger): it records nothing and sends
// nothing anywhere. No registry serves the real SDK.
package com.umeng.pagesdk;

import android.app.Activity;

public class PageManger {
    public static void onTracePageBegin(Activity page, String point, boolean begin) {}

    public static void onTracePageEnd(Activity page, String point, boolean end) {}
}
