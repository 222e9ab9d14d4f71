/*
 * Sends a completed in-app purchase to the mod's order endpoint and reports whether the server
 * accepted it. body turns a Purchase and its SkuDetails into JSON, and checkOrder posts it with a
 * freshly signed bearer token. checkOrder runs callback only when the reply's "status" is "valid",
 * and otherwise hands the failure to errorListener. The price and date extensions shape those two
 * fields.
 */
package com.ralnotor.troposphere.thoughtindustriesstore.api

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.thoughtindustriesstore.Mod
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.setError
import com.ralnotor.troposphere.utils.Utils

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.jsonmap.JSONObject

fun checkOrder(
    mod: Mod,
    body: JSONObject,
    errorListener: NavigationManager.ActionRequestListener? = null,
    callback: () -> Unit
) {
    val url = mod.orderWsUrl
    val request = CacheRequest(
        url,
        object : WebCache.AsyncRequestAdapter() {
            override fun requestFailed(response: CacheResponse) {
                errorListener.setError(response)
            }

            override fun requestFinished(response: CacheResponse) {
                // A missing "status" or a reply that is not JSON is caught here and reported the
                // same way as a status other than "valid".
                try {
                    val status = response.jsonResources.getString("status")
                    if (status == "valid") {
                        callback()
                        return
                    }
                } catch (_: Exception) {
                }
                errorListener.setError(response.stringValue)
            }
        },
        body.bytes,
        "application/json"
    )
    // A token is built for every request, so each call gets its own four-minute expiry.
    request.addRequestHeader(
        "Authorization",
        "Bearer ${generateToken(mod)}"
    )
    request.execute()
}

fun body(mod: Mod, purchase: Purchase, details: SkuDetails): JSONObject {
    val courseId = courseIdFromSku(purchase.sku, mod)
    // Only the key name changes with the SKU, so the JSON holds either a "BundleId" or a
    // "CourseId" entry, never both.
    val product = purchaseTypeFromSku(purchase.sku, mod)
    return Utils.json(
        "SubscriberId", Environment.env.search("ti_login.user.haymarket_id"),
        product, courseId,
        "PurchasePrice", details.price(),
        "AppTransactionId", purchase.orderId,
        "AppTransactionDetail", purchase.purchaseToken,
        "PurchaseDate", purchase.formatPurchaseDate(),
        "Platform", "Android"
    )
}

private fun purchaseTypeFromSku(sku: String, mod: Mod) =
    if (sku.startsWith(mod.bundlePrefix)) "BundleId" else "CourseId"

private fun courseIdFromSku(sku: String, mod: Mod): String {
    // Both prefixes are removed wherever they occur in the SKU, not only at its start, and then
    // underscores become hyphens.
    return sku.replace(mod.coursePrefix, "").replace(mod.bundlePrefix, "").replace('_', '-')
}

// Extracts the first number from the formatted price; 0.0 if none is found
fun SkuDetails.price(): Double {
    // The number is read with the default locale's separators, so "$12.99" yields 12.99.
    val priceRegex = Regex(".*?([0-9]+\\.?,?[0-9]*).*")
    return priceRegex.find(price)?.groups?.get(1)?.value?.let {
        DecimalFormat.getInstance().parse(it).toDouble()
    } ?: 0.0
}

fun Purchase.formatPurchaseDate(): String {
    // A literal 'Z' with the GMT zone gives UTC time from the epoch milliseconds, so 0 formats as
    // "1970-01-01T00:00:00Z".
    val pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'"
    val dateFormat = SimpleDateFormat(pattern, Locale.ENGLISH)
    dateFormat.timeZone = TimeZone.getTimeZone("GMT")
    return dateFormat.format(Date(purchaseTime))
}
