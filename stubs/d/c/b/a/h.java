// Stand-in for the ONEstore in-app purchase client (a billing service, not rebuilt): it answers on
// the main looper from its catalogue, which only a test's own call fills, and sells nothing by
// itself: a purchase is owned only when the purchase screen returns a paid result that carries it,
// and only a test's own call returns one.
package d.c.b.a;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class h {
    /** The purchase screen; its paid result carries the purchase's JSON under PURCHASE_DATA. */
    public static final String PURCHASE_ACTION = "d.c.b.a.PURCHASE";
    public static final String PURCHASE_DATA = "purchaseData";

    /** The store's products by id. */
    public static final Map<String, g> products = new HashMap<>();
    /** The purchases owned and not yet consumed, by order id. */
    public static final Map<String, d.c.b.a.i> owned = new LinkedHashMap<>();

    public interface q {
        void onConnected();
        void onDisconnected();
        void onErrorNeedUpdateException();
    }

    public interface ErrorListener {
        void onError(f result);
        void onErrorNeedUpdateException();
        void onErrorRemoteException();
        void onErrorSecurityException();
    }

    public interface n extends ErrorListener {
        void onSuccess(List<g> products);
    }

    public interface o extends ErrorListener {
        void onSuccess(List<d.c.b.a.i> purchases, String continuationKey);
    }

    public interface i extends ErrorListener {
        void onSuccess(d.c.b.a.i purchase);
    }

    public interface h_2 extends ErrorListener {
        void onSuccess();
    }

    public interface m extends ErrorListener {
        void onSuccess(d.c.b.a.i purchase);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected;
    private m mPurchaseListener;

    public h(Activity activity, String publicKey) {
    }

    /** Answers on the main looper; once the connection has ended, with RESULT_SERVICE_UNAVAILABLE. */
    private void answer(ErrorListener listener, Runnable success) {
        mHandler.post(mConnected ? success : () -> listener.onError(f.RESULT_SERVICE_UNAVAILABLE));
    }

    /** Connects. */
    public void c(q listener) {
        mConnected = true;
        mHandler.post(listener::onConnected);
    }

    /** Checks that billing is supported. */
    public void i(int apiVersion, h_2 listener) {
        answer(listener, listener::onSuccess);
    }

    /** Queries products: the known ones, or RESULT_ITEM_UNAVAILABLE where none is known. */
    public void n(int apiVersion, ArrayList<String> productIds, String type, n listener) {
        List<g> found = new ArrayList<>();
        for (String id : productIds) {
            if (products.containsKey(id)) {
                found.add(products.get(id));
            }
        }
        answer(listener, found.isEmpty() ? () -> listener.onError(f.RESULT_ITEM_UNAVAILABLE) : () -> listener.onSuccess(found));
    }

    /** Starts the purchase screen for result. */
    public void k(int apiVersion, Activity activity, int requestCode, String productId, String productName, String type,
                  String developerPayload, String gameUserId, boolean promotionApplicable, m listener) {
        mPurchaseListener = listener;
        activity.startActivityForResult(new Intent(PURCHASE_ACTION).putExtra("productId", productId), requestCode);
    }

    /** Reads the purchase screen's paid result: the purchase that it carries is owned from then on. */
    public void h(Intent data) throws JSONException {
        String json = data == null ? null : data.getStringExtra(PURCHASE_DATA);
        if (json == null) {
            mPurchaseListener.onError(f.RESULT_ITEM_UNAVAILABLE);
            return;
        }
        JSONObject purchase = new JSONObject(json);
        d.c.b.a.i bought = d.c.b.a.i.k().c(purchase.getString("orderId")).e(purchase.getString("productId")).f(json).a();
        owned.put(bought.l(), bought);
        mPurchaseListener.onSuccess(bought);
    }

    /** Consumes an owned purchase; any other gets RESULT_ITEM_NOT_OWNED. */
    public void d(int apiVersion, d.c.b.a.i purchase, i listener) {
        boolean consumed = mConnected && owned.remove(purchase.l()) != null;
        answer(listener, consumed ? () -> listener.onSuccess(purchase) : () -> listener.onError(f.RESULT_ITEM_NOT_OWNED));
    }

    /** Queries the owned purchases of that type. */
    public void p(int apiVersion, String type, o listener) {
        List<d.c.b.a.i> found = new ArrayList<>();
        for (d.c.b.a.i purchase : owned.values()) {
            g product = products.get(purchase.m());
            if (product != null && product.mType.getType().equals(type)) {
                found.add(purchase);
            }
        }
        answer(listener, () -> listener.onSuccess(found, null));
    }

    /** Ends the connection. */
    public void r() {
        mConnected = false;
    }

    /** Opens the store's install or update page. */
    public static void m(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://onesto.re/")));
    }
}
