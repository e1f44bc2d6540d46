// Stand-in for Google Play Games (a sign-in service, not rebuilt): the player's achievements, kept
// in memory. Only a test's own call defines them, through the public map.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.a;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Achievements {
    public static class LoadAchievementsResult {
        private final Status mStatus;
        private final a<Achievement> mAchievements;

        LoadAchievementsResult(Status status, a<Achievement> achievements) {
            mStatus = status;
            mAchievements = achievements;
        }

        public a<Achievement> getAchievements() {
            return mAchievements;
        }

        public Status getStatus() {
            return mStatus;
        }
    }

    /** By id. */
    public final Map<String, Achievement> defined = new LinkedHashMap<>();

    /** Answers the achievements while connected, and SIGN_IN_REQUIRED with none otherwise. */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        // forceReload is ignored here; in Play Games it clears cached data and fetches the latest
        // from the server.
        boolean connected = client.isConnected();
        List<Achievement> achievements = connected ? new ArrayList<>(defined.values()) : new ArrayList<>();
        return new PendingResult<>(new LoadAchievementsResult(new Status(connected ? Status.SUCCESS : Status.SIGN_IN_REQUIRED), new a<>(achievements)));
    }

    /** Adds the steps, up to the achievement's total. */
    public void incrementImmediate(GoogleApiClient client, String id, int numSteps) {
        // Returns nothing and ignores the client, while Play Games' incrementImmediate returns a
        // PendingResult carrying the update's status.
        Achievement achievement = defined.get(id);
        if (achievement != null) {
            achievement.mCurrentSteps = Math.min(achievement.mCurrentSteps + numSteps, achievement.mTotalSteps);
        }
    }

    /** The Play Games achievements screen. */
    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").setPackage(GoogleApiClient.PLAY_SERVICES_PACKAGE);
    }
}
