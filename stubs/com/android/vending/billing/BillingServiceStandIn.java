// Stand-in for the Play Store's billing service (a billing service, not rebuilt): it answers price
// queries from its catalogue, which starts empty and only a test's own call fills. It sells nothing.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    /** Price by product id. */
    public final Map<String, String> catalogue = new HashMap<>();

    /** A JSON detail for each id under ITEM_ID_LIST that the catalogue knows; other ids are left out. */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        if (apiVersion < 3 || !"inapp".equals(type)) {
            result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return result;
        }
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (catalogue.containsKey(id)) {
                    // Each detail carries only productId and price, while the Play Store's details
                    // also hold type, title and description.
                    details.add(new JSONObject().put("productId", id).put("price", catalogue.get(id)).toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }
}
