/** Stand-in for the Play Billing library 2.x (billing service not rebuilt; answers unpaid): receives product details. */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
