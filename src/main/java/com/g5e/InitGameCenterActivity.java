/*
 * Runs the shared GameHelper's onStart against the main activity context during creation, then
 * finishes at once without setting any content.
 */
package com.g5e;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class InitGameCenterActivity extends Activity {

    String TAG = "LFNF2P JNI GameCenter";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "InitGameCenterActivity");
        super.onCreate(savedInstanceState);
        GameHelper gameHelper = MainActivity.m_MainContext.GetGameHelper();
        gameHelper.onStart(MainActivity.m_MainContext);
        finish();
    }
}
