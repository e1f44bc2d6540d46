/*
 * Tests three things MainActivity gets from KDNativeActivity. The splash window fades out only
 * once. The requested orientation switches between a fixed orientation and its sensor variant as
 * the system auto-rotate setting changes. Overlay views can be added to and removed from any
 * activity's content frame. Window views are read from Robolectric's shadow window manager.
 */
package com.g5e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KDActivityTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) shadowOf(activity.getWindowManager())).getViews();
    }

    @Test
    public void dismissSplashFadesItOutOnce() {
        // The splash is the second view in the window manager, as StartTest also expects.
        ImageView splash = (ImageView) windows().get(1);
        activity.dismissSplash();
        // A second dismiss while the first fade is running must not start another fade or throw.
        activity.dismissSplash();
        assertTrue(windows().contains(splash));

        // After 600 ms of main-looper time the fade is over: the view is removed, fully
        // transparent and no longer holds a drawable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(windows().contains(splash));
        assertEquals(0f, splash.getAlpha(), 0f);
        assertNull(splash.getDrawable());
    }

    @Test
    public void orientationFollowsTheAutoRotateSetting() {
        int[][] fixedAndSensor = {
                {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE},
                {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT},
                {ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, ActivityInfo.SCREEN_ORIENTATION_SENSOR}};
        // Each row pairs a fixed orientation with its sensor variant. With auto-rotate on, the
        // activity switches to the sensor variant; with it off, it goes back to the fixed one. For
        // example, LANDSCAPE becomes SENSOR_LANDSCAPE and then LANDSCAPE again.
        for (int[] pair : fixedAndSensor) {
            activity.setRequestedOrientation(pair[0]);
            Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
            // The change is applied on the main looper, so the looper is idled before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pair[1], activity.getRequestedOrientation());

            Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pair[0], activity.getRequestedOrientation());
        }
    }

    @Test
    public void overlaysGoOverAPlainActivityAndComeOff() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        View overlay = new View(host);
        // The static helpers take any Activity, not only a KDNativeActivity, and put the overlay
        // straight into the content frame.
        KDNativeActivity.addContentView(host, overlay);
        assertSame(host.findViewById(android.R.id.content), overlay.getParent());

        KDNativeActivity.removeContentView(host, overlay);
        assertNull(overlay.getParent());
    }
}
