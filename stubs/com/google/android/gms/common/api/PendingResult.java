// Stand-in for Google Play services (a sign-in service, not rebuilt): the stand-in answers at once,
// so the result is already there when the callback is set.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(mResult);
    }
}
