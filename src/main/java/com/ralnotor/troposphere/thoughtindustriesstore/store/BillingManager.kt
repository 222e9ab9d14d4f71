/*
 * Wraps a Play Billing client for the store controller: it connects on creation, loads owned
 * in-app purchases, queries product details, launches purchase flows and consumes purchases.
 * Billing calls go through executeServiceRequest, which runs the action at once when connected, or
 * else starts a connection and runs it only if setup returns OK. Purchases from both the query and
 * the update listener pass through handlePurchase, which keeps only signature-verified ones in the
 * shared purchases list before the controller is told. buy stores a one-shot callback and an error
 * listener that onPurchasesUpdated reads. Failures are posted as "ti_store.error" notifications
 * and, where a listener exists, answered with a 400 JSON error response.
 */
package com.ralnotor.troposphere.thoughtindustriesstore.store

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.tabersstore.billing.Security
import com.ralnotor.troposphere.thoughtindustriesstore.Mod
import com.ralnotor.troposphere.thoughtindustriesstore.ThoughtIndustriesStoreController
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.setError
import com.ralnotor.troposphere.utils.setResponse
import java.io.IOException
import java.net.HttpURLConnection
import org.jsonmap.JSONArray

/**
 * Log tag for verified purchases.
 */
private const val TAG = "BillingManager"

// Define BILLING_MANAGER_NOT_INITIALIZED additional to BillingClient response codes.
const val BILLING_MANAGER_NOT_INITIALIZED = -1

/**
 * Public key handed to Security.verifyPurchase for every signature check.
 */
private val BASE_64_ENCODED_PUBLIC_KEY = Utils.rand()

class BillingManager(internal val controller: ThoughtIndustriesStoreController): PurchasesUpdatedListener {

    // Set in init and cleared by destroy; the !! calls in queryPurchases and getSkuDetails need it
    // still set when they run.
    private var billingClient: BillingClient? = null

    // True only between an OK setup and a disconnect; executeServiceRequest uses it to decide
    // whether to connect first.
    private var isConnected: Boolean = false

    // Written by buy and taken by the next onPurchasesUpdated, which clears it before handling so
    // it fires at most once.
    private var purchaseCallback: ((Purchase) -> Unit)? = null
    private var purchaseErrorListener: NavigationManager.ActionRequestListener? = null

    // Verified purchases from the latest query or update only; cleared and rebuilt each time
    // before being passed to controller.onPurchasesUpdated.
    private val purchases = ArrayList<Purchase>()

    // Last setup response code; stays -1 until the first setup finishes.
    private var billingClientResponseCode=BILLING_MANAGER_NOT_INITIALIZED

    interface BillingUpdatesListener {
        fun onPurchasesUpdated(purchases: List<Purchase>) {}
    }

    init {
        // Create the client and load the existing purchases once connected.
        billingClient =
            BillingClient.newBuilder(controller.activity).setListener(this).enablePendingPurchases()
                .build()
        // This first connection has no listener, so a failed setup only posts a notification.
        startServiceConnection { queryPurchases() }
    }

    private fun queryPurchases() {
        executeServiceRequest {
            billingClient!!.apply {
                // Synchronous query of owned purchases of the in-app type.
                val queryResult: Purchase.PurchasesResult = queryPurchases("inapp")
                onQueryPurchasesFinished(queryResult)
            }
        }
    }

    /**
     * Handle a result from querying of purchases and report an updated list to the listener
     */
    private fun onQueryPurchasesFinished(result: Purchase.PurchasesResult) {
        // The null check covers destroy being called before the query finishes.
        if (billingClient != null && result.responseCode == BillingClient.BillingResponseCode.OK) {
            purchases.clear()
            // Purchases with bad signatures are posted as errors and left out, so the controller
            // can get fewer purchases than the query returned.
            for (purchase in result.purchasesList) {
                handlePurchase(purchase)
            }
            controller.onPurchasesUpdated(purchases)
        } else {
            postError(result.billingResult)
        }
    }

    /**
     * Start a purchase flow
     */
    fun buy(details: SkuDetails, errorListener: NavigationManager.ActionRequestListener?, callback: (Purchase) -> Unit) {
        // Replaces any earlier pending callback and listener, so an unfinished earlier buy no
        // longer hears its result.
        this.purchaseCallback = callback
        this.purchaseErrorListener = errorListener
        executeServiceRequest(errorListener) {
            val flowParams =
                BillingFlowParams.newBuilder().setSkuDetails(details).build()
            // The purchase outcome arrives later through onPurchasesUpdated, which uses the
            // callback set above.
            billingClient?.launchBillingFlow(controller.activity, flowParams)
        }
    }

    /**
     * Clean resources
     */
    fun destroy() {
        // The connection is ended and the client dropped only when the client is ready.
        if ((billingClient?.isReady == true)) {
            billingClient!!.endConnection()
            billingClient = null
        }
    }

    // On OK setup the action runs; on failure it is dropped and listener gets a 400 error
    // response.
    private fun startServiceConnection(listener: NavigationManager.ActionRequestListener? = null, action: (() -> Unit)) {
        billingClient?.let {
            it.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    val responseCode = billingResult.responseCode
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        // The billing client is ready.
                        isConnected = true
                        action.invoke()
                    } else {
                        postError(billingResult)
                        listener.setResponse(errorResponse(billingResult))
                    }
                    // Recorded after the action has run, so the action still sees the previous
                    // code.
                    billingClientResponseCode = responseCode
                }

