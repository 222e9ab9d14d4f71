/*
 * Handles navigation and resource loading for the controller's web view. PDF links, and every link
 * while the user is logged out, go to controller.processUrl instead of loading in the view. Asset
 * fonts are served from WebCache's asset handling. URLs under the cache prefix are served from
 * valid WebCache entries, with a mime type looked up from the file extension. Everything else
 * falls through to the default handling.
 */
package com.ralnotor.troposphere.thoughtindustries

import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.utils.Environment

import java.io.ByteArrayInputStream
import java.util.Locale

class ThoughtIndustriesWebViewClient(val controller: ThoughtIndustriesController) : WebViewClient() {

	override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
		val uri = Uri.parse(url)
		// The path is lowercased so that ".PDF" also matches. A URL without a path is diverted
		// only when the user is logged out.
		val path = uri.path?.lowercase(Locale.ENGLISH)
		val needsDownload = (path?.endsWith(".pdf") == true)
			|| !Environment.env.optBoolean("is_logged_in")

		if (needsDownload) {
			controller.processUrl(url)
		}

		// Returning true stops the web view from loading a URL that the controller now handles.
		return needsDownload
	}

	override fun shouldInterceptRequest(view: WebView?, url: String): WebResourceResponse? {
		if (WebCache.isAssetFont(url)) {
			return WebCache.assetFont(url)
		} else if (url.startsWith(WebCache.CACHE_URL)) {
			val cacheResponse = WebCache.getInstance().get(url)

			// An invalid cache entry is not served and falls through to the default handling.
			if (cacheResponse.isValid) {
				val extension = MimeTypeMap.getFileExtensionFromUrl(url)
				val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

				// The charset is fixed to UTF-8 for every cached type, and the mime type may be
				// null when the extension is unknown.
				return WebResourceResponse(mimeType, "UTF-8", ByteArrayInputStream(cacheResponse.data))
			}
		}

		return super.shouldInterceptRequest(view, url)
	}
}
