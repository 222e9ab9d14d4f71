/*
 * Fetches poll results for the get_poll action: the controller's user id is added to the params,
 * the results URL template is rendered with them, and an asynchronous cached request is sent.
 */
package com.ralnotor.troposphere.clinadpoll

import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.setResponse

import org.jsonmap.JSONObject

fun getPoll(controller: ClinadPollController, params: JSONObject, tag: Any?,
            listener: NavigationManager.ActionRequestListener?) {

    // This sets the value on the caller's params object, so subscriber_id is still in it after the
    // call.
    params["subscriber_id"] = Utils.encode(controller.userId())
    val url = controller.renderTemplate(controller.mod.resultsUrl, params)

    val request = CacheRequest(url, object : WebCache.AsyncRequestAdapter() {
        override fun requestFinished(response: CacheResponse) {
            setResponse(listener, response)
        }

        // Failures reach the listener the same way as successes, so the listener must check the
        // response itself.
        override fun requestFailed(response: CacheResponse) {
            setResponse(listener, response)
        }
    })

    request.setTag(tag)
    request.execute()
}
