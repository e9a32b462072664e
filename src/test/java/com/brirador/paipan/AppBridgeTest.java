/*
 * Drives MainActivity's AppBridge, the object the page reaches as AppBridge, through a Robolectric
 * launch. Each test checks what a call returns together with its side effects: MediaStore inserts,
 * permission requests, scripts evaluated back into the WebView, scheduled alarms, posted
 * notifications and sensor listeners. Every test launches a fresh activity and takes the bridge
 * from the WebView's registered JavaScript interfaces. It then alternates bridge calls with
 * stimuli injected through the shadows. Answers that travel through the main looper are read only
 * after idle() or js(), both of which run the pending posts first.
 */
package com.brirador.paipan;

import static com.brirador.paipan.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppBridgeTest {
    /**
     * Single-entry grant results, passed to onRequestPermissionsResult for a request that names
     * only one permission, such as the notification one.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    @Test
    public void saveImageAndSaveTextWriteTheBytesUnderWuXingPaipan() throws Exception {
        MainActivity a = launch();
        ShadowContentResolver cr = shadowOf(a.getContentResolver());   // inserts are numbered from 1
        ByteArrayOutputStream png = new ByteArrayOutputStream(), json = new ByteArrayOutputStream();
        // The streams are registered before saving because saveImage runs first and gets id 1, and
        // saveText runs second and gets id 2. Swapping the two calls would send each payload to
        // the other stream.
        cr.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), png);
        cr.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 2), json);

        // saveImage decodes its base64 argument and returns the relative folder plus the file
        // name. The bytes checked next are exactly what it wrote to the registered stream.
        assertEquals("Pictures/WuXingPaipan/p.png", bridge(a).saveImage("iVBORw0K", "p.png"));
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n'}, png.toByteArray());
        // The first insert statement is the image row, and its values must place the file under
        // the app's Pictures subfolder with the given display name.
        ContentValues v = cr.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/WuXingPaipan", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("p.png", v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The toast is shown through a post to the main looper, so the looper must run before the
        // latest toast text is read.
        idle();
        assertEquals("长图已保存：Pictures/WuXingPaipan/p.png", ShadowToast.getTextOfLatestToast());

        // Text goes to the Downloads collection and is written as UTF-8, so the Chinese key comes
        // back byte for byte.
        assertEquals("Download/WuXingPaipan/b.json", bridge(a).saveText("{\"八字\":1}", "b.json"));
        assertEquals("{\"八字\":1}", new String(json.toByteArray(), StandardCharsets.UTF_8));
        assertEquals("Download/WuXingPaipan", cr.getInsertStatements().get(1).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        idle();
        assertEquals("备份已保存：Download/WuXingPaipan/b.json", ShadowToast.getTextOfLatestToast());

        // Undecodable input yields an empty path instead of an exception. The failure is reported
        // by a toast whose text starts with the failure prefix.
        assertEquals("", bridge(a).saveImage("@@ not base64 @@", "bad.png"));
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("保存失败"));
    }

    @Test
    public void getLocationAsksThenAnswersDeniedFreshFixLiveFixOrProvidersOff() throws Exception {
        MainActivity a = launch();
        MainActivity.AppBridge b = bridge(a);
        // Nothing is granted at launch, so the first getLocation must open the permission dialog
        // instead of answering.
        assertFalse(b.hasLocationPermission());
        b.getLocation("c1");
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertTrue(Arrays.asList(req.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Both entries are denied, so the request id c1 is answered through __onLocation with
        // ok=false, zero coordinates and the refusal message.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("window.__onLocation && window.__onLocation(\"c1\",false,0.0,0.0,0.0,\"未授予定位权限\")", js(a));

        // Granted in the dialog, with a fix under 5 minutes old: that fix answers at once.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app().getSystemService(LocationManager.class);
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(39.9); last.setLongitude(116.4); last.setAccuracy(12f); last.setTime(System.currentTimeMillis() - 60_000);
        // setTime takes wall-clock milliseconds, so subtracting 60 000 makes the fix one minute
        // old when measured against System.currentTimeMillis.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        b.getLocation("c2");
        req = shadowOf(a).getLastRequestedPermission();
        // Only the first result entry is granted. Together with the fine-location grant, this is
        // enough for c2 to be answered from the last fix with the source tag last.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("window.__onLocation && window.__onLocation(\"c2\",true,39.9,116.4,12.0,\"last\")", js(a));
        assertTrue(b.hasLocationPermission());

        // A stale fix: the 12 s timeout answers with it; a live fix answers once, and no timeout after it.
        last.setTime(System.currentTimeMillis() - 10 * 60_000);
        // Ten minutes is past the five-minute window, so c3 gets no answer from the last fix until
        // the 12 s idle lets the timeout fire.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        b.getLocation("c3");
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        assertEquals("window.__onLocation && window.__onLocation(\"c3\",true,39.9,116.4,12.0,\"timeout-last\")", js(a));
        b.getLocation("c4");
        Location live = new Location(LocationManager.GPS_PROVIDER);
        live.setLatitude(31.2); live.setLongitude(121.5); live.setAccuracy(5f); live.setTime(System.currentTimeMillis());
        // A fresh fix delivered to the registered listener answers c4 at once with the source tag
        // fix.
        shadowOf(lm).simulateLocation(live);
        assertEquals("window.__onLocation && window.__onLocation(\"c4\",true,31.2,121.5,5.0,\"fix\")", js(a));
        // Evaluating a marker script makes any later evaluation visible. If the last script is
        // still mark after the 13 s idle, the c4 timeout never produced a second answer.
        web(a).evaluateJavascript("mark", null);
        ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS);
        assertEquals("answered once", "mark", js(a));

        // With the passive, GPS and network providers all disabled, c5 is refused at once, without
        // a listener or a timeout.
        shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        b.getLocation("c5");
        assertEquals("window.__onLocation && window.__onLocation(\"c5\",false,0.0,0.0,0.0,\"定位服务未开启，请在系统设置中打开\")", js(a));
    }

    @Test
    public void bridgeInfoGivesTheManifestVersionAndFeatures() throws Exception {
        // bridgeInfo returns a JSON string: its version must match the manifest version name, and
        // each of the five listed feature flags must be true.
        JSONObject o = new JSONObject(bridge(launch()).bridgeInfo());
        assertEquals("1.0", o.getString("version"));
        for (String f : new String[]{"app", "notify", "widget", "zwNotify", "shake"}) assertTrue(f, o.getBoolean(f));
    }

    @Test
    public void applyDailyNotifySavesArmsAndOffCancelsAndClears() throws Exception {
        MainActivity a = launch();
        MainActivity.AppBridge b = bridge(a);
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager am = shadowOf(app().getSystemService(AlarmManager.class));
        NotificationManager nm = app().getSystemService(NotificationManager.class);

        // applyDailyNotify takes the payload, the enabled flag, the hour and the minute. With the
        // permission granted it stores all four and arms exactly one alarm.
        assertEquals("ok", b.applyDailyNotify(payload(null, 0), true, 8, 15));
        JSONObject s = new JSONObject(b.notifyState());
        assertTrue(s.getBoolean("enabled"));
        assertEquals(8, s.getInt("hour"));
        assertEquals(15, s.getInt("minute"));
        assertTrue(s.getBoolean("hasPlan"));
        assertTrue(s.getBoolean("permitted"));
        // nextText is a countdown phrase, and its hours depend on when the test runs, so only the
        // minutes suffix at the end is checked.
        assertTrue(s.getString("nextText").endsWith("分钟后"));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = am.getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The trigger time must equal DailyStore.nextAt for the same hour and minute, so the
        // bridge and the store share one rule for rolling over to tomorrow.
        assertEquals(DailyStore.nextAt(8, 15), alarms.get(0).getTriggerAtMs());

        // testDailyNotify posts today's item at once. The payload body has a second line after a
        // newline, yet EXTRA_TEXT holds only the first line.
        assertEquals("ok", b.testDailyNotify());
        Notification n = shadowOf(nm).getNotification(12901);
        assertEquals("今日 " + day(0), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(day(0) + " 甲子日", n.extras.getString(Notification.EXTRA_TEXT));

        // Turning off with an empty payload cancels both the alarm and the posted notification but
        // keeps the stored payload. As a result hasPlan stays true while nextText shows the off
        // text.
        assertEquals("ok", b.applyDailyNotify("", false, 8, 15));
        assertTrue(am.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(nm).getNotification(12901));
        JSONObject off = new JSONObject(b.notifyState());
        assertEquals("未开启", off.getString("nextText"));
        assertTrue("payload kept", off.getBoolean("hasPlan"));

        // Once the notification permission is revoked, testDailyNotify reports denied instead of
        // posting.
        shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("denied", b.testDailyNotify());
    }

    @Test
    public void requestNotifyPermissionAsksAndReportsTheAnswer() {
        MainActivity a = launch();
        MainActivity.AppBridge b = bridge(a);
        // Without the permission the call returns ask and requests POST_NOTIFICATIONS as the first
        // permission.
        assertEquals("ask", b.requestNotifyPermission());
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, req.requestedPermissions[0]);
        // Each result delivered for the request reaches the page as __onNotifyPerm with the
        // outcome as a boolean. A second result for the same request code is forwarded as well.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, DENIED);
        assertEquals("window.__onNotifyPerm && window.__onNotifyPerm(false)", js(a));
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, GRANTED);
        assertEquals("window.__onNotifyPerm && window.__onNotifyPerm(true)", js(a));
        // When the permission is already granted, no dialog is involved and the call returns
        // granted.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", b.requestNotifyPermission());
    }

    @Test
    public void shakeListensWhileWantedAndCallsThePageOncePerCooldown() throws Exception {
        // The controller is kept so the test can pause and resume the activity and watch listener
        // registration follow the lifecycle.
        ActivityController<MainActivity> c = launch(launcher());
        MainActivity a = c.get();
        MainActivity.AppBridge b = bridge(a);
        // No accelerometer is registered with the shadow sensor manager yet, so enabling reports
        // nosensor.
        assertEquals("nosensor", b.shakeEnable(true));

        SensorManager sm = app().getSystemService(SensorManager.class);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        assertEquals("ok", b.shakeEnable(true));
        assertTrue(new JSONObject(b.shakeState()).getBoolean("on"));
        assertEquals(1, shadowOf(sm).getListeners().size());

        // A resting reading followed by a small change on x and y must not reach the page, which
        // the marker still being the last script shows.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0f, 0f, 9.8f}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{2f, 1f, 9.8f}).build());
        web(a).evaluateJavascript("mark", null);
        assertEquals("a gentle move is no shake", "mark", js(a));
        // A jump of 40 on x calls __onShake. The opposite jump right after it falls inside the
        // cooldown and is swallowed.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{40f, 0f, 9.8f}).build());
        assertEquals("window.__onShake && window.__onShake()", js(a));
        web(a).evaluateJavascript("mark", null);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{-40f, 0f, 9.8f}).build());
        assertEquals("within the cooldown", "mark", js(a));

        // While shaking is wanted, pause removes the listener and resume registers it again. After
        // shakeEnable(false), a pause and resume leaves no listener.
        c.pause();
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        c.resume();
        assertEquals(1, shadowOf(sm).getListeners().size());
        assertEquals("ok", b.shakeEnable(false));
        c.pause().resume();
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }
}
