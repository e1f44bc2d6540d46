// Stand-in for the ONEstore in-app purchase library (a billing service, not rebuilt): a purchase,
// made through its builder.
package d.c.b.a;

public class i {
    String mOrderId, mPackageName, mProductId, mPurchaseId, mDeveloperPayload, mSignature, mOriginalJson;
    long mPurchaseTime;
    int mPurchaseState, mRecurringState;

    public static b k() {
        return new b();
    }

    /** The order id. */
    public String l() {
        return mOrderId;
    }

    /** The product id. */
    public String m() {
        return mProductId;
    }

    /** The original JSON: the receipt. */
    public String n() {
        return mOriginalJson;
    }

    public static class b {
        private final i mPurchase = new i();

        public b c(String orderId) { mPurchase.mOrderId = orderId; return this; }
        public b d(String packageName) { mPurchase.mPackageName = packageName; return this; }
        public b e(String productId) { mPurchase.mProductId = productId; return this; }
        public b i(long purchaseTime) { mPurchase.mPurchaseTime = purchaseTime; return this; }
        public b h(int purchaseState) { mPurchase.mPurchaseState = purchaseState; return this; }
        public b j(int recurringState) { mPurchase.mRecurringState = recurringState; return this; }
        public b g(String purchaseId) { mPurchase.mPurchaseId = purchaseId; return this; }
        public b b(String developerPayload) { mPurchase.mDeveloperPayload = developerPayload; return this; }
        public b k(String signature) { mPurchase.mSignature = signature; return this; }
        public b f(String originalJson) { mPurchase.mOriginalJson = originalJson; return this; }

        public i a() {
            return mPurchase;
        }
    }
}
