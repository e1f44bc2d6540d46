// Stand-in for Google Play Games (a sign-in service, not rebuilt): the entry point to its APIs.
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;

public final class Games {
    public static final Achievements Achievements = new Achievements();
}
