/*
 * Launches the app through its launcher intent under Robolectric and prints, without asserting
 * anything, what a user would meet at start: the launcher component, the application class, the
 * size of the packaged index.html, the URL the activity's WebView loaded, and any dialog that is
 * showing.
 */
package com.brirador.paipan;

import static com.brirador.paipan.Harness.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start command (README): launches the app as the launcher does and prints what a user sees. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = launcher();
        System.out.println("launcher intent : " + launch.getComponent().flattenToShortString());
        System.out.println("application     : " + app().getClass().getName());
        Activity act = launch(launch).get();
        // AssetManager.open throws if index.html is not among the packaged assets, which ends the
        // run before the WebView line prints.
        try (InputStream in = app().getAssets().open("index.html")) {
            System.out.println("assets/index.html packaged: " + in.available() + " bytes");
        }
        System.out.println("WebView loaded  : " + shadowOf(web(act)).getLastLoadedUrl());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // With no dialog there is nothing more to report, and returning here also keeps the button
        // lookups below from touching a null dialog.
        if (d == null) { System.out.println("dialog          : none (consent already stored)"); return; }
        System.out.println("dialog title    : " + shadowOf(d).getTitle());
        System.out.println("dialog message  : " + shadowOf(d).getMessage());
        System.out.println("buttons         : [" + d.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                + "] [" + d.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
    }
}
