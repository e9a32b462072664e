// Stand-in for the Umeng SDK (common analytics part, UMConfigure): it takes the settings and sends
// nothing anywhere. No registry serves the real SDK.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void setLogEnabled(boolean enabled) {}

    public static void preInit(Context ctx, String appKey, String channel) {}

    public static void init(Context ctx, String appKey, String channel, int deviceType, String pushSecret) {}
}
