// Stand-in for Google Play Games (a sign-in service, not rebuilt): one achievement of the player.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String mId;
    private final int mType;
    int mCurrentSteps;
    final int mTotalSteps;

    public Achievement(String id, int type, int currentSteps, int totalSteps) {
        mId = id;
        mType = type;
        mCurrentSteps = currentSteps;
        mTotalSteps = totalSteps;
    }

    public String getAchievementId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public int getCurrentSteps() {
        return mCurrentSteps;
    }
}
