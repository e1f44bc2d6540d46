/*
 * Wraps one GoogleApiClient for an activity, sends its connect and fail callbacks to a listener,
 * and keeps a flag that stops automatic reconnects after a sign-out made inside a Play Games
 * screen. setup must run before the connection methods, because only setup creates mClient and
 * they dereference it. onStart connects unless the flag is set. A RESULT_RECONNECT_REQUIRED
 * activity result sets the flag and disconnects. beginUserInitiatedSignIn clears the flag and
 * connects again, so only an explicit sign-in lifts it.
 */
package com.g5e;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Keeps the player's Play Games connection for MainActivity, and whether the player signed out by
 * hand.
 */
public class GameHelper {

    /**
     * A Play Games screen returns this result code when the player signed out there.
     */
    public static final int RESULT_RECONNECT_REQUIRED = 10001;

    public interface GameHelperListener {
        void onSignInFailed();
        void onSignInSucceeded();
    }

    private final Activity mActivity;
    private GoogleApiClient mClient = null;
    private GameHelperListener mListener = null;
    /**
     * Set only by a reconnect-required result and cleared only by beginUserInitiatedSignIn; while
     * it is true, onStart does not connect and needConnection reports false.
     */
    private boolean mManualSignedOut = false;

    GameHelper(Activity activity) {
        mActivity = activity;
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
        // The callbacks read mListener when they fire, not when they are made, so calling setup
        // again sends every later result to the newest listener.
        mClient = new GoogleApiClient(mActivity, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected() {
                mListener.onSignInSucceeded();
            }

            @Override
            public void onConnectionFailed() {
                mListener.onSignInFailed();
            }
        });
    }

    public boolean isSetupDone() {
        return mClient != null;
    }

    /**
     * Connects unless the player signed out by hand.
     */
    public void onStart(Activity activity) {
        if (!mManualSignedOut) {
            mClient.connect();
        }
    }

    public void onStop() {
        mClient.disconnect();
    }

    public boolean isSignedIn() {
        return mClient.isConnected();
    }

    public boolean needConnection() {
        // True only when a connection is both wanted and missing, so it stays false after a manual
        // sign-out even though the client is then disconnected.
        return !mManualSignedOut && !isSignedIn();
    }

    public GoogleApiClient getApiClient() {
        return mClient;
    }

    public boolean isGameCenterAvailable() {
        try {
            // Whether the Play services package is installed decides the answer; flags 0 ask for
            // no extra data, and a missing package throws NameNotFoundException, which is reported
            // as false.
            mActivity.getPackageManager().getPackageInfo(GoogleApiClient.PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isManualSignedOut() {
        return mManualSignedOut;
    }

    public void beginUserInitiatedSignIn() {
        mManualSignedOut = false;
        mClient.connect();
    }

    /**
     * Leaves mManualSignedOut untouched, so this reconnects even after a manual sign-out.
     */
    public void reconnectClient() {
        mClient.disconnect();
        mClient.connect();
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code leaves both the flag and the connection as they are.
        if (resultCode == RESULT_RECONNECT_REQUIRED) {
            mManualSignedOut = true;
            mClient.disconnect();
        }
    }
}
