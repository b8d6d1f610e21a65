/*
 * Keeps one shared connection to the Google Play in-app billing service and answers product,
 * purchase and licence queries through it. initInAppBillingService must run first: it stores the
 * context and preferences, then binds asynchronously, and the connection callback sets
 * appBillingService and posts message 0 to the registered handler. getProducts and
 * getPurchasedLicenses make their blocking service calls on new threads and reply through Handler
 * messages. purchaseProduct calls the service on the caller's thread and hands the buy flow to an
 * activity, while hasProduct reads a stored licence value from preferences.
 */
package com.solvavan.rremote.product;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.android.vending.billing.IInAppBillingService;
import com.solvavan.rremote.utils.CustomLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class used to communicate with the different markets.
 * <p/>
 * We have the following two separate ones:
 * - Google
 * - Amazon
 */
public class ProductContext {
    private static final String TAG = "LicenseContext";
    /**
     * hasProduct compares the string stored under this preference key. getPurchasedLicenses treats
     * a stored PRODUCT_PREMIUM_ID under this key as already owned and skips the service.
     */
    public static final String PRODUCT_ATTR = "product_premium_key";
    public static final String PRODUCT_PREMIUM_ID = "premium";
    public static final String PRODUCT_VERIFIED = "license_verified";
    /**
     * Reserved Play test SKUs give fixed responses without a real purchase; getProducts queries
     * only TEST_CANCELED_PRODUCT_ID.
     */
    public static final String TEST_REFUNDED_PRODUCT_ID = "android.test.refunded";
    public static final String TEST_CANCELED_PRODUCT_ID = "android.test.canceled";
    public static final String TEST_PURCHASED_PRODUCT_ID = "android.test.purchased";
    public static final String TEST_UNAVAILABLE_PRODUCT_ID = "android.test.item_unavailable";

    public static final String PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    // Generate your own 20 random bytes, and put them here.
    public static final byte[] SALT = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * These three fields stay null until initInAppBillingService runs. context also serves as the
     * flag that says the service has already been bound.
     */
    private SharedPreferences sharedPreferences;
    private Handler onConnectedHandler;
    private Context context;

    /**
     * The instance is created on the first getInstance call and reused afterwards, so the binding
     * and the stored fields outlive any single activity.
     */
    private static ProductContext licenseContext;

    /**
     * @return the market license context
     */
    public static ProductContext getInstance() {
        if (licenseContext == null) {
            licenseContext = new ProductContext();
        }
        return licenseContext;
    }

    public enum MarketVersion {
        GOOGLE,
        AMAZON
    }

    /**
     * Prevent constructor from being called.
     */
    private ProductContext() {

    }

    /*##############################
    #########GOOGLE  PLAY############
    ###############################*/

    private static final int API_VERSION = 3;
    /**
     * Every billing call uses API version 3 and the inapp item type, so subscriptions are never
     * queried.
     */
    private static final String PURCHASE_TYPE = "inapp";
    /**
     * These are the bundle keys read from service replies: RESPONSE_CODE holds the status, where 0
     * means success, and DETAILS_LIST holds one JSON string per SKU.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    /**
     * This payload string is attached to every buy intent, and the service returns it with the
     * purchase data.
     */
    private static final String DEVELOPER_PAYLOAD = "611439895223318077";

    /**
     * The field is null before the first connection and after a disconnect. getPurchasedLicenses
     * polls until it is set, while getProducts and purchaseProduct call it directly.
     */
    private IInAppBillingService appBillingService;

