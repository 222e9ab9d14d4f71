/*
 * Connects in-app billing to the app's action system: named actions become BillingManager lookups
 * and purchases, and each purchase is checked with checkOrder before it is consumed.
 * BillingManager exists only between the app launch and app exit notifications, so actions and
 * purchase updates reach billing only in that window. A purchase runs as nested callbacks: SKU
 * details, then buy, then order check, then consume and reply. Purchases reported through
 * BillingUpdatesListener take the same check-and-consume path, with no caller to answer.
 */
package com.ralnotor.troposphere.thoughtindustriesstore

import android.view.View
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.NavigationManager.ActionRequestListener
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.thoughtindustriesstore.api.body
import com.ralnotor.troposphere.thoughtindustriesstore.api.checkOrder
import com.ralnotor.troposphere.thoughtindustriesstore.store.BillingManager
import com.ralnotor.troposphere.thoughtindustriesstore.store.BillingManager.BillingUpdatesListener
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import com.ralnotor.troposphere.utils.setError
import com.ralnotor.troposphere.utils.setResponse
import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

private const val NO_BILLING = "Billing is not available"

@TroposphereController
class ThoughtIndustriesStoreController(navigationManager: NavigationManager)
  : ModController<View, Mod>(navigationManager), BillingUpdatesListener {

  override fun init() {
    // Publishes the mod's course and bundle prefixes as a JSON object under "ti_store" in the
    // shared environment.
    Environment.env["ti_store"] = Utils.json(
      "course_prefix", mod.coursePrefix,
      "bundle_prefix", mod.bundlePrefix)
  }

  override fun handleAction(action: String, params: JSONObject, sessionTag: Any?,
                            responseListener: ActionRequestListener?) {
    // Action names not listed here get a NOT_FOUND response instead of an error.
    return when (action) {
      "get_products_details" -> {
        val productsIds = params.getJSONArray("products_ids")
        getProductsDetails(productsIds, responseListener)
      }

      "do_in_app_purchase" -> {
        val sku = params.getString("product_id")
        doInAppPurchase(sku, responseListener)
      }

      else -> responseListener.setResponse(CacheResponse.NOT_FOUND)
    }
  }

  private fun doInAppPurchase(sku: String, responseListener: ActionRequestListener?) {
    // billingManager is null before the first launch and after exit; responseListener then gets an
    // error.
    billingManager?.getSkuDetails(sku, responseListener) { skuDetails: SkuDetails ->
      billingManager?.buy(skuDetails, responseListener) { purchase: Purchase ->
        val body = body(mod, purchase, skuDetails)
        // Consume is called only in checkOrder's success callback, so a purchase whose order check
        // does not succeed is not consumed here, and the caller gets OK only after consume is
        // called.
        checkOrder(mod, body, responseListener) {
          billingManager?.consume(purchase)
          responseListener.setResponse(CacheResponse.OK)
        }
      }
    } ?: responseListener.setError(NO_BILLING)
  }

  private var billingManager: BillingManager? = null

  private fun getProductsDetails(productsIds: JSONArray, responseListener: ActionRequestListener? = null) {
    billingManager?.getSkuDetails(productsIds, responseListener) { skuDetails ->
      val data = JSONArray(skuDetails.map { it.toJSON() })
      responseListener.setResponse(data.toString())
    } ?: responseListener.setError(NO_BILLING)
  }

  @NotificationMethod("app.launch", "app.launch_from_background")
  fun onAppLaunch() {
    // Each launch notification assigns a new BillingManager that uses this controller as its
    // update listener.
    billingManager = BillingManager(this)
  }

  @NotificationMethod("app.exit", "app.exit_to_background")
  fun onAppExit() {
    billingManager?.destroy()

    // With the field cleared, later actions fall through to the NO_BILLING error branch.
    billingManager = null
  }

  override fun onPurchasesUpdated(purchases: List<Purchase>) {
    for (purchase in purchases) {
      // These calls pass no response listener, so their outcomes are reported to no caller, and
      // each purchase is handled on its own.
      billingManager?.getSkuDetails(purchase.sku) { skuDetails: SkuDetails ->
        val body = body(mod, purchase, skuDetails)
        checkOrder(mod, body) {
          billingManager?.consume(purchase)
        }
      }
    }
  }
}
