/*
 * Sends search queries to a remote endpoint through the web cache and hands the JSON outcome to
 * the controller's web view as a JavaScript call. getResults cancels any pending request, answers
 * queries under two characters at once, fills the controller's URL template and starts a request
 * with this handler as its listener. requestFinished or requestFailed then build the payload for
 * showResults. The companion's executeRequest signs each request with HMAC headers when both API
 * keys are present.
 */
package com.ralnotor.troposphere.novosearchprovider.listeners

import android.util.Base64

import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.novosearchprovider.NovoSearchProviderController
import com.ralnotor.troposphere.utils.Utils

import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.jsonmap.JSONObject

val ALGORITHM = "SHA1"

val HMAC_ALGORITHM = "HmacSHA1"

class NovoResultHandler(private val controller: NovoSearchProviderController) :
    WebCache.AsyncRequestAdapter() {
    /**
     * Holds the last started request so that a newer query can cancel it before starting its own.
     */
    var request: CacheRequest? = null
    /**
     * Overwritten by each getResults call and echoed back into the payload by requestFinished.
     */
    var query: String? = null

    fun getResults(query: String) {
        request?.cancel()
        this.query = query

        // A one-character query such as "a" never reaches the network, and the page is told there
        // are no results.
        if (query.length < 2) {
            showResults(Utils.json("no_results", true))
            return
        }

        // The raw query goes through Utils.encode before it is put into the template context with
        // the drug id.
        val context: HashMap<String, Any?> = Utils.json(
            "search_term", Utils.encode(query),
            "drug_id", controller.drugId
        )
        val url: String = controller.renderTemplate(controller.searchUrl, context)

        request = executeRequest(url, this, controller)
    }

    override fun requestFinished(response: CacheResponse) {
        val results = response.jsonResources
        // The payload gets a no_results flag when Results is absent or is an empty array. The
        // search term and drug id are added in either case.
        if (results["Results"] == null || results.optJSONArray("Results").isEmpty()) results.put(
            "no_results",
            true
        )
        results.put("search_term", query)
        results.put("drug_id", controller.drugId)
        showResults(results)
    }

    override fun requestFailed(response: CacheResponse) {
        showResults(Utils.json("novo_error", true))
    }

    private fun showResults(results: JSONObject) {
        // The JSON object's string form is embedded directly as the argument of the JavaScript
        // call.
        val url = "javascript:setSearchResult($results)"
        controller.view?.loadUrl(url)
    }

    companion object {
        fun executeRequest(
            url: String,
            listener: WebCache.AsyncRequestListener,
            controller: NovoSearchProviderController
        ): CacheRequest {
            val request = CacheRequest(url, listener)

            // Add authentication headers
            val apiPublicKey = controller.apiPublicKey
            val apiPrivateKey = controller.apiPrivateKey
            // A request is signed only when both keys are non-null. Otherwise it is executed with
            // no auth headers.
            if (apiPublicKey != null && apiPrivateKey != null) {
                addAuthHeaders(request, apiPublicKey, apiPrivateKey)
            }

            return request.execute()
        }

        private fun addAuthHeaders(request: CacheRequest, publicKey: String, privateKey: String) {
            // The date header and the signature use the same instant, so the two always describe
            // the same moment.
            val now = Date()
            val dateString = formatDate(now, "MM/dd/yyyy HH:mm:ss.SSSZZ")
            // The credentials take the form publicKey:hexSignature. They are Base64-encoded
            // without line breaks and prefixed with "HMAC ".
            val credentials = publicKey + ':' + buildSignature(now, publicKey, privateKey)
            val auth = "HMAC " + Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)
            request.addRequestHeader("x-haymarket-date", dateString)
            request.addRequestHeader("x-haymarket-algorithm", ALGORITHM)
            request.addRequestHeader("Authorization", auth)
        }

        private fun formatDate(date: Date, format: String): String {
            val pattern = SimpleDateFormat(format, Locale.US)
            // Both date formats are rendered in US/Eastern with ASCII digits, whatever the device
            // time zone and locale.
            pattern.timeZone = TimeZone.getTimeZone("US/Eastern")
            return pattern.format(date)
        }

        private fun buildSignature(date: Date, publicKey: String, privateKey: String): String {
            // The signed text is the compact date with no separators, a space, the public key, a
            // space and the algorithm name.
            val source = formatDate(date, "MMddyyyyHHmmssSSS") + ' ' + publicKey + ' ' + ALGORITHM
            return hash(source, privateKey)
        }

        @Throws(
            UnsupportedEncodingException::class,
            NoSuchAlgorithmException::class,
            InvalidKeyException::class
        )
        /**
         * Kotlin's toByteArray defaults to UTF-8 for both the key and the source. The 20-byte
         * HMAC-SHA1 digest is returned through Utils.bytesToHex.
         */
        private fun hash(source: String, privateKey: String): String {
            val key = SecretKeySpec(privateKey.toByteArray(), HMAC_ALGORITHM)
            val mac = Mac.getInstance(HMAC_ALGORITHM)
            mac.init(key)
            val rawHmac = mac.doFinal(source.toByteArray())
            return Utils.bytesToHex(rawHmac)
        }
    }
}