    /**
     * Connect to the Google Play in app billing service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes a running getPurchasedLicenses poll wait again rather
            // than call a binder that is gone.
            appBillingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // asInterface wraps the raw binder in the AIDL proxy. The handler's empty message with
            // what 0 tells the caller that billing calls can now be made.
            appBillingService = IInAppBillingService.Stub.asInterface(service);
            if (onConnectedHandler != null) {
                onConnectedHandler.sendEmptyMessage(0);
            }
        }
    };

    /**
     * Initiate the Google Play In App Billing Service
     */
    public void initInAppBillingService(Context packageContext, Handler onConnectedHandler) {
        // A non-null context means a bind has already happened. A repeat call then does not bind
        // again; it signals the handler passed in now at once, and the stored handler stays the
        // first one.
        if (context == null) {
            this.onConnectedHandler = onConnectedHandler;
            CustomLog.d(TAG, "Initializing In App Billing Service");
            this.context = packageContext;
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(packageContext);

            // Setting the package limits the bind to the Play Store app and makes the intent
            // explicit, which service binding requires.
            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // bindService returns before the connection exists, and the result arrives later in
            // serviceConnection. BIND_AUTO_CREATE starts the service if it is not already running.
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            onConnectedHandler.sendEmptyMessage(0);
            CustomLog.w(TAG,"In App Billing Service has already been bound");
        }
    }

    public void closeInAppBillingService() {
        // Closing before initialization throws. context is not cleared here, so a later
        // initInAppBillingService call takes the already-bound branch and does not bind again.
        if (context == null) {
            throw new UnsupportedOperationException("The context must be initialized before it can be closed.");
        } else {
            if (serviceConnection != null) {
                CustomLog.d(TAG,"Closing In App Billing Service");
                context.unbindService(serviceConnection);
            }
        }
    }

    /**
     * Retrieves google play product information.
     *
     * @param dataHandler - receives the parsed products.
     */
    public void getProducts(final Handler dataHandler) {
        // getSkuDetails is a blocking remote call, so it runs on a new thread; appBillingService
        // must already be connected.
        new Thread(new Runnable() { // Runs off the UI thread
            public void run() {
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add(TEST_CANCELED_PRODUCT_ID);

                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                try {
                    Bundle skuDetails = appBillingService.getSkuDetails(API_VERSION, context.getPackageName(),
                            PURCHASE_TYPE, querySkus);
                    // Only response 0 leads to products being built. Any other code ends the
                    // thread without sending a message to dataHandler.
                    int response = skuDetails.getInt(RESPONSE_CODE);
                    if (response == 0) {
                        CustomLog.d(TAG,"Evaluating available licenses");

                        ArrayList<String> responseList = skuDetails.getStringArrayList(DETAILS_LIST);

                        // Convert the license IDs to product objects.
                        ArrayList<Product> products = new ArrayList<Product>();
                        CustomLog.d(TAG,"Google play services returned: " + responseList.size());
                        for (String thisResponse : responseList) {
                            // Each detail entry is a JSON string. A missing productId, price,
                            // title or description throws JSONException, which stops the parsing
                            // and is only logged.
                            JSONObject object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            String price = object.getString("price");
                            String name = object.getString("title");
                            String description = object.getString("description");

                            Product product = new Product(sku, price);
                            product.setDescription(description);
                            product.setName(name);

                            products.add(product);
                            CustomLog.d(TAG,"Received license from play services: " + product.toString());
                            Message message = new Message();
                            Bundle data = new Bundle();
                            // dataHandler reads the list under the key products.
                            data.putSerializable("products", products);
                            message.setData(data);
                            dataHandler.sendMessage(message);
                        }
                    }
                } catch (RemoteException e) {
                    CustomLog.e(TAG,"Could not connect to play services",e);

                } catch (JSONException e) {
                    CustomLog.e(TAG,"Could not parse play service response",e);
                }
            }
        }).start();
    }

