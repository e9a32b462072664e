// Stand-in for the Umeng SDK (launch tracing part, LaunchManager): it records nothing and sends
// nothing anywhere. No registry serves the real SDK.
package com.efs.sdk.launch;

import android.content.Context;

public class LaunchManager {
    public static void onTraceApp(Context app, String point, boolean begin) {}

    public static void onTracePage(Context page, String point, boolean begin) {}
}
