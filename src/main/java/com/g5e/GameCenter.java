/*
 * Bridges game sign-in and achievements through the shared GameHelper that GameCenterInit fetches
 * from the main activity. Most methods dereference that helper, so GameCenterInit must run first;
 * SubmitAchievement alone checks it for null. On first init it installs a sign-in listener, starts
 * the helper, opens InitGameCenterActivity when not signed in and a connection is needed, and
 * loads achievements once signed in. The load callback caches the current steps of incremental
 * achievements in achievement_info, and SubmitAchievement turns a new step count into an increment
 * against that cache.
 */
package com.g5e;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.a;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;

import java.util.HashMap;

public class GameCenter {

    String TAG = "LFNF2P JNI GameCenter";
    private GameHelper mHelper = null;
    /**
     * Cleared by the first load request, so the listener does not reload achievements on later
     * sign-ins.
     */
    private boolean mLoadAchievements = true;

    //Dictionary to store current achievement information
    private HashMap<String,Integer> achievement_info = new HashMap<String, Integer>();

    //Request codes for the UIs that we show with startActivityForResult:
    final static int SHOW_ACHIEVEMENTS = 100;

    public boolean GameCenterInit(){
        Log.d(TAG, "GameCenterInit");

        mHelper = MainActivity.m_MainContext.GetGameHelper();

        if(!mHelper.isSetupDone())
        {
            GameHelper.GameHelperListener listener = new GameHelper.GameHelperListener() {
                @Override
                public void onSignInFailed() {

                }
                @Override
                public void onSignInSucceeded() {
                    // Only the first successful sign-in triggers a load; a direct load in
                    // GameCenterInit also clears the flag.
                    if (mLoadAchievements && mHelper.isSignedIn()) {
                        Log.d(TAG, "onSignInSucceeded() callback - request load achievements");
                        mLoadAchievements = false; // load achievement only on program launch
                        //Load achievements to note current completion:
                        Games.Achievements.load(mHelper.getApiClient(), false).
                                setResultCallback(new AchievementResultsCallback());
                    }
                }
            };
            Log.d(TAG, "GameCenterInit - setup listener");
            mHelper.setup(listener);
            mHelper.onStart(MainActivity.m_MainContext);
        }

        if(!mHelper.isSignedIn() && mHelper.needConnection())
        {
            Log.d(TAG, "GameCenterInit - start InitGameCenterActivity");
            Intent intent = new Intent(MainActivity.m_MainContext,InitGameCenterActivity.class);
            MainActivity.m_MainContext.startActivity(intent);
        }

        // Loads whenever the helper is already signed in at init, regardless of the flag.
        if(mHelper.isSignedIn()) {
            Log.d(TAG, "GameCenterInit - Request load achievements");
            mLoadAchievements = false; // load achievement only on program launch
            //Load achievements to note current completion:
            Games.Achievements.load(mHelper.getApiClient(), false).
                    setResultCallback(new AchievementResultsCallback());
        }
        return  true;
    }

    public boolean GameCenterIsAvailiable(){
        Log.d(TAG, "GameCenterIsAvailiable");
        return mHelper.isGameCenterAvailable();
    }

    public boolean GameCenterIsSignedIn(){
        Log.d(TAG, "GameCenterIsSignedIn");
        // Reports signed in only if the helper is connected and the user has not signed out
        // manually.
        return mHelper.isSignedIn() && (!mHelper.isManualSignedOut());
    }

    public boolean GameCenterShutdown(){
        Log.d(TAG, "GameCenterShutdown");
        mHelper.onStop();
        return true;
    }

    public boolean ResetAchievements(){
        Log.d(TAG, "ResetAchievements");
        return true;
    }

    public boolean ShowLeaderboard(String leaderboard){
        Log.d(TAG, "ShowLeaderboard");
        return true;
    }

    public boolean ShowAchievements(){
        Log.d(TAG, "ShowAchievements");

        // A sign-in is requested and the state is re-checked straight after; if the helper is not
        // signed in by then, false is returned and the screen is not shown.
        if (!mHelper.isSignedIn()) {
            Log.d(TAG, "Not Signed In");
            mHelper.beginUserInitiatedSignIn();
        }
        if (!mHelper.isSignedIn()){
            return  false;
        }

        try {
            // Request code SHOW_ACHIEVEMENTS (100) identifies this screen's result.
            MainActivity.m_MainContext.startActivityForResult(Games.Achievements.getAchievementsIntent(
                            mHelper.getApiClient()),SHOW_ACHIEVEMENTS);
        }
        catch (Exception ex)
        {
            // Any failure opening the screen triggers a reconnect, and the method still returns
            // true.
            mHelper.reconnectClient();
        }
        return true;
    }

    public boolean ReportScore(String leaderBoardId, long value){
        Log.d(TAG, "ReportScore");
        return true;
    }

    public boolean SubmitAchievement(String achievementId, float percent){
        if (mHelper == null) {
            Log.d(TAG, "GameHelper object is null");
            return false;
        }

        Log.d(TAG, "SubmitAchievement");
        if(!mHelper.isSignedIn()) {
            Log.d(TAG, "Not Signed In");
            return  false;
        }

        // Check if we've gained any steps since last submission:
        if(achievement_info.get(achievementId) != null){
            // Worked example: with 3 cached steps, percent 7.9 truncates to 7, so 4 steps are sent
            // and 7 is cached; a value at or below the cached count sends nothing.
            int highestNumSteps = achievement_info.get(achievementId).intValue();
            int newNumSteps = (int)percent;

            int incrementAmount = newNumSteps - highestNumSteps;
            if(incrementAmount > 0) {
                //achievement was incremental:
                Games.Achievements.incrementImmediate(
                        mHelper.getApiClient(),
                        achievementId,
                        incrementAmount);

                achievement_info.put(achievementId,newNumSteps);
                Log.d(TAG, "Achievement info: "+achievementId);

            }
        }
        else{
            // Ids missing from the cache (not incremental, not yet loaded, or the load failed) are
            // only logged, and the method still returns true.
            Log.d(TAG, "Can't get achievement info: "+achievementId);
        }


        return true;
    }


    class AchievementResultsCallback implements   ResultCallback<Achievements.LoadAchievementsResult> {
        @Override
        public void onResult(Achievements.LoadAchievementsResult result) {
            a<Achievement> buffer = result.getAchievements();
            //reset achievement data
            achievement_info.clear();
            //get status code, 0 means success
            int statusCode = result.getStatus().getStatusCode();
            // The cache was already cleared above, so a failed load leaves it empty and
            // SubmitAchievement increments nothing until a later successful load; the buffer is
            // released on both exit paths.
            if (statusCode != 0) {
                Log.d(TAG, "Error! Loading Achievements");
                buffer.release();
                return;
            }

            Log.d(TAG, "Loading Achievements");
            for(Achievement achievement :buffer) {
                // Only incremental achievements are cached, keyed by id with their current step
                // count.
                if(achievement.getType() == Achievement.TYPE_INCREMENTAL){
                    achievement_info.put(achievement.getAchievementId(),achievement.getCurrentSteps());
                }
            }
            buffer.release();
        }
    }

}
