/*
 * Tests that KDNativeActivity passes pause, resume, configuration and inset changes, permission
 * results and new intents to the engine in order, and that an activity result reaches every
 * listener on the engine's KDNativeContext. A second test checks two startup effects: the stored
 * language override is applied to the activity's resources, and the game's notification channel is
 * created under the app's label.
 */
package com.g5e;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.WindowInsets;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KDNativeActivityTest {
    @Test
    public void lifecycleReachesTheEngine() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Cleared after setup so that only the calls made below are compared.
        Engine.heard.clear();

        controller.pause().resume();
        activity.onBackPressed();
        // Back is handled without finishing the activity, and search is claimed, yet neither adds
        // an entry to heard.
        assertFalse(activity.isFinishing());
        assertTrue(activity.onSearchRequested());
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        // Insets alone also reach the engine as a configuration change, the case where
        // KDNativeContext gets a null newConfig.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        activity.onRequestPermissionsResult(7, new String[] {"p"}, new int[] {0});
        controller.newIntent(new Intent("again"));
        assertEquals("again", activity.getIntent().getAction());
        assertEquals(List.of("onPauseNative", "onResumeNative", "onConfigurationChanged configuration", "onConfigurationChanged insets",
                "onRequestPermissionsResult 7 [p] [0]", "onNewIntent again"), Engine.heard);

        List<Integer> first = new ArrayList<>(), second = new ArrayList<>();
        // Both listeners registered on Engine.context receive the one result, in the order they
        // were added.
        Engine.context.onResultListeners.add((requestCode, resultCode, data) -> first.add(requestCode));
        Engine.context.onResultListeners.add((requestCode, resultCode, data) -> second.add(resultCode));
        activity.onActivityResult(12, Activity.RESULT_OK, null);
        assertEquals(List.of(12), first);
        assertEquals(List.of(Activity.RESULT_OK), second);
    }

    @Test
    public void languageOverrideAndNotificationChannel() {
        // With no stored language, the very same context comes back.
        assertSame(RuntimeEnvironment.getApplication(), KDNativeApplication.applyLanguageOverride(RuntimeEnvironment.getApplication()));
        // Written to the package-named file before the activity is built, so its startup picks up
        // French.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.g5e", 0).edit().putString("language", "fr").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("fr", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("fr", activity.getPreferences().getString("language", null));
        // The channel is named after the app's label, "Game" here.
        assertEquals("Game", activity.getSystemService(NotificationManager.class).getNotificationChannel(KDNativeNotification.CHANNEL_ID).getName());
    }
}
