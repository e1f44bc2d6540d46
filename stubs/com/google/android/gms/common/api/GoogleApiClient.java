// Stand-in for Google Play services (a sign-in service, not rebuilt): the player's connection. It
// answers at once, and connects only where the Play services package is installed.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiClient {
    public static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public interface ConnectionCallbacks {
        void onConnected();
        void onConnectionFailed();
    }

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private boolean mConnected;

    public GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
    }

    /**
     * Calls back before returning and only checks that the package is installed, while Play
     * services' connect is asynchronous and reports later.
     */
    public void connect() {
        try {
            mContext.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            mConnected = false;
            mCallbacks.onConnectionFailed();
            return;
        }
        mConnected = true;
        mCallbacks.onConnected();
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
