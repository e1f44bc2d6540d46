/*
 * Connects the KDNativeStore.Provider interface to the store service through the client in
 * m_PurchaseClient. The constructor registers for activity results and connects.
 * KDServiceConnectionListener then starts a billing check, and KDBillingSupportedListener records
 * the answer in m_BillingStatus, replays stored receipts and runs any restore parked before the
 * answer. Product lookups are cached in m_Products and fetched one ID at a time from
 * m_ProductRequests, so callers retry GetProduct until it stops throwing. Purchases start in
 * BeginPurchase, resolve in onActivityResult, and FinishPurchase keeps their receipts in
 * SharedPreferences until the store answers, with restore and finish work serialised by the
 * dependent queue.
 */
package com.g5e.onestore;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import d.c.b.a.e;
import d.c.b.a.f;
import d.c.b.a.g;
import d.c.b.a.h;
import d.c.b.a.i;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class KDStore implements KDNativeStore.Provider, KDNativeContext.OnResultListener {
    /**
     * Version number passed first to the m_PurchaseClient requests made in this class.
     */
    private static final int API_VERSION = 5;

    private static final String StoreLogID = "KDStore[ONEstore]";
    /**
     * Values of m_BillingStatus: NONE until KDBillingSupportedListener answers, then AVAILABLE on
     * success or UNAVAILABLE on a final error; a RESULT_SERVICE_UNAVAILABLE reply keeps it at NONE
     * while the check is retried.
     */
    private static final int BILLING_STATE_NONE = 0;
    private static final int BILLING_STATE_AVAILABLE = 1;
    private static final int BILLING_STATE_UNAVAILABLE = 2;

    private final KDNativeStore.Context m_Context;
    /**
     * Keys are receipt strings written by FinishPurchase before its request is sent, and only key
     * presence is read. An entry is removed on success, RESULT_ITEM_NOT_OWNED or a security error;
     * leftover keys are replayed after the next successful billing check.
     */
    private final SharedPreferences m_UnfinishedPurchases;
    private String m_PublicKey;
    private String m_AppID;
    private int m_BillingStatus = BILLING_STATE_NONE;
    /**
     * Restore request made while m_BillingStatus is still NONE; KDBillingSupportedListener either
     * runs it or fails it, then clears this field. Only the latest such request is held.
     */
    private RequestImpl m_PendedRestore = null;

    /**
     * Request codes cycle through 2222..3332; the serial starts at LAST so the first
     * generateRequestId call wraps to 2222. The serial is static, so all instances share it.
     */
    private static final int ACTIVITY_REQUEST_CODE_FIRST = 2222;
    private static final int ACTIVITY_REQUEST_CODE_LAST = 3333;
    private static int m_RequestSerialNo = ACTIVITY_REQUEST_CODE_LAST;

    private h m_PurchaseClient;

    /**
     * FIFO of runnables that must run one at a time; index 0 is the one running, and the flag
     * stays true from its start until OnDependentExecuteDone empties the queue.
     */
    private ArrayList<Runnable> m_DependentQueue = new ArrayList<>();
    private boolean m_IsDependentQueueActive = false;

    /**
     * Product IDs asked for but not yet answered; the head is the ID whose query is in flight.
     */
    private final ArrayList<String> m_ProductRequests = new ArrayList<>();
    /**
     * A key mapped to null marks an ID the store reported unavailable or failed to load, which
     * GetProduct turns into an error instead of querying again.
     */
    private final Map<String, ProductImpl> m_Products = new HashMap<>();
    /**
     * Maps activity request codes to requests started by BeginPurchase; a code reused after
     * wrap-around overwrites the older entry.
     */
    private final Map<Integer, RequestImpl> m_Requests = new HashMap<>();

    public KDStore(KDNativeStore.Context context) {
        m_Context = context;
        // The preferences file name is this class's name plus a suffix, private to the app, so
        // stored receipts survive restarts.
        m_UnfinishedPurchases = context.getNative().getActivity().getSharedPreferences(getClass().getName() + ".unfinished", android.content.Context.MODE_PRIVATE);
        JSONObject config = context.getConfig();
        // Without config the key and app ID stay null, but the client is still created and
        // connected below.
        if (config != null) {
            m_PublicKey = config.optString("RSA_KEY");
            m_AppID = config.optString("PID");
        } else {
            Log.e(StoreLogID, "No config for ONEstore service");
        }

        m_PurchaseClient = new h(context.getNative().getActivity(), m_PublicKey);

        // Connect purchase helper service
        context.getNative().onResultListeners.add(this);
        // Once connected, KDServiceConnectionListener starts the billing check that drives the
        // rest of setup.
        m_PurchaseClient.c(new KDServiceConnectionListener(this));
    }

    /**
     * Rebuilds a purchase object from a stored receipt JSON string, reading each field by key and
     * also passing the whole receipt to the builder. Missing keys give empty strings or zero
     * through JSONObject's opt methods; unparseable text is logged and returns null, which callers
     * skip.
     */
    private static i CreatePurchaseDataFromReceipt(String receipt) {
        try {
            JSONObject purchase = new JSONObject(receipt);
            i.b builder = i.k();
            builder.c(purchase.optString("orderId"));
            builder.d(purchase.optString("packageName"));
            builder.e(purchase.optString("productId"));
            builder.i(purchase.optLong("purchaseTime"));
            builder.h(purchase.optInt("purchaseState"));
            builder.j(purchase.optInt("recurringState"));
            builder.g(purchase.optString("purchaseId"));
            builder.b(purchase.optString("developerPayload"));
            builder.k("");
            builder.f(receipt);
            return builder.a();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Appends to the dependent queue and runs the runnable at once only when nothing is running.
     * Otherwise OnDependentExecuteDone starts it later. Example: with the queue empty, A runs now;
     * B, added while A is pending, waits until A's listener calls OnDependentExecuteDone.
     */
    private void DependentExecute(Runnable runnable) {
        m_DependentQueue.add(runnable);
        if (m_IsDependentQueueActive) {
            return;
        }
        // run() may call OnDependentExecuteDone synchronously, and that clears the flag when the
        // queue empties. Setting the flag afterwards would leave it true with nothing queued, and
        // every later runnable would wait forever.
        m_IsDependentQueueActive = true; //NOTE. Do not set the flag after run(). Maybe it will released later.
        runnable.run();
    }

    /**
     * Maps two service codes to localized strings from the context; any other code falls back to
     * its toString() text.
     */
    private String GetErrorDescription(f errorCode) {
        if (errorCode == f.RESULT_SERVICE_UNAVAILABLE) {
            return m_Context.getString("service_offline");
        } else if (errorCode == f.RESULT_BILLING_UNAVAILABLE) {
            return m_Context.getString("service_unavailable");
        } else {
            return errorCode.toString();
        }
    }

    /**
     * Must be called exactly once for each head runnable: it drops the head, then either marks the
     * queue idle or runs the next entry. A second call would drop a runnable that never ran, and a
     * missing call leaves the queue stuck.
     */
    private void OnDependentExecuteDone() {
        m_DependentQueue.remove(0);
        if (m_DependentQueue.isEmpty()) {
            m_IsDependentQueueActive = false;
        } else {
            m_DependentQueue.get(0).run();
        }
    }

    /**
     * Example: the serial starts at 3333, so the first call computes 3334, which is >= 3333 and
     * wraps to 2222. Later calls give 2223 up to 3332, then wrap again, so every result lies in
     * the range onActivityResult accepts.
     */
    private static int generateRequestId() {
        int next = m_RequestSerialNo + 1;
        if (next >= ACTIVITY_REQUEST_CODE_LAST) {
            next = ACTIVITY_REQUEST_CODE_FIRST;
        }
        m_RequestSerialNo = next;
        return next;
    }

    @Override
    public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product) {
        // The request code links the later onActivityResult back to this request through
        // m_Requests.
        int activityRequestCode = generateRequestId();
        final RequestImpl request = new RequestImpl(product.GetID());
        m_Requests.put(activityRequestCode, request);

        // Purchases use e.ALL as the item type, while RestorePurchases queries e.IN_APP and then
        // e.AUTO.
        String itemType = e.ALL.getType();
        // KDPurchaseFlowListener only sets the request's state; onActivityResult is what reports
        // the change.
        m_PurchaseClient.k(API_VERSION, m_Context.getNative().getActivity(), activityRequestCode, product.GetID(), "", itemType, "", "", false, new KDPurchaseFlowListener(request, this));

        return request;
    }

    @Override
    public void Close() {
        m_PurchaseClient.r();
        m_Context.getNative().onResultListeners.remove(this);
    }

    @Override
    public void FinishPurchase(KDNativeStore.Request request, boolean isSuccess) {
        // Only requests in state 0 or 2 that hold purchase data have a receipt, so all other
        // requests are ignored.
        final String receipt = request.GetReceipt();
        if (receipt == null) {
            return;
        }
        // The receipt is stored before the request goes out, so if the app stops before
        // KDConsumeListener removes it, it is replayed after the next successful billing check;
        // commit() writes synchronously.
        m_UnfinishedPurchases.edit().putBoolean(receipt, true).commit();
        final KDStore store = this;
        final KDNativeStore.Request purchaseRequest = request;
        // Queued so it never overlaps restore queries or other finishing requests.
        DependentExecute(new Runnable() {
            @Override
            public void run() {
                // The cast holds for requests this class creates, which are all RequestImpl.
                m_PurchaseClient.d(API_VERSION, ((RequestImpl) purchaseRequest).GetPurchaseData(),
                        new KDConsumeListener(receipt, store));
            }
        });
    }

    @Override
    public String GetAppLink() {
        return "http://onesto.re/" + m_AppID;
    }

    @Override
    public KDNativeStore.Product GetProduct(String productID) {
        // containsKey is used rather than get, so an ID cached as null is told apart from one
        // never asked for.
        if (!m_Products.containsKey(productID)) {
            // Before the billing check answers, nothing is queried and the caller gets the same
            // error as for a pending lookup.
            if (m_BillingStatus == BILLING_STATE_NONE) {
                throw new KDNativeError(5);
            } else if (m_BillingStatus == BILLING_STATE_UNAVAILABLE) {
                throw new KDNativeError(27);
            }

            // Only the first pending ID starts a query; IDs added while it is in flight wait and
            // are sent one by one by KDQueryProductsListener. Example: GetProduct("a") queries
            // [a], then GetProduct("b") only queues b, and b is queried alone once a's answer
            // arrives.
            if (!m_ProductRequests.contains(productID)) {
                m_ProductRequests.add(productID);
                if (m_ProductRequests.size() == 1) {
                    // A clone is passed so later additions to m_ProductRequests do not alter the
                    // list handed to the client.
                    m_PurchaseClient.n(API_VERSION, (ArrayList<String>) m_ProductRequests.clone(), e.ALL.getType(), new KDQueryProductsListener(productID, this));
                }
            }
            // Thrown on every miss, including the call that started the query, so a result is only
            // returned by a later call.
            throw new KDNativeError(5);
        } else {
            KDNativeStore.Product product = m_Products.get(productID);
            if (product == null) {
                throw new KDNativeError(24);
            }
            return product;
        }
    }

    @Override
    public KDNativeStore.Request RestorePurchases() {
        final KDStore store = this;
        // The summary request has no product ID; each restored purchase is reported as its own
        // request by KDQueryPurchaseListener.
        final RequestImpl request = new RequestImpl(null);
        // Any status other than NONE, including UNAVAILABLE, queries right away through the queue.
        if (m_BillingStatus == BILLING_STATE_NONE) {
            m_PendedRestore = request;
        } else {
            DependentExecute(new Runnable() {
                @Override
                public void run() {
                    m_PurchaseClient.p(API_VERSION, e.IN_APP.getType(), new KDQueryPurchaseListener(request, store));
                }
            });
        }
        return request;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Same range generateRequestId produces, so other activity results pass through untouched.
        if (requestCode >= ACTIVITY_REQUEST_CODE_FIRST && requestCode < ACTIVITY_REQUEST_CODE_LAST) {
            RequestImpl request = m_Requests.get(requestCode);
            try {
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK the intent goes to the client, whose answer arrives through the
                    // KDPurchaseFlowListener set in BeginPurchase. Any other result code sets
                    // state 3 with the purchase_canceled text.
                    m_PurchaseClient.h(data);
                } else {
                    request.SetState(3, m_Context.getString("purchase_canceled"));
                }
            } catch (Throwable e) {
                e.printStackTrace();
                request.SetState(1, e.getLocalizedMessage());
            }
            // Reports whatever state the request holds at this point, on both the success and
            // failure paths.
            m_Context.onRequestStateChanged(request);
        }
    }

    @Override
    public String GetTitle() {
        return "ONE Store";
    }

    /**
     * Starts the billing check once the service connects; a disconnect does nothing here.
     */
    private static class KDServiceConnectionListener implements h.q {
        KDStore m_Store;

        KDServiceConnectionListener(KDStore store) {
            m_Store = store;
        }

        @Override
        public void onConnected() {
            m_Store.m_PurchaseClient.i(API_VERSION, new KDBillingSupportedListener(m_Store));
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onErrorNeedUpdateException() {
            h.m(m_Store.m_Context.getNative().getActivity());
        }
    }

    /**
     * Handles each product answer, then queries the next ID still in m_ProductRequests, so lookups
     * run strictly one at a time. m_ProductID is reassigned for each follow-up because this same
     * listener is reused.
     */
    private static class KDQueryProductsListener implements h.n {
        private String m_ProductID;
        private KDStore m_Store;

        KDQueryProductsListener(String productID, KDStore store) {
            m_ProductID = productID;
            m_Store = store;
        }

        /**
         * Sends a one-item list with the head of m_ProductRequests, and does nothing once the list
         * is empty.
         */
        private void TryRequestNextProduct() {
            if (m_Store.m_ProductRequests.isEmpty()) {
                return;
            }
            m_ProductID = m_Store.m_ProductRequests.get(0);
            ArrayList<String> list = new ArrayList<String>();
            list.add(m_ProductID);
            m_Store.m_PurchaseClient.n(API_VERSION, list, e.ALL.getType(), this);
        }

        @Override
        public void onError(f responseCode) {
            Log.e(StoreLogID, "QueryProductsListener " + m_ProductID + " onError: " + responseCode.toString());
            m_Store.m_ProductRequests.remove(m_ProductID);
            // Only RESULT_ITEM_UNAVAILABLE caches the ID as null; other codes leave it uncached,
            // so a later GetProduct queries it again.
            if (responseCode == f.RESULT_ITEM_UNAVAILABLE) {
                m_Store.m_Products.put(m_ProductID, null);
            }
            TryRequestNextProduct();
        }

        @Override
        public void onErrorNeedUpdateException() {
            // The ID is removed without caching, so a later GetProduct queries it again.
            m_Store.m_ProductRequests.remove(m_ProductID);
            h.m(m_Store.m_Context.getNative().getActivity());
        }

        @Override
        public void onErrorRemoteException() {
            m_Store.m_ProductRequests.remove(m_ProductID);
            m_Store.m_Products.put(m_ProductID, null);
            TryRequestNextProduct();
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(StoreLogID, "QueryProductsListener SecurityException");
            m_Store.m_ProductRequests.remove(m_ProductID);
            m_Store.m_Products.put(m_ProductID, null);
            TryRequestNextProduct();
        }

        @Override
        public void onSuccess(List<g> products) {
            m_Store.m_ProductRequests.remove(m_ProductID);
            // An empty reply caches the asked ID as null; otherwise each product is cached under
            // the key ProductImpl.GetID would return.
            if (products.size() == 0) {
                m_Store.m_Products.put(m_ProductID, null);
            }
            for (g product : products) {
                m_Store.m_Products.put(product.g(), new ProductImpl(product));
            }
            TryRequestNextProduct();
        }
    }

    /**
     * Runs a restore in two passes. The first onSuccess reports purchases and queues a second
     * query with e.AUTO using this same listener; the second sets the summary request to state 2
     * and releases the queue. Every error path fails the summary request and releases the queue.
     */
    private static class KDQueryPurchaseListener implements h.o {
        private KDStore m_Store;
        private boolean m_InAppTypeChecked = false;
        private RequestImpl m_Request;

        KDQueryPurchaseListener(RequestImpl request, KDStore store) {
            m_Request = request;
            m_Store = store;
        }

        /**
         * All error callbacks end here, so each query releases the dependent queue once.
         */
        private void OnFail(String errorMsg) {
            m_Request.SetState(1, errorMsg);
            m_Store.m_Context.onRequestStateChanged(m_Request);
            m_Store.OnDependentExecuteDone();
        }

        @Override
        public void onError(f responseCode) {
            Log.e(StoreLogID, "QueryPurchaseListener onError, " + responseCode.toString());
            OnFail(m_Store.GetErrorDescription(responseCode));
        }

        @Override
        public void onErrorNeedUpdateException() {
            OnFail(m_Store.m_Context.getString("service_unavailable"));
            h.m(m_Store.m_Context.getNative().getActivity());
        }

        @Override
        public void onErrorRemoteException() {
            OnFail(m_Store.m_Context.getString("service_unavailable"));
        }

        @Override
        public void onErrorSecurityException() {
            OnFail("Fatal error");
        }

        @Override
        public void onSuccess(List<i> purchaseList, String str) {
            for (i purchaseData : purchaseList) {
                // Each purchase becomes a separate request in state 2 with purchaseData.m() as its
                // product ID, so GetReceipt returns its receipt.
                RequestImpl request = new RequestImpl(purchaseData.m());
                request.SetPurchaseData(purchaseData);
                request.SetState(2, null);
                m_Store.m_Context.onRequestStateChanged(request);
            }

            if (m_InAppTypeChecked) {
                m_Request.SetState(2, null);
                m_Store.m_Context.onRequestStateChanged(m_Request);
                m_Store.OnDependentExecuteDone();
            } else {
                m_InAppTypeChecked = true;
                final KDQueryPurchaseListener listener = this;
                // The follow-up is queued before the current query is released. Example: the queue
                // [this query] becomes [this query, follow-up]; OnDependentExecuteDone then drops
                // the head and runs whatever entry comes next.
                m_Store.DependentExecute(new Runnable() {
                    @Override
                    public void run() {
                        m_Store.m_PurchaseClient.p(API_VERSION, e.AUTO.getType(), listener);
                    }
                });
                m_Store.OnDependentExecuteDone();
            }
        }
    }

    /**
     * Handles the answer for one stored receipt. Each callback releases the dependent queue once,
     * and whether the receipt's preference entry is removed decides if it is replayed later.
     */
    private static class KDConsumeListener implements h.i {
        private String m_Receipt;
        private KDStore m_Store;

        KDConsumeListener(String receipt, KDStore store) {
            m_Receipt = receipt;
            m_Store = store;
        }

        @Override
        public void onError(f responseCode) {
            Log.e(StoreLogID, "ConsumeListener onError, " + responseCode.toString());
            // The queue is released before any retry is scheduled, so other queued work can run
            // during the one-second wait.
            m_Store.OnDependentExecuteDone();

            // RESULT_ITEM_NOT_OWNED drops the stored receipt; codes other than this and
            // RESULT_SERVICE_UNAVAILABLE keep it for replay after the next billing success.
            if (responseCode == f.RESULT_ITEM_NOT_OWNED) {
                // Has been consumed
                m_Store.m_UnfinishedPurchases.edit().remove(m_Receipt).commit();
            } else if (responseCode == f.RESULT_SERVICE_UNAVAILABLE) {
                // Network failed
                final i purchase = CreatePurchaseDataFromReceipt(m_Receipt);
                if (purchase == null) {
                    return;
                }
                //NOTE. Retry after 1 second
                final KDConsumeListener listener = this;
                // new Handler() uses the looper of the thread running this callback.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The retry goes back through the queue behind anything queued meanwhile,
                        // reusing this listener and its receipt.
                        m_Store.DependentExecute(new Runnable() {
                            @Override
                            public void run() {
                                m_Store.m_PurchaseClient.d(API_VERSION, purchase, listener);
                            }
                        });

                    }
                }, 1000);
            }
        }

        @Override
        public void onErrorNeedUpdateException() {
            m_Store.OnDependentExecuteDone();
            h.m(m_Store.m_Context.getNative().getActivity());
        }

        @Override
        public void onErrorRemoteException() {
            // The receipt is kept, so it is retried after the next billing success.
            Log.e(StoreLogID, "ConsumeListener RemoteException");
            m_Store.OnDependentExecuteDone();
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(StoreLogID, "ConsumeListener SecurityException");
            // A security error drops the receipt, so it is not replayed.
            m_Store.m_UnfinishedPurchases.edit().remove(m_Receipt).commit();
            m_Store.OnDependentExecuteDone();
        }

        @Override
        public void onSuccess(i purchaseData) {
            m_Store.m_UnfinishedPurchases.edit().remove(m_Receipt).commit();
            m_Store.OnDependentExecuteDone();
        }
    }

    /**
     * Records whether billing works. On success it replays stored receipts and runs the parked
     * restore; on a final error it fails the parked restore.
     */
    private static class KDBillingSupportedListener implements h.h_2 {
        private KDStore m_Store;

        KDBillingSupportedListener(KDStore store) {
            m_Store = store;
        }

        private void OnBillingUnavailable(String msg) {
            // The status is set first so GetProduct stops waiting and reports unavailability; a
            // parked restore is failed with msg and cleared.
            m_Store.m_BillingStatus = BILLING_STATE_UNAVAILABLE;
            if (m_Store.m_PendedRestore == null) {
                return;
            }
            m_Store.m_PendedRestore.SetState(1, msg);
            m_Store.m_Context.onRequestStateChanged(m_Store.m_PendedRestore);
            m_Store.m_PendedRestore = null;
        }


        @Override
        public void onError(f responseCode) {
            Log.e(StoreLogID, "BillingSupportedListener - OnError: " + responseCode.toString());
            // RESULT_SERVICE_UNAVAILABLE is treated as temporary: the status stays NONE and the
            // check repeats every second with this listener until another answer arrives.
            if (responseCode != f.RESULT_SERVICE_UNAVAILABLE) {
                OnBillingUnavailable(m_Store.GetErrorDescription(responseCode));
            } else {
                //NOTE. Retry after 1 second
                final KDBillingSupportedListener listener = this;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        m_Store.m_PurchaseClient.i(API_VERSION, listener);
                    }
                }, 1000);
            }
        }

        @Override
        public void onErrorNeedUpdateException() {
            OnBillingUnavailable("Need update or install ONEstore service");
            h.m(m_Store.m_Context.getNative().getActivity());
        }

        @Override
        public void onErrorRemoteException() {
            OnBillingUnavailable(m_Store.m_Context.getString("service_unavailable"));
            Log.e(StoreLogID, "BillingSupportedListener RemoteException");
        }

        @Override
        public void onErrorSecurityException() {
            OnBillingUnavailable("Fatal error");
            Log.e(StoreLogID, "BillingSupportedListener SecurityException");
        }

        @Override
        public void onSuccess() {
            m_Store.m_BillingStatus = BILLING_STATE_AVAILABLE;

            // Finish unfinished consumption
            for (String receipt : m_Store.m_UnfinishedPurchases.getAll().keySet()) {
                final i purchase = CreatePurchaseDataFromReceipt(receipt);
                if (purchase == null) {
                    continue;
                }
                final String receiptFinal = receipt;
                m_Store.DependentExecute(new Runnable() {
                    @Override
                    public void run() {
                        m_Store.m_PurchaseClient.d(API_VERSION, purchase,
                                new KDConsumeListener(receiptFinal, m_Store));
                    }
                });
            }

            if (m_Store.m_PendedRestore == null) {
                return;
            }

            // Captured in a final local, so clearing m_PendedRestore below does not affect the
            // queued runnable, which runs after the replayed receipts.
            final RequestImpl request = m_Store.m_PendedRestore;
            m_Store.DependentExecute(new Runnable() {
                @Override
                public void run() {
                    m_Store.m_PurchaseClient.p(API_VERSION, e.IN_APP.getType(),
                            new KDQueryPurchaseListener(request, m_Store));
                }
            });
            m_Store.m_PendedRestore = null;
        }
    }

    /**
     * Sets the purchase request's state without reporting it, since onActivityResult reports.
     * Success stores the purchase data and sets state 0, RESULT_USER_CANCELED sets state 3, and
     * other failures set state 1.
     */
    private static class KDPurchaseFlowListener implements h.m {
        private RequestImpl m_Request;
        private KDStore m_Store;

        KDPurchaseFlowListener(RequestImpl request, KDStore store) {
            m_Request = request;
            m_Store = store;
        }

        @Override
        public void onError(f responseCode) {
            if (responseCode == f.RESULT_USER_CANCELED) {
                m_Request.SetState(3, m_Store.m_Context.getString("purchase_canceled"));
            } else {
                m_Request.SetState(1, m_Store.GetErrorDescription(responseCode));
            }
        }

        @Override
        public void onErrorNeedUpdateException() {
            m_Request.SetState(1, "Need update or install ONEstore service");
            h.m(m_Store.m_Context.getNative().getActivity());
        }

        @Override
        public void onErrorRemoteException() {
            m_Request.SetState(1, m_Store.m_Context.getString("service_unavailable"));
        }

        @Override
        public void onErrorSecurityException() {
            m_Request.SetState(1, "Fatal error");
        }

        @Override
        public void onSuccess(i purchaseData) {
            m_Request.SetPurchaseData(purchaseData);
            m_Request.SetState(0, null);
        }
    }

    /**
     * State starts at -1 and changes only through SetState, which also replaces the error text, so
     * a null message clears an earlier one.
     */
    static class RequestImpl extends KDNativeStore.Request {
        final String m_ProductID;
        private int m_State = -1;
        private i m_PurchaseData = null;
        private String m_Error = null;

        RequestImpl(String productID) {
            m_ProductID = productID;
        }

        @Override
        public String GetLocalizedError() {
            return m_Error;
        }

        @Override
        public Object GetNativeObject() {
            return m_PurchaseData;
        }

        @Override
        public String GetOrderID() {
            // Null until purchase data has been set.
            if (m_PurchaseData == null) {
                return null;
            }
            return m_PurchaseData.l();
        }

        @Override
        public String GetProductID() {
            return m_ProductID;
        }

        i GetPurchaseData() {
            return m_PurchaseData;
        }

        @Override
        public String GetReceipt() {
            // A receipt exists only in states 0 and 2, the states set by KDPurchaseFlowListener
            // and KDQueryPurchaseListener on success; FinishPurchase relies on this to skip other
            // requests.
            if ((m_State == 0 || m_State == 2) && m_PurchaseData != null) {
                return m_PurchaseData.n();
            }
            return null;
        }

        @Override
        public int GetState() {
            return m_State;
        }

        final void SetState(int state, String errorMsg) {
            m_State = state;
            m_Error = errorMsg;
        }

        void SetPurchaseData(i purchaseData) {
            m_PurchaseData = purchaseData;
        }
    }

    /**
     * Wraps a queried product: currency code, icon URL and description return null, and the reward
     * amount is always 0.
     */
    static class ProductImpl extends KDNativeStore.Product {
        final g m_Product;

        ProductImpl(g product) {
            m_Product = product;
        }

        @Override
        public String GetCurrencyCode() {
            return null;
        }

        @Override
        public String GetID() {
            return m_Product.g();
        }

        @Override
        public String GetIconURL() {
            return null;
        }

        @Override
        public String GetLocalizedDescription() {
            return null;
        }

        @Override
        public String GetLocalizedPrice() {
            return m_Product.f();
        }

        @Override
        public String GetLocalizedTitle() {
            return m_Product.h();
        }

        @Override
        public Object GetNativeObject() {
            return m_Product;
        }

        @Override
        public int GetRewardAmount() {
            return 0;
        }
    }
}
