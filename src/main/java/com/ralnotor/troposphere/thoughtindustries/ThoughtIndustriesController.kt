/*
 * Shows course, dashboard or overview pages in an HTML view, for the three mime types it
 * registers. When the environment reports a logged-in user, it fetches a JWT from a generator URL.
 * That URL carries the user id and a return target chosen by mime type. The view then loads the
 * access URL carrying that JWT. Logged out, it requests a login prompt template, renders it and
 * loads it with the response location as base URL. Actions add or delete bookmarks in prefs or
 * filter courses, and each navigation jump discards the shared course list.
 */
package com.ralnotor.troposphere.thoughtindustries

import android.net.Uri
import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.setResponse
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import com.ralnotor.troposphere.views.HtmlView

import org.jsonmap.JSONObject

internal const val OVERVIEW_MIME_TYPE = "application/x-troposphere-thought-industries-overview+json"

internal const val DASHBOARD_MIME_TYPE = "application/x-troposphere-thought-industries-dashboard+json"

internal const val COURSE_MIME_TYPE = "application/x-troposphere-thought-industries-course+json"

@TroposphereController(mimeTypes = [
	COURSE_MIME_TYPE,
	DASHBOARD_MIME_TYPE,
	OVERVIEW_MIME_TYPE
])
class ThoughtIndustriesController(navigationManager: NavigationManager) : ModController<HtmlView, Mod>(navigationManager) {

	override fun init() {
		val prefs = prefs()

		prefs.initBookmarks()
	}

	override fun createView() {
		view = inflate(R.layout.ti_view)
		view.settings.apply {
			allowFileAccess = true
			@Suppress("DEPRECATION")
			allowFileAccessFromFileURLs = true
		}
		view.webChromeClient = FileChooserClient(activity)
		view.forceWebViewClient(ThoughtIndustriesWebViewClient(this))
	}

	override fun handleResources() {
		val loggedIn = Environment.env.optBoolean("is_logged_in")
		if (loggedIn) {
			getToken()
		} else {
			// Logged out, no token is requested; the login prompt template is fetched under the
			// "prompt" tag.
			addAsynchronousRequest(mod.loginPromptTemplateUrl, "prompt")

			downloadAdditionalResources()
		}
	}

	private fun getToken() {
		CacheRequest(buildJwtGeneratorUrl(), object: WebCache.AsyncRequestAdapter() {
			// A failed token fetch is routed to the controller's own requestFailed handling.
			override fun requestFailed(response: CacheResponse?) = this@ThoughtIndustriesController.requestFailed(response)

			override fun requestFinished(response: CacheResponse) {
				// The response value is cast to String as the raw token; a value of another type
				// throws ClassCastException here.
				val jwt = response.value as String
				val jwtAccessUrl = buildJwtAccessUrl(jwt)

				view.loadUrl(jwtAccessUrl)
			}
		}).apply {
			setTag(TAG)
			execute()
		}
	}

	private fun buildJwtGeneratorUrl(): String {
		return Uri.parse(mod.jwtGeneratorUrl).buildUpon()
			.appendQueryParameter("subscriberHashId", userId())
			.appendQueryParameter("returnTo", returnTo)
			.build().toString()
	}

	private fun userId(): String = Environment.env.searchString("ti_login.user.haymarket_id")

	/**
	 * Return target after JWT login. Course and overview append the slug_id resource as a path
	 * segment, so courseUrl plus slug "abc" becomes courseUrl/abc. Dashboard and any unknown mime
	 * type use dashboardUrl.
	 */
	private val returnTo: String get() {
		return when (mimeType) {
			COURSE_MIME_TYPE ->	Uri.parse(mod.courseUrl).buildUpon()
				.appendPath(mResources.getString("slug_id")).build().toString()

			DASHBOARD_MIME_TYPE -> mod.dashboardUrl

			OVERVIEW_MIME_TYPE -> Uri.parse(mod.overviewUrl).buildUpon()
				.appendPath(mResources.getString("slug_id")).build().toString()

			else -> mod.dashboardUrl
		}
	}

	private fun buildJwtAccessUrl(jwt: String): String {
		return Uri.parse(mod.jwtAccessUrl).buildUpon()
			.appendQueryParameter("jwt", jwt)
			.build().toString()
	}

	override fun resourceDownloaded(response: CacheResponse) {
		// A null value is passed on to renderTemplate as a null template.
		val template = response.value as String?
		val rendered = renderTemplate(template)

		view.loadDataWithBaseUrl(response.location, rendered)
	}

	/**
	 * Both bookmark actions reply OK right after updating prefs. "filter" delegates with the
	 * courses list URL, and any other action answers NOT_FOUND.
	 */
	override fun handleAction(action: String, params: JSONObject, tag: Any?, listener: NavigationManager.ActionRequestListener?) {
		when (action) {
			"add_bookmark" -> {
				val prefs = prefs()
				val id = params.getString("id")

				prefs.addBookmark(id)
				listener.setResponse(CacheResponse.OK)

			}

			"delete_bookmark" -> {
				val prefs = prefs()
				val id = params.getString("id")

				prefs.deleteBookmark(id)
				listener.setResponse(CacheResponse.OK)
			}

			"filter" -> filter(mod.coursesListUrl, params, tag, listener)

			else -> listener.setResponse(CacheResponse.NOT_FOUND)
		}
	}

	/**
	 * Runs before each navigation jump, so the next getCourses call downloads the list again
	 * instead of reusing the stored one.
	 */
	@NotificationMethod("navigation.before_jump")
	fun invalidateCourses() {
		courses = null
	}

	override fun cancelDownloadingResources() {
		super.cancelDownloadingResources()

		// The view is destroyed only when it exists. The field is then nulled, so no destroyed
		// view stays referenced.
		view?.also { view ->
			destroyView(view)
		}
		view = null
	}
}
