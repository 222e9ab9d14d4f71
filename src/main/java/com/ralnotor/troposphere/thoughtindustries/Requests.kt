/*
 * Loads the course list and shares it between callers. getCourses hands back the stored array at
 * once. Otherwise it queues the caller's callback and listener, and starts a request only when
 * none is pending. On success the user data is refreshed first; then the array is stored and every
 * queued callback runs. On failure each queued listener gets the error. Success, failure and
 * cancel all end in clear, which empties the queue and drops the request.
 */
package com.ralnotor.troposphere.thoughtindustries

import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.utils.setError
import com.ralnotor.troposphere.utils.Utils

import org.jsonmap.JSONArray

var courses: JSONArray? = null

private var request: CacheRequest? = null

private val callbacks = mutableListOf<(JSONArray) -> Unit>()
private val listeners = mutableListOf<NavigationManager.ActionRequestListener?>()

fun getCourses(
	coursesListUrl: String,
	tag: Any?,
	callingListener: NavigationManager.ActionRequestListener?,
	callingCallback: (JSONArray) -> Unit) {

	val currentCourses = courses

	if (currentCourses != null) {
		callingCallback(currentCourses)
		return
	}

	callbacks.add(callingCallback)
	listeners.add(callingListener)

	// A request that exists and is not yet delivered is reused, so a later caller only joins the
	// queue and gets the same result.
	if (request == null || request?.isDelivered ?:	true) {
		request = CacheRequest(coursesListUrl, object: WebCache.AsyncRequestAdapter() {
			override fun requestFailed(response: CacheResponse) {
				listeners.forEach { it.setError(response) }

				clear()
			}

			override fun requestFinished(response: CacheResponse) {
				val mapped = response.jsonResources.getJSONArray("CMEs")

				// refreshUserData calls back on failure as well, so the queued callbacks still run
				// if the user data fetch fails.
				refreshUserData(tag) {
					courses = mapped

					callbacks.forEach { it(mapped) }

					clear()
				}
			}

			override fun onCancel() {
				clear()
			}
		})

		request?.apply {
			setTag(tag)
			execute()
		}
	}
}

fun refreshUserData(tag: Any?, callback: () -> Unit) {
	CacheRequest(Utils.createActionUrl("thoughtindustrieslogin", "get_user_data"), object: WebCache.AsyncRequestAdapter() {
		override fun requestFinished(response: CacheResponse) = callback()

		override fun requestFailed(response: CacheResponse?) = callback()
	}).apply {
		setTag(tag)
		execute()
	}
}

/**
 * The request is dropped so that the next getCourses call starts a new one.
 */
private fun clear() {
	request = null
	callbacks.clear()
	listeners.clear()
}
