/*
 * Requests one subscriber's data from the configured user-data URL and hands the parsed JSON, or
 * null on failure, to the callback.
 */
package com.ralnotor.troposphere.thoughtindustrieslogin

import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import org.jsonmap.JSONObject

fun getUserDetails(
        subscriberId: String, mod: Mod, silent: Boolean = false, callback: (JSONObject?) -> Unit) {
  // Every {{user_id}} placeholder is replaced; a URL without one is requested unchanged.
  val formattedUrl = mod.userDataUrl.replace("{{user_id}}", subscriberId)
  CacheRequest(formattedUrl, object : WebCache.AsyncRequestAdapter() {
    override fun requestFailed(response: CacheResponse) {
      // When silent, a failure never invokes the callback.
      if (!silent) callback(null)
    }

    override fun requestFinished(response: CacheResponse) {
      callback(response.jsonResources)
    }
  }).execute()
}
