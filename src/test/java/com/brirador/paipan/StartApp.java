package com.brirador.paipan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start command (README): launches the app as the launcher does and prints what a user sees. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        System.out.println("launcher intent : " + launch.getComponent().flattenToShortString());
        System.out.println("application     : " + ctx.getClass().getName());
        Activity act = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        try (InputStream in = ctx.getAssets().open("index.html")) {
            System.out.println("assets/index.html packaged: " + in.available() + " bytes");
        }
        FrameLayout root = (FrameLayout) ((FrameLayout) act.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("WebView loaded  : " + shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (d == null) { System.out.println("dialog          : none (consent already stored)"); return; }
        System.out.println("dialog title    : " + shadowOf(d).getTitle());
        System.out.println("dialog message  : " + shadowOf(d).getMessage());
        System.out.println("buttons         : [" + d.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                + "] [" + d.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
    }
}
