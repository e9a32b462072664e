// Stand-in for the Umeng SDK (crash reporting part, UMCrash): it takes the configuration and
// sends nothing anywhere. No registry serves the real SDK.
package com.umeng.umcrash;

import android.os.Bundle;

public class UMCrash {
    public static void initConfig(Bundle config) {}
}
