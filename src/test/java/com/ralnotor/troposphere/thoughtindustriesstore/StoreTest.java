/*
 * Checks in-app purchases through the store's action URLs and its order API helpers. Product
 * details come from the billing client, a purchase goes through the replaceable
 * BillingClient.purchaseFlow, and failures are also posted as ti_store.error notifications, which
 * Errors collects. orderBodyAndCheck builds the order body from a purchase and its details; check
 * then runs checkOrder and waits for its error or valid callback.
 */
package com.ralnotor.troposphere.thoughtindustriesstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.start.AppDriver;
import com.ralnotor.troposphere.thoughtindustriesstore.api.ApiKt;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;

import org.jsonmap.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private static final String ACTION = "action://thoughtindustriesstore/";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    /**
     * Collects the error_message of each ti_store.error notification once bound.
     */
    public static class Errors {
        final List<String> messages = new ArrayList<>();

        @NotificationMethod("ti_store.error")
        public void error(NotificationCenter.AppMessage m) {
            messages.add(m.getExtra().getString("error_message"));
        }
    }

    /**
     * Builds a Purchase from JSON and a signature string; the constructor can throw a checked
     * exception, which is rethrown unchecked so the helper can be used inside expressions.
     */
    private static Purchase purchase(String sku) {
        try {
            return new Purchase("{\"productId\":\"" + sku + "\",\"orderId\":\"GPA.1\",\"purchaseTime\":1700000000000,"
                    + "\"purchaseToken\":\"tok\"}", "c2lnbmF0dXJl");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void productDetailsThroughActionUrl() {
        AppDriver app = AppDriver.start();
        // Of three ids, the unknown one is dropped, and the two known ones come back in the order
        // asked.
        CacheResponse r = app.request(ACTION + "get_products_details?products_ids=[\"course_pharmacology_101\",\"bundle_primary_care\",\"course_none\"]");
        assertEquals(200, r.getStatusCode());
        JSONObject list = new JSONObject("{\"v\":" + r.getStringValue() + "}");
        assertEquals(2, list.getJSONArray("v").size());
        assertEquals("course_pharmacology_101 $19.99", list.searchString("v[0].product_id") + " " + list.searchString("v[0].price"));
        assertEquals("Primary Care Bundle", list.searchString("v[1].title"));
        r = app.request(ACTION + "get_products_details?products_ids=[\"course_none\"]");
        // When no id is known, the answer is 400 with "No valid products".
        assertEquals(400, r.getStatusCode());
        assertEquals("No valid products", r.getJSONResources().getString("error"));
        // no billing while the app is in the background
        app.toBackground();
        r = app.request(ACTION + "get_products_details?products_ids=[\"course_pharmacology_101\"]");
        assertEquals("500 Billing is not available", r.getStatusCode() + " " + r.getJSONResources().getString("error"));
    }

    @Test
    public void purchaseEndsUnpaidAndAPaidOneIsRefusedAtTheSignature() {
        AppDriver app = AppDriver.start();
        Errors errors = new Errors();
        NotificationCenter.bind(errors);
        // The default purchase flow ends cancelled: the answer is 400, and the notification
        // carries code 1.
        CacheResponse r = app.request(ACTION + "do_in_app_purchase?product_id=course_pharmacology_101");
        assertEquals(400, r.getStatusCode());
        assertEquals("User canceled", r.getJSONResources().getString("error"));
        assertEquals("[code: 1, message: User canceled]", errors.messages.toString());

        errors.messages.clear();
        // The flow is swapped for one that returns a purchase of the requested sku; it is restored
        // in finally so other tests keep the default.
        BillingClient.PurchaseFlow before = BillingClient.purchaseFlow;
        BillingClient.purchaseFlow = (activity, details) -> purchase(details.getSku());
        try {
            r = app.request(ACTION + "do_in_app_purchase?product_id=course_pharmacology_101");
        } finally {
            BillingClient.purchaseFlow = before;
        }
        assertEquals(400, r.getStatusCode());
        // That purchase fails the signature check, so it is skipped and the request answers 400.
        assertTrue(errors.messages.toString(), errors.messages.get(0).endsWith("but signature is bad. Skipping..."));
    }

    @Test
    public void orderBodyAndCheck() throws Exception {
        AppDriver app = AppDriver.start();
        // Mod holds the store's order settings, taken from its controller.
        Mod mod = ((ThoughtIndustriesStoreController) app.activity.getNavigationManager()
                .getController("thoughtindustriesstore")).getMod();
        // The SubscriberId in the body is read from ti_login.user.haymarket_id.
        Environment.env.put("ti_login", new JSONObject("user", new JSONObject("haymarket_id", "HM-7")));
        SkuDetails details = new SkuDetails("{\"productId\":\"bundle_primary_care\",\"type\":\"inapp\",\"price\":\"$49.99\"}");
        JSONObject body = ApiKt.body(mod, purchase("bundle_primary_care"), details);
        // The bundle_ prefix selects BundleId with the prefix removed and underscores turned into
        // hyphens. The price "$49.99" becomes 49.99, orderId and purchaseToken become the
        // transaction fields, and purchaseTime in milliseconds is written as a UTC ISO time.
        assertEquals("{\"SubscriberId\":\"HM-7\",\"BundleId\":\"primary-care\",\"PurchasePrice\":49.99,"
                + "\"AppTransactionId\":\"GPA.1\",\"AppTransactionDetail\":\"tok\",\"PurchaseDate\":\"2023-11-14T22:13:20Z\","
                + "\"Platform\":\"Android\"}", body.toString());
        // The course_ prefix selects CourseId in the same way: course_cardiology_update gives
        // cardiology-update.
        assertEquals("cardiology-update", ApiKt.body(mod, purchase("course_cardiology_update"), details).get("CourseId"));

        // null means checkOrder called its valid callback.
        assertEquals(null, check(app, mod, body));
        body.put("PurchasePrice", 9.99);
        // A changed price makes the server answer with an invalid message.
        CacheResponse invalid = check(app, mod, body);
        assertTrue(invalid.getStringValue(), invalid.getStringValue().contains("invalid"));
        body.put("PurchasePrice", 49.99);
        // A Mod with the same URL and client id but a different secret is refused with 401.
        Mod stranger = new Mod();
        stranger.setOrderWsUrl(mod.getOrderWsUrl());
        stranger.setHmApiClientId(mod.getHmApiClientId());
        stranger.setHmApiSecret("another-secret-0123456789abcdef0123456789");
        assertEquals(401, check(app, stranger, body).getStatusCode());
    }

    /** The error checkOrder reports, or null when the order was valid. */
    private static CacheResponse check(AppDriver app, Mod mod, JSONObject body) {
        // A one-slot holder that either callback writes: the error response, or "valid".
        Object[] outcome = new Object[1];
        ApiKt.checkOrder(mod, body, r -> outcome[0] = r, () -> {
            outcome[0] = "valid";
            return Unit.INSTANCE;
        });
        app.waitFor(() -> outcome[0] != null);
        // The "valid" string maps to null; otherwise the error response is returned.
        return outcome[0] instanceof CacheResponse ? (CacheResponse) outcome[0] : null;
    }
}