    /**
     * This runs on the caller's thread and needs a connected appBillingService. Here context is
     * the activity that will receive the purchase result.
     */
    public void purchaseProduct(String productCode, Activity context) {
        Bundle buyIntentBundle = null;
        try {
            buyIntentBundle = appBillingService.getBuyIntent(API_VERSION, context.getPackageName(),
                    productCode, PURCHASE_TYPE, DEVELOPER_PAYLOAD);
            if (buyIntentBundle == null) {
                CustomLog.e(TAG, "buyIntentBundle is null");
                return;
            }
            // BUY_INTENT holds the PendingIntent that opens the Play purchase screen. If it is
            // absent, the method returns silently.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null) {
                try {
                    // Request code 1001 comes back in the activity's onActivityResult, which must
                    // check for it. The three zeros are flagsMask, flagsValues and extraFlags, so
                    // no intent flags change.
                    context.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0));
                } catch (IntentSender.SendIntentException e) {
                    CustomLog.e(TAG,"Could not start intent",e);
                }
            }
        } catch (RemoteException e) {
            CustomLog.e(TAG,"Could not purchase license",e);
        }
    }

    /**
     * Retrieves the purchased product IDs for this app.
     *
     * @param dataHandler a message handler for returning the data
     */
    public void getPurchasedLicenses(final Handler dataHandler) {
        // A licence already stored in preferences is answered at once on the calling thread with
        // the single id premium, and the service is not contacted.
        if (Boolean.TRUE.equals(hasProduct(PRODUCT_ATTR, PRODUCT_PREMIUM_ID))) {
            Message message = new Message();
            Bundle data = new Bundle();
            ArrayList<String> productIds = new ArrayList<String>();
            productIds.add(PRODUCT_PREMIUM_ID);
            data.putSerializable("productIds", productIds);
            message.setData(data);
            dataHandler.sendMessage(message);
        } else {
            new Thread(new Runnable() { // Runs off the UI thread
                public void run() {
                    try {
                        Message message = null;
                        // Keep trying until the purchases have been retrieved
                        while (true) {
                            // While the asynchronous bind has not completed, the loop sleeps 500
                            // ms and checks again, with no limit on the number of attempts.
                            if(appBillingService == null){
                                CustomLog.d(TAG, "billing service was null, going to retry to get purchases in a few seconds");
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            else {
                                // A null continuation token asks for the first page of owned
                                // items.
                                Bundle ownedItems = appBillingService.getPurchases(API_VERSION, context.getPackageName(),
                                        PURCHASE_TYPE, null);
                                int response = ownedItems.getInt(RESPONSE_CODE);
                                // On a non-zero response, message stays null and the loop calls
                                // getPurchases again at once, without the 500 ms pause.
                                if (response == 0) {
                                    ArrayList<String> ownedSkus =
                                            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                                    CustomLog.d(TAG,"Evaluating purchased licenses");
                                    ArrayList<String> productIds = new ArrayList<String>();
                                    // A missing item list still produces a message carrying an
                                    // empty productIds list, so the caller still gets a reply.
                                    if (ownedSkus != null) {
                                        CustomLog.d(TAG,"Owned Skues: " + ownedSkus.size());
                                        for (int i = 0; i < ownedSkus.size(); ++i) {
                                            String sku = ownedSkus.get(i);
                                            productIds.add(sku);
                                        }
                                    }
                                    message = new Message();
                                    Bundle data = new Bundle();
                                    data.putSerializable("productIds", productIds);
                                    message.setData(data);
                                }
                            }
                            // The loop ends only after a message is built. A RemoteException
                            // instead ends the thread with no reply.
                            if(message != null) {
                                dataHandler.sendMessage(message);
                                return;
                            }
                        }
                    } catch (RemoteException e) {
                        CustomLog.e(TAG,"Could not purchase license",e);
                    }
                }
            }).start();
        }
    }

    /*##############################
    #########AMAZON MARKET ##########
    ###############################*/

    /**
     * Always returns Google.
     *
     * @return - the version supplied by Google
     */
    public MarketVersion getMarketVersion() {
        // This always returns GOOGLE; nothing in the class selects the other constant.
        return MarketVersion.GOOGLE;
    }



    /*##############################
    #########INTERNAL ################
    ###############################*/

    /**
     * Check if the license is already stored within sharedPreferences.
     * @return true if the given product id is stored under the given attribute
     */
    public Boolean hasProduct(String attributeName, String attributeValue) {
        // sharedPreferences is assigned only by initInAppBillingService, so that call must come
        // first. The result is true only when the stored string equals attributeValue exactly.
        // With premium stored under PRODUCT_ATTR, hasProduct(PRODUCT_ATTR, PRODUCT_PREMIUM_ID) is
        // true; with nothing stored it is false.
        Boolean hasLicense = false;
        String license = sharedPreferences.getString(attributeName, null);
        CustomLog.d(TAG,"Found license: " + license + " in preferences.");

        if (license != null) {
            if (attributeValue.equals(license)) {
                hasLicense = true;
            }
        }
        return hasLicense;
    }
}
