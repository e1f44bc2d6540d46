/*
 * Tests that BillingHelper binds to the Play Store billing service, asks it for SKU prices,
 * reports the outcome to the engine as successRetrieve or failedRetrieve, and keeps prices only on
 * success. Each test registers an IBinder for the billing bind intent through Robolectric's shadow
 * application, creates the helper, then runs the main looper so the bind completes.
 * BillingHelper's static service and price map are reset before each test so one test's binding
 * cannot leak into the next. The last test checks that any active network, even one still
 * connecting, counts as connectivity.
 */
package com.g5e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/** The engine creates BillingHelper once MainActivity has started; the test does the Play Store's part. */
@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, taken through
     * create, start and resume.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Before
    public void forgetEarlierBindings() {
        // These fields are static, so without this reset a helper in a later test would start out
        // looking already bound or already priced.
        BillingHelper.mService = null;
        BillingHelper.mPricesMap = null;
        Engine.heard.clear();
    }

    private BillingHelper bindPlayStore(IBinder playStore) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // With null, no service is registered for the intent, and the caller then expects
        // GetPrices to end in failedRetrieve.
        if (playStore != null) {
            shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), playStore);
        }
        BillingHelper helper = new BillingHelper();
        // Service connections are delivered through the main looper, so it is idled before the
        // helper is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return helper;
    }

    @Test
    public void pricesAreQueriedAndKept() throws InterruptedException {
        BillingServiceStandIn playStore = new BillingServiceStandIn();
        playStore.catalogue.put("a", "$0.99");
        playStore.catalogue.put("b", "$1.99");
        BillingHelper helper = bindPlayStore(playStore);

        // IDs go in one string joined by '|', here "a|b"; the answer comes back asynchronously,
        // hence the wait below.
        assertTrue(helper.GetPrices("a|b"));
        // Waits until the engine has heard a result and the retrieval flag is clear, so the price
        // map is complete before it is read.
        Engine.await(() -> !Engine.heard.isEmpty() && !helper.IsPricesRetrievalInProgress());
        assertEquals(List.of("successRetrieve"), Engine.heard);
        assertEquals("$0.99", helper.GetPrice("a"));
        assertEquals("$1.99", helper.GetPrice("b"));
        // An ID the store never listed gives an empty string, not null.
        assertEquals("", helper.GetPrice("c"));
        assertTrue(helper.ArePricesRetrieved());
    }

    @Test
    public void failuresKeepNoPrice() throws InterruptedException {
        BillingHelper unbound = bindPlayStore(null);
        // Even with no service bound, GetPrices returns true; the failure shows only in the engine
        // callback.
        assertTrue(unbound.GetPrices("a"));
        Engine.await(() -> !Engine.heard.isEmpty());
        assertEquals(List.of("failedRetrieve"), Engine.heard);

        Engine.heard.clear();
        BillingHelper refused = bindPlayStore(new IInAppBillingService.Stub() {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                Bundle result = new Bundle();
                // Response code 6 must end in failedRetrieve, with ArePricesRetrieved false and no
                // price kept.
                result.putInt("RESPONSE_CODE", 6);
                return result;
            }
        });
        refused.GetPrices("a");
        Engine.await(() -> !Engine.heard.isEmpty() && !refused.IsPricesRetrievalInProgress());
        assertEquals(List.of("failedRetrieve"), Engine.heard);
        assertFalse(refused.ArePricesRetrieved());
        assertEquals("", refused.GetPrice("a"));
    }

    @Test
    public void connectivityNeedsAnActiveNetwork() {
        BillingHelper helper = new BillingHelper();
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // A mobile network that is still CONNECTING counts; only a null active network means no
        // connectivity.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(helper.HasConnectivity());
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(helper.HasConnectivity());
    }
}
