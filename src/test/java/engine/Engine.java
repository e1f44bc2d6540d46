/*
 * Shadows take the place of the com.g5e native methods, so Java code runs without the engine while
 * each call appends one line to heard. Tests compare heard, in order, with the lines they expect,
 * and clear it themselves since it is static and outlives each test. startNative also keeps the
 * real KDNativeContext in context, which is how a test reaches the context the activity handed
 * over. await lets a test wait on work from other threads while main-looper callbacks keep
 * running.
 */
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import com.g5e.BillingHelper;
import com.g5e.KDNativeActivity;
import com.g5e.KDNativeContext;
import com.g5e.KDNativeDispatchSource;
import com.g5e.KDNativeStore;
import com.g5e.TwitterUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The engine's side of com.g5e's native methods, as Robolectric shadows (robolectric.properties
 * names them): each records what the engine hears.
 */
public class Engine {
    /**
     * Synchronized so callbacks can add to it from other threads while a test reads it; each entry
     * is the call's name followed by its arguments.
     */
    public static final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    /** The context that the engine was last handed by start(). */
    public static KDNativeContext context;

    /** Runs the main looper until the condition holds, while background work goes on; 10 s at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before each pass, so a condition that already holds returns without
        // idling. Otherwise the loop idles, sleeps 5 ms, and fails with an AssertionError once
        // more than 10 000 ms have passed, about 2 000 passes.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Posted main-looper tasks run only when the looper is idled, so a condition waiting
            // on one of them needs this.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Implements(KDNativeActivity.class)
    public static class NativeActivity extends ShadowActivity {
        @Implementation
        protected void onCreateNative(String[] arguments) {
            heard.add("onCreateNative " + Arrays.toString(arguments));
        }

        @Implementation
        protected void onPauseNative() {
            heard.add("onPauseNative");
        }

        @Implementation
        protected void onResumeNative() {
            heard.add("onResumeNative");
        }
    }

    @Implements(KDNativeContext.class)
    public static class NativeContext {
        /**
         * Robolectric fills this with the KDNativeContext being shadowed.
         */
        @RealObject
        private KDNativeContext realContext;

        @Implementation
        protected void onConfigurationChangedNative(Configuration newConfig) {
            // A null configuration is logged as insets, so tests can tell the two kinds of call
            // apart.
            heard.add("onConfigurationChanged " + (newConfig == null ? "insets" : "configuration"));
        }

        @Implementation
        protected void onNewIntentNative(Intent intent) {
            // Only the action is logged, so an intent without one logs null.
            heard.add("onNewIntent " + intent.getAction());
        }

        @Implementation
        protected void onRequestPermissionsResultNative(int requestCode, String[] permissions, int[] grantResults) {
            heard.add("onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
        }

        @Implementation
        protected void startNative() {
            heard.add("start");
            // Each start replaces the kept context, so the last activity to start wins.
            context = realContext;
        }
    }

    @Implements(KDNativeDispatchSource.class)
    public static class DispatchSource {
        @Implementation
        protected void PushData(long data) {
            heard.add("PushData " + data);
        }

        @Implementation
        protected void Cancel() {
            heard.add("Cancel");
        }
    }

    @Implements(BillingHelper.class)
    public static class Billing {
        @Implementation
        protected void successRetrieve() {
            heard.add("successRetrieve");
        }

        @Implementation
        protected void failedRetrieve() {
            heard.add("failedRetrieve");
        }
    }

    @Implements(TwitterUtils.class)
    public static class Twitter {
        @Implementation
        protected static void successTwit() {
            heard.add("successTwit");
        }
    }

    @Implements(KDNativeStore.Context.class)
    public static class Store {
        @Implementation
        protected void onRequestStateChanged(KDNativeStore.Request request) {
            // A request without a product id logs null, which is how a restore's own request
            // appears.
            heard.add("onRequestStateChanged " + request.GetProductID() + " " + request.GetState());
        }
    }
}
