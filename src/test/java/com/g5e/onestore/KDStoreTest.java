/*
 * Drives KDStore against the ONEstore client h. Each test opens a store on the context that Engine
 * captured, runs the main looper with idle() so the client's posted answers arrive, and plays the
 * purchase screen's result through Robolectric's shadow of the activity. h's product and purchase
 * maps and Engine.heard are static and outlive each test, so stock() resets them first. The store
 * reports back in three ways: error codes thrown in KDNativeError, request states, and the lines
 * that Engine's shadow of KDNativeStore.Context adds to heard for each state change.
 */
package com.g5e.onestore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.g5e.MainActivity;

import d.c.b.a.e;
import d.c.b.a.g;
import d.c.b.a.h;

import engine.Engine;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** The engine makes KDStore on the context that MainActivity handed it; the test does the ONEstore app's part. */
@RunWith(RobolectricTestRunner.class)
public class KDStoreTest {
    /**
     * Built and set up for each test. open() reads Engine.context, which only Engine's startNative
     * shadow sets, so this setup has to come first. purchase() also reads started activities from
     * this activity and delivers results to it.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Numbers the order ids from a fresh count in each test, since JUnit makes a new instance per
     * test: the first purchase is order-1, the next order-2.
     */
    private int orders;

    @Before
    public void stock() {
        h.products.clear();
        h.owned.clear();
        // An in-app product, so h.p finds its owned purchases when queried with the inapp type.
        h.products.put("gems", new g("gems", "1100", "Gems", e.IN_APP));
        Engine.heard.clear();
    }

    private KDStore open() throws JSONException {
        return new KDStore(new KDNativeStore.Context(Engine.context, new JSONObject().put("RSA_KEY", "key").put("PID", "0000012345")));
    }

    private static void idle() {
        // Runs the tasks waiting on the main looper, where h posts every answer, so nothing the
        // client reports arrives until a test calls this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertError(int error, ThrowingRunnable call) {
        // Passes only when the call throws KDNativeError whose error equals the given code.
        assertEquals(error, assertThrows(KDNativeError.class, call).error);
    }

    private KDNativeStore.Product product(KDStore store) {
        // GetProduct throws while the product query is unanswered. Idling delivers the answer, and
        // the second try returns the product, or throws again if the store has no such id.
        try {
            return store.GetProduct("gems");
        } catch (KDNativeError queried) {
            idle();
            return store.GetProduct("gems");
        }
    }

    /** Begins a purchase, and returns the purchase screen's result: paid, carrying the purchase, or cancelled. */
    private KDNativeStore.Request purchase(KDStore store, boolean paid) throws JSONException {
        KDNativeStore.Request request = store.BeginPurchase(product(store));
        // h.k starts the purchase screen for result on the activity; the test takes that intent
        // from the shadow and answers it itself.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // ++orders runs before the concatenation, so the first purchase in a test gets order-1.
        String purchase = new JSONObject().put("orderId", "order-" + ++orders).put("productId", "gems").toString();
        // Both results carry the purchase JSON. With RESULT_OK, h records the purchase in owned
        // under its order id. The canceled one is expected to leave the request canceled without a
        // receipt.
        shadowOf(activity).receiveResult(screen, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent().putExtra(h.PURCHASE_DATA, purchase));
        return request;
    }

    @Test
    public void productIsBusyUntilQueriedThenFoundOrNot() throws JSONException {
        KDStore store = open();
        // Before any answer has arrived, asking gives 5.
        assertError(5, () -> store.GetProduct("gems"));
        idle();
        // After the first idle the product is still unknown: asking again before the next idle
        // keeps giving 5, and only after that idle does the price come back.
        assertError(5, () -> store.GetProduct("gems"));
        assertError(5, () -> store.GetProduct("gems"));
        idle();
        assertEquals("1100", store.GetProduct("gems").GetLocalizedPrice());
        assertEquals("Gems", store.GetProduct("gems").GetLocalizedTitle());

        // Each id has its own query. coins has none yet, so 5; after idle, h answers
        // RESULT_ITEM_UNAVAILABLE for it, which comes back as 24.
        assertError(5, () -> store.GetProduct("coins"));
        idle();
        assertError(24, () -> store.GetProduct("coins"));
    }

    @Test
    public void purchaseIsPaidOrCanceled() throws JSONException {
        KDStore store = open();
        // Idles first so the connection is up before the purchase starts.
        idle();
        KDNativeStore.Request paid = purchase(store, true);
        // A paid purchase reaches state 0, with the order id and receipt taken from the screen's
        // JSON.
        assertEquals(0, paid.GetState());
        assertEquals("order-1", paid.GetOrderID());
        assertEquals("gems", new JSONObject(paid.GetReceipt()).getString("productId"));

        KDNativeStore.Request canceled = purchase(store, false);
        // A canceled screen gives state 3.
        assertEquals(3, canceled.GetState());
        assertEquals("The purchase was canceled.", canceled.GetLocalizedError());
        assertNull(canceled.GetReceipt());
        // Each request's change is heard once, with its product id and new state, in order.
        assertEquals(List.of("onRequestStateChanged gems 0", "onRequestStateChanged gems 3"), Engine.heard);
    }

    @Test
    public void finishConsumesNowOrWhenBillingIsNextSupported() throws JSONException {
        KDStore store = open();
        idle();
        // Consumed while connected: h.d removes it from owned once idle has run.
        store.FinishPurchase(purchase(store, true), true);
        idle();
        assertTrue(h.owned.isEmpty());

        KDNativeStore.Request unfinished = purchase(store, true);
        // Close ends h's connection, so the next FinishPurchase can't consume it and order-2 stays
        // owned.
        store.Close();
        store.FinishPurchase(unfinished, true);
        idle();
        assertEquals(List.of("order-2"), List.copyOf(h.owned.keySet()));

        // A new store consumes the leftover order-2 once it connects and billing is supported, so
        // owned is empty after idle.
        open();
        idle();
        assertTrue(h.owned.isEmpty());
    }

    @Test
    public void restoreWaitsForBillingThenReportsEachPurchase() throws JSONException {
        KDStore seller = open();
        idle();
        // Bought and not finished, so order-1 stays owned for the restore to find.
        purchase(seller, true);
        seller.Close();
        // Drops the seller's lines so only the restore's are compared.
        Engine.heard.clear();

        KDNativeStore.Request restore = open().RestorePurchases();
        // Before the connection and the purchase query, the restore is pending at state -1.
        assertEquals(-1, restore.GetState());
        idle();
        assertEquals(2, restore.GetState());
        // There is one line per owned purchase with its product id, then one for the restore
        // request itself, which has no product id; both are at state 2.
        assertEquals(List.of("onRequestStateChanged gems 2", "onRequestStateChanged null 2"), Engine.heard);
    }

    @Test
    public void appLinkTitleAndClose() throws JSONException {
        KDStore store = open();
        idle();
        // The link is the onesto.re address followed by the configured PID.
        assertEquals("http://onesto.re/0000012345", store.GetAppLink());
        assertEquals("ONE Store", store.GetTitle());

        KDNativeStore.Request request = store.BeginPurchase(product(store));
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // Closing before the screen returns means the late result leaves the request pending at
        // -1.
        store.Close();
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals(-1, request.GetState());

        // After Close, the restore fails at state 1 with the offline message, and only the restore
        // request itself is heard.
        KDNativeStore.Request restore = store.RestorePurchases();
        idle();
        assertEquals(1, restore.GetState());
        assertEquals("The store service is offline.", restore.GetLocalizedError());
        assertEquals(List.of("onRequestStateChanged null 1"), Engine.heard);
    }
}