                override fun onBillingServiceDisconnected() {
                    isConnected = false
                }
            })
        }
    }

    // Runnable overload used by getSkuDetails; note the listener comes second here.
    private fun executeServiceRequest(runnable: Runnable, listener: NavigationManager.ActionRequestListener? = null) {
        executeServiceRequest(listener) { runnable.run() }
    }

    // When not connected, the action runs only after setup finishes with OK. If setup fails, the
    // action is dropped, an error notification is posted and listener gets the error. Each call
    // while disconnected starts a new connection attempt.
    private fun executeServiceRequest(listener: NavigationManager.ActionRequestListener? = null, action: () -> Unit) {
        if (isConnected) {
            action()
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(listener, action)
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        // Only IOException maps to false; any other exception from the check propagates.
        return try {
            Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Verifies a purchase and records it if its signature is valid
     */
    private fun handlePurchase(purchase: Purchase): Boolean {
        // The purchase's raw JSON is checked against its signature with the key above.
        if (!verifyValidSignature(purchase.originalJson, purchase.signature)) {
            postError("Got a purchase: $purchase; but signature is bad. Skipping...")
            return false
        }

        Log.d(TAG, "Got a verified purchase: $purchase")

        purchases.add(purchase)
        return true
    }

    fun getSkuDetails(sku: String, listener: NavigationManager.ActionRequestListener? = null, callback: (SkuDetails) -> Unit) {
        executeServiceRequest(Runnable {
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(listOf(sku)).setType(BillingClient.SkuType.INAPP)
            billingClient!!.querySkuDetailsAsync(params.build()
            ) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Exactly one result is required: an unknown sku gives an empty list, which
                    // posts "Requested product was not found" and sends the listener a 400 with
                    // the store's noValidProducts text.
                    if (skuDetailsList.size == 1) {
                        callback.invoke(skuDetailsList[0])
                    } else {
                        val text = "Requested product was not found: $sku"
                        postError(text)
                        listener.setError((controller.mod as Mod).lang.noValidProducts, 400)
                    }
                } else {
                    postError(billingResult)
                    listener.setResponse(errorResponse(billingResult))
                }
            }
        }, listener)
    }

    fun getSkuDetails(skus: JSONArray, listener: NavigationManager.ActionRequestListener? = null, callback: (List<SkuDetails>) -> Unit) {
        executeServiceRequest(Runnable {
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skus.toStringList()).setType(BillingClient.SkuType.INAPP)
            billingClient!!.querySkuDetailsAsync(params.build()
            ) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Unlike the single-sku version, an empty result only answers the listener and
                    // posts no notification.
                    if (skuDetailsList.isEmpty()) {
                        listener.setError((controller.mod as Mod).lang.noValidProducts, 400)
                    } else {
                        callback.invoke(skuDetailsList)
                    }
                } else {
                    postError(billingResult)
                    listener.setResponse(errorResponse(billingResult))
                }
            }
        }, listener)
    }

    // Each element is cast to String, so a non-string entry throws ClassCastException.
    private fun JSONArray.toStringList(): List<String> {
        val result = arrayListOf<String>()
        for (i in this) {
            result.add(i as String)
        }
        return result
    }

    private fun errorResponse(billingResult: BillingResult): CacheResponse {
        // Body uses the "error" key with the client's debugMessage; the status is set to 400
        // below.
        val response = CacheResponse.jsonResponse(Utils.json("error", billingResult.debugMessage))
        response.statusCode = HttpURLConnection.HTTP_BAD_REQUEST
        return response
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchasesList: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode
        // Example: OK with two purchases, first badly signed, callback pending: the first is
        // skipped with an error, the second posts "ti_store.purchase_succeed", reaches the
        // callback and returns. OK with no callback: the controller gets the list and nothing else
        // happens. OK with a callback but nothing verified: the controller is updated, then the
        // error path runs. Any other code goes straight to the error path.
        val purchaseCallbackCopy = purchaseCallback
        purchaseCallback = null
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // Only this update's purchases are handed on; earlier ones were handled already.
            purchases.clear()
            purchasesList?.forEach { purchase ->
                if (handlePurchase(purchase)) {
                    if (purchaseCallbackCopy != null) {
                        NotificationCenter.postNotification("ti_store.purchase_succeed")
                        purchaseCallbackCopy.invoke(purchase)
                        // Returning here skips the controller update and any later purchases in
                        // the list.
                        return
                    }
                }
            }
            // Reached when no callback is pending or no purchase verified. Only a pending buy()
            // hears of the error.
            controller.onPurchasesUpdated(purchases)
            if (purchaseCallbackCopy == null) return
        }
        postError(billingResult)
        // purchaseErrorListener is not cleared, so it stays the one from the last buy.
        purchaseErrorListener.setResponse(errorResponse(billingResult))
    }

    fun consume(purchase: Purchase) {
        executeServiceRequest {
            val params =
                ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                    .setDeveloperPayload(purchase.developerPayload).build()
            // The consume result is not reported to anyone.
            billingClient?.consumeAsync(params) { _, _ ->
            }
        }
    }

    private fun postError(billingResult: BillingResult) {
        // Formats the response code and debug message into one notification text.
        postError("code: ${billingResult.responseCode}, message: ${billingResult.debugMessage}")
    }

    private fun postError(message: String) {
        // Every error is sent as "ti_store.error" with the text under "error_message".
        NotificationCenter.postNotification("ti_store.error", "error_message", message)
    }
}
