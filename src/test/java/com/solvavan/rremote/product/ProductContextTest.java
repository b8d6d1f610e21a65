/*
 * Checks ProductContext, the singleton from getInstance, against a billing store that the tests
 * fill through store. Each call answers by sending a Message to the given Handler, and the
 * recorder collects that message's data Bundle on the main looper. initInAppBillingService must
 * come before closeInAppBillingService. A premium key already in the default shared preferences
 * answers license queries without the store.
 */
package com.solvavan.rremote.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.solvavan.rremote.AppTestSupport;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductContextTest extends AppTestSupport {

    private final List<Bundle> messages = new ArrayList<Bundle>();
    private final Handler recorder = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            messages.add(message.getData());
        }
    };

    /**
     * Remembers the count before waiting, so it returns the first message that arrives after the
     * call rather than an earlier one.
     */
    private Bundle nextMessage() throws Exception {
        final int count = messages.size();
        waitFor(() -> messages.size() > count);
        return messages.get(count);
    }

    @Test
    public void storeCallsAnswerFromTheBoundStore() throws Exception {
        ProductContext productContext = ProductContext.getInstance();
        try {
            productContext.closeInAppBillingService();
            fail("closing before binding must fail");
        } catch (UnsupportedOperationException expected) {
        }
        productContext.initInAppBillingService(app, recorder);
        // This first message only signals that binding finished, and the market version is read
        // after it.
        nextMessage();
        assertEquals(ProductContext.MarketVersion.GOOGLE, productContext.getMarketVersion());

        store.addProduct(ProductContext.TEST_CANCELED_PRODUCT_ID, "$1.00", "Donation", "A small donation");
        productContext.getProducts(recorder);
        // The string form of the products entry must show the SKU and price taken from the store's
        // catalogue.
        assertTrue(nextMessage().getSerializable("products").toString().contains("sku=android.test.canceled, price=$1.00"));

        productContext.getPurchasedLicenses(recorder);
        // With no purchases the answer is an empty list, not a missing entry.
        assertEquals(new ArrayList<String>(), nextMessage().getSerializable("productIds"));
        store.addPurchase("premium");
        productContext.getPurchasedLicenses(recorder);
        assertEquals(Arrays.asList("premium"), nextMessage().getSerializable("productIds"));

        productContext.closeInAppBillingService();
        // Closing unbinds exactly one service connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void storedPremiumKeyAnswersWithoutTheStore() throws Exception {
        ProductContext productContext = ProductContext.getInstance();
        productContext.initInAppBillingService(app, recorder);
        assertFalse(productContext.hasProduct(ProductContext.PRODUCT_ATTR, ProductContext.PRODUCT_PREMIUM_ID));
        // commit writes synchronously, so hasProduct sees the key at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ProductContext.PRODUCT_ATTR, ProductContext.PRODUCT_PREMIUM_ID).commit();
        assertTrue(productContext.hasProduct(ProductContext.PRODUCT_ATTR, ProductContext.PRODUCT_PREMIUM_ID));
        productContext.getPurchasedLicenses(recorder);
        // The stored key alone yields premium, with nothing added to the store.
        assertEquals(Arrays.asList("premium"), nextMessage().getSerializable("productIds"));
        // a second binding only signals its handler
        productContext.initInAppBillingService(app, recorder);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }
}
