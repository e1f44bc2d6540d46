/*
 * Tests GameCenter's sign-in flow, its achievements screen and its incremental progress against a
 * Play Games client that keeps achievements in the static map Games.Achievements.defined.
 * GameCenterInit starts InitGameCenterActivity for a result. Sign-in succeeds only once the Play
 * services package is installed through the shadow package manager, which is the check
 * GameHelper.isGameCenterAvailable makes. A RESULT_RECONNECT_REQUIRED result marks a manual
 * sign-out, after which Init no longer reconnects but ShowAchievements does. Progress is sent only
 * as a whole-step rise over the current steps.
 */
package com.g5e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The engine creates GameCenter once MainActivity has started; Play services are on the device only where a test installs them. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final GameCenter gameCenter = new GameCenter();

    @Before
    public void defineAchievements() {
        // The map is static, so it is cleared and refilled before each test; "steps" is
        // incremental and "once" is standard.
        Games.Achievements.defined.clear();
        Games.Achievements.defined.put("steps", new Achievement("steps", Achievement.TYPE_INCREMENTAL, 3, 10));
        Games.Achievements.defined.put("once", new Achievement("once", Achievement.TYPE_STANDARD, 0, 1));
    }

    private void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        // Only the package name matters, since GameHelper looks up PLAY_SERVICES_PACKAGE with
        // getPackageInfo.
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
    }

    private int steps(String id) {
        return Games.Achievements.defined.get(id).getCurrentSteps();
    }

    @Test
    public void initSignsInThroughInitGameCenterActivity() {
        assertTrue(gameCenter.GameCenterInit());
        // Init returns true even with Play services absent, but availability and sign-in stay
        // false until the package is installed.
        assertFalse(gameCenter.GameCenterIsAvailiable());
        assertFalse(gameCenter.GameCenterIsSignedIn());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InitGameCenterActivity.class.getName(), started.intent.getComponent().getClassName());

        installPlayServices();
        // With Play services present, running the started intent as InitGameCenterActivity signs
        // in and finishes that activity during setup.
        assertTrue(Robolectric.buildActivity(InitGameCenterActivity.class, started.intent).setup().get().isFinishing());
        assertTrue(gameCenter.GameCenterIsAvailiable());
        assertTrue(gameCenter.GameCenterIsSignedIn());
        gameCenter.SubmitAchievement("steps", 5);
        // SubmitAchievement takes a target step count, not an increment: after submitting 5, the
        // achievement reports 5 current steps.
        assertEquals(5, steps("steps"));

        assertTrue(gameCenter.GameCenterShutdown());
        assertFalse(gameCenter.GameCenterIsSignedIn());
    }

    @Test
    public void showAchievementsNeedsASignIn() {
        gameCenter.GameCenterInit();
        // With no Play services there is no sign-in, so the screen is refused.
        assertFalse(gameCenter.ShowAchievements());

        installPlayServices();
        assertTrue(gameCenter.ShowAchievements());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The achievements screen is started for a result with request code 100, so its result
        // comes back through MainActivity.onActivityResult to the game helper.
        assertEquals(100, started.requestCode);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", started.intent.getAction());

        // A reconnect-required result from that screen sets the manual sign-out flag and
        // disconnects.
        shadowOf(activity).receiveResult(started.intent, GameHelper.RESULT_RECONNECT_REQUIRED, null);
        assertFalse(gameCenter.GameCenterIsSignedIn());
        // Init alone does not reconnect after a manual sign-out; asking for the achievements
        // screen does.
        gameCenter.GameCenterInit();
        assertFalse(gameCenter.GameCenterIsSignedIn());
        assertTrue(gameCenter.ShowAchievements());
        assertTrue(gameCenter.GameCenterIsSignedIn());
    }

    @Test
    public void progressSendsOnlyPositiveIncrements() {
        // Before Init, and with no Play services, a submission is refused.
        assertFalse(gameCenter.SubmitAchievement("steps", 9));
        installPlayServices();
        gameCenter.GameCenterInit();

        // 7.9 is cut to 7 whole steps. A later 7.5 also gives 7, which is no rise, so nothing is
        // sent. The standard achievement and the unknown ID gain no steps either.
        assertTrue(gameCenter.SubmitAchievement("steps", 7.9f));
        assertEquals(7, steps("steps"));
        gameCenter.SubmitAchievement("steps", 7.5f);
        gameCenter.SubmitAchievement("once", 1);
        gameCenter.SubmitAchievement("unknown", 1);
        assertEquals(7, steps("steps"));
        assertEquals(0, steps("once"));

        gameCenter.GameCenterShutdown();
        // After shutdown the client is disconnected, so submissions fail and the steps stay at 7.
        assertFalse(gameCenter.SubmitAchievement("steps", 9));
        assertEquals(7, steps("steps"));
    }
}
