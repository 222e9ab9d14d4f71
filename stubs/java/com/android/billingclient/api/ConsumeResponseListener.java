/** Stand-in for the Play Billing library 2.x (billing service not rebuilt; answers unpaid): receives the result of consuming a purchase. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
