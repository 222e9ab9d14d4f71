/** Stand-in for the Play Billing library 2.x (billing service not rebuilt; answers unpaid): connection callbacks. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
