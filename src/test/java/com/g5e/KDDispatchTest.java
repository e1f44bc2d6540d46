/*
 * Tests the dispatch layer. KDDispatchQueue runs posts from any thread on the main looper, and one
 * looper task runs every post waiting at that time. The NativeWorkItem pool reuses recycled items
 * and keeps at most 64. KDDispatchSourceNetworkStatus pushes a status value to the engine on each
 * connectivity broadcast and unregisters its receiver on Cancel. Engine.heard records the native
 * calls in order.
 */
package com.g5e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class KDDispatchTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void queueRunsEveryPostOnItsLooperInOnePass() throws InterruptedException {
        KDDispatchQueue queue = new KDDispatchQueue();
        List<Thread> ranOn = Collections.synchronizedList(new ArrayList<>());
        Thread poster = new Thread(() -> {
            for (int i = 0; i < 3; i++) {
                // Posting from another thread shows that the work moves to the main looper rather
                // than running where it was posted.
                queue.post(() -> ranOn.add(Thread.currentThread()));
            }
        });
        poster.start();
        poster.join();
        // Nothing runs until the main looper does; join only makes sure all three posts are queued
        // first.
        assertTrue(ranOn.isEmpty());

        // One looper task runs all three posts, and the looper is idle afterwards, so the queue
        // does not post one looper task per item.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(Collections.nCopies(3, Looper.getMainLooper().getThread()), ranOn);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void workItemsAreReusedUpToThePoolSize() {
        KDDispatchQueue.NativeWorkItem item = KDDispatchQueue.NativeWorkItem.obtain(1, 2);
        // Running an item returns it to the pool with its fields cleared, so the next obtain gives
        // back the same object with context 0.
        item.run();
        assertSame(item, KDDispatchQueue.NativeWorkItem.obtain());
        assertEquals(0, item.context);

        Set<KDDispatchQueue.NativeWorkItem> recycled = new HashSet<>();
        // 65 items are recycled into a pool that keeps 64, so the 64 obtains below all come from
        // this set and the next one is a new object.
        for (int i = 0; i < 65; i++) {
            KDDispatchQueue.NativeWorkItem fresh = new KDDispatchQueue.NativeWorkItem();
            recycled.add(fresh);
            fresh.recycle();
        }
        for (int i = 0; i < 64; i++) {
            assertTrue(recycled.contains(KDDispatchQueue.NativeWorkItem.obtain()));
        }
        assertFalse(recycled.contains(KDDispatchQueue.NativeWorkItem.obtain()));
    }

    @Test
    public void networkStatusIsPushedOnEachConnectivityChange() {
        KDDispatchSourceNetworkStatus source = new KDDispatchSourceNetworkStatus(activity);
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // Null, Wi-Fi and mobile are expected to push 1, 4 and 8 in that order.
        NetworkInfo[] networks = {null,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)};
        Engine.heard.clear();
        for (NetworkInfo network : networks) {
            shadowOf(manager).setActiveNetworkInfo(network);
            // The broadcast is delivered on the main looper, hence the idle after each one.
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("PushData 1", "PushData 4", "PushData 8"), Engine.heard);

        // Calling Cancel twice removes the receiver, which stays removed, while the engine hears
        // both Cancel calls.
        source.Cancel();
        source.Cancel();
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        assertEquals(List.of("PushData 1", "PushData 4", "PushData 8", "Cancel", "Cancel"), Engine.heard);
    }
}
