package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app store's billing service (not rebuilt). It answers unpaid: nothing can be
 * bought (getBuyIntent answers 3, billing unavailable, with no BUY_INTENT), and catalogue and
 * purchases stay empty unless a test's own call adds to them. The host registers it for the
 * store's bind intent.
 */
public class StandInBillingStore extends IInAppBillingService.Stub {

    private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    private final ArrayList<String> purchases = new ArrayList<String>();

    public void addProduct(String sku, String price, String title, String description) throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("price", price)
                .put("title", title).put("description", description));
    }

    public void addPurchase(String sku) {
        purchases.add(sku);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) {
                details.add(catalogue.get(sku).toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 3);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Only the item list is filled, and the type and continuation token are ignored. The
        // store's own service also returns purchase data and signature lists.
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(purchases));
        return result;
    }
}
