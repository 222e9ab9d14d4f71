/** Stand-in for the Play Billing library 2.x (billing service not rebuilt; answers unpaid): receives the outcome of a purchase flow. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
