/**
 * Stand-in for the Play Billing library 2.x (billing service not rebuilt; answers unpaid): connects,
 * finds no purchases, describes products from /billing-catalogue.json, and a purchase flow ends
 * cancelled unless test code sets {@link #purchaseFlow}. Answers arrive on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;

public abstract class BillingClient {

    /** What the user does in a purchase flow: the purchase made, or null when cancelled. */
    public interface PurchaseFlow {
        Purchase purchase(Activity activity, SkuDetails skuDetails);
    }

    /** Seam for test code only; by default every purchase flow is cancelled. */
    public static PurchaseFlow purchaseFlow = (activity, skuDetails) -> null;

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract boolean isReady();

    public abstract void endConnection();

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    /**
     * The context is ignored here, since this client never binds to a billing service, while the
     * library's client connects through it to the Play Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new Unpaid(listener);
        }
    }

    private static final class Unpaid extends BillingClient {
        private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");
        private final Handler main = new Handler(Looper.getMainLooper());
        private final PurchasesUpdatedListener listener;
        private boolean ready;

        Unpaid(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        @Override
        public void startConnection(BillingClientStateListener stateListener) {
            // Here setup always reports OK on the main looper and onBillingServiceDisconnected is
            // never called; the library's connection can fail or drop.
            main.post(() -> {
                ready = true;
                stateListener.onBillingSetupFinished(OK);
            });
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void endConnection() {
            ready = false;
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            // This always returns an empty OK list, while the library returns the purchases the
            // Play Store holds for the user.
            return new Purchase.PurchasesResult(OK, new ArrayList<>());
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // No purchase screen is shown: purchaseFlow decides on the main looper, and its
            // outcome goes to the builder's listener.
            main.post(() -> {
                Purchase purchase = purchaseFlow.purchase(activity, params.getSkuDetails());
                if (purchase == null) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                } else {
                    listener.onPurchasesUpdated(OK, new ArrayList<>(Collections.singletonList(purchase)));
                }
            });
            return OK;
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
            List<SkuDetails> found = new ArrayList<>();
            for (SkuDetails details : catalogue()) {
                if (params.getSkusList().contains(details.getSku()) && details.getType().equals(params.getSkuType())) {
                    found.add(details);
                }
            }
            main.post(() -> detailsListener.onSkuDetailsResponse(OK, found));
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
            main.post(() -> consumeListener.onConsumeResponse(OK, params.getPurchaseToken()));
        }

        private static List<SkuDetails> catalogue() {
            try (InputStream in = BillingClient.class.getResourceAsStream("/billing-catalogue.json")) {
                JSONArray entries = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                List<SkuDetails> list = new ArrayList<>();
                for (int i = 0; i < entries.length(); i++) {
                    list.add(new SkuDetails(entries.getJSONObject(i).toString()));
                }
                return list;
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("billing catalogue unreadable", e);
            }
        }
    }
}
