/*
 * Fetches in-app product prices from the Play billing service and caches them for native code.
 * Init binds the billing service, and the connection callback stores the binder in the static
 * mService. GetPrices splits a "|"-separated SKU string and starts a background task. That task
 * queries the product details, fills the static price map and reports through the native
 * successRetrieve and failedRetrieve callbacks. GetPrice, ArePricesRetrieved and
 * IsPricesRetrievalInProgress then read that shared static state.
 */
package com.g5e;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class BillingHelper {

    String TAG = "LFNF2P JNI BH";

    /**
     * Null until onServiceConnected runs, and null again after a disconnect; a price query made
     * while it is null reports failedRetrieve at once.
     */
    static IInAppBillingService mService;
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    static ArrayList<String> mSkuList;
    /**
     * Entries are only added or overwritten, never removed, so prices from earlier fetches stay in
     * the map.
     */
    static Map<String, String> mPricesMap; //<productId,price>
    /**
     * True only while the background query runs; it is set inside the task, so it still reads
     * false between execute and the task starting.
     */
    static boolean mStartPricesDownload;

    public BillingHelper()
    {
        Log.i(TAG, "onCreate");
        Init();
    }

    /**
     * Returns true once the task is started, not when prices arrive; the outcome comes later
     * through the native callbacks.
     */
    boolean GetPrices(String strSkus)
    {
        if( mServiceConn == null)
        {
            Init();
            return false;
        }
        Log.d(TAG, "Java GetPrices");
        mSkuList = ParamsToList(strSkus);
        new GetPricesFromGoogle().execute();
        return true;
    }

    // callbacks to native code on success/failed received prices
    public native void successRetrieve();
    public native void failedRetrieve();

    private class GetPricesFromGoogle extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the AsyncTask worker thread, so both native callbacks are called off the
            // main thread.
            if( mService == null)
            {
                failedRetrieve();
                return  null;
            }
            mStartPricesDownload = true;

            Bundle querySkus = new Bundle();
            Log.i(TAG,"mSkuList.size = "+mSkuList.size());
            querySkus.putStringArrayList("ITEM_ID_LIST", mSkuList);
            try {
                // Queries with API version 3 for "inapp" products of this app's package.
                Bundle skuDetails = mService.getSkuDetails(3,MainActivity.m_MainContext.getPackageName(), "inapp", querySkus);
                if(skuDetails.getInt("RESPONSE_CODE") == 0)
                {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String productId = object.getString("productId");
                        String price = object.getString("price");
                        Log.i(TAG,"productId = "+productId+ " price = "+price);
                        mPricesMap.put(productId, price);
                    }
                }
                else
                {
                    failedRetrieve();
                }
                // Success is reported whenever the map holds any entry, which can include prices
                // kept from an earlier fetch even after a non-zero response code has already
                // reported failure.
                if(mPricesMap.size() > 0)
                {
                    successRetrieve();
                }
            }
            catch (Exception ex)
            {
                failedRetrieve();
                ex.printStackTrace();
            }
            // Cleared after both the normal path and the exception path.
            mStartPricesDownload = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Unknown ids yield an empty string rather than null.
     */
    String GetPrice(String productId)
    {
        Log.i(TAG,"Get price for "+productId);
        String result = mPricesMap.get(productId);
        Log.i(TAG,"Result "+result);
        if(result == null){
            return "";
        }
        return result;
    }

    boolean IsPricesRetrievalInProgress(){
        return mStartPricesDownload;
    }
    boolean ArePricesRetrieved(){
        return mPricesMap.size() > 0;
    }

    /**
     * Example: "gold|gems" gives [gold, gems]; StringTokenizer skips empty tokens, so "a||b" gives
     * [a, b] and an empty string gives an empty list.
     */
    private ArrayList<String> ParamsToList(String str){
        ArrayList<String> result = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(str, "|");
        Log.d(TAG, "Creating List from params");
        int size = st.countTokens();
        for (int i =0; i<size; ++i){
            String item = st.nextToken();
            result.add(item);
            Log.d(TAG, "Added: "+item );
        }
        return result;
    }

    /**
     * Binds with BIND_AUTO_CREATE through the shared main context; the map is created only on the
     * first call because it is static and shared by all instances.
     */
    void Init(){
        Log.i(TAG, "Init");
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        MainActivity.m_MainContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        if(mPricesMap == null)
        {
            mPricesMap = new HashMap<>();
        }
    }
    boolean HasConnectivity(){
        ConnectivityManager cm = (ConnectivityManager) MainActivity.m_MainContext.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available.
        return  netInfo != null && netInfo.isConnectedOrConnecting();
    }
    /**
     * Unbinds the connection that Init registered.
     */
    protected void onDestroy() {
        if (mServiceConn != null) {
            MainActivity.m_MainContext.unbindService(mServiceConn);
        }
    }
}
