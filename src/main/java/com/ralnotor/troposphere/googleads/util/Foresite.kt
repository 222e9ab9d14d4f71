/*
 * Fetches ad targeting data for the current page from a web service and holds back ad loads and
 * tag queries until that fetch ends. requestTags starts a page, and the fetch URL is built from
 * the page's ad_smap. A non-null request means a fetch is in flight, and while it is set,
 * requestAd and getTags only register their callers. When the fetch ends, requestAds reloads every
 * registered view and answers the waiting listeners. Tags come from the first ads entry whose size
 * matches, and that entry is then used up. A successful non-empty fetch schedules a refetch ten
 * minutes later.
 */
package com.ralnotor.troposphere.googleads.util

import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.googleads.GoogleAdsController
import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

/**
 * Extends the async adapter so its own CacheRequest reports back through requestFinished and
 * requestFailed.
 */
class Foresite(val controller: GoogleAdsController) : WebCache.AsyncRequestAdapter() {
    @ConfigString(path = "foresite.api_key")
    lateinit var apiKey: String
    @ConfigString(path = "foresite.ws_url")
    lateinit var wsUrl: String

    /**
     * Set only when page meta has ad_smap; requestUrl reads it.
     */
    private lateinit var smap: String
    /**
     * Views with their base tags. They are kept until clear(), so every finished fetch reloads
     * them all.
     */
    private val adViews = HashMap<PublisherAdView, JSONObject>()
    /**
     * Listeners waiting on the in-flight fetch; they are answered once and then dropped in
     * requestAds.
     */
    private val tagListeners = HashMap<NavigationManager.ActionRequestListener, JSONObject>()
    /**
     * Entries from the last response. A matched entry is removed, so it tags at most one request.
     */
    private var ads: JSONArray? = null
    private var request: CacheRequest? = null
    /**
     * Start time of the latest fetch. A pending timer fires only if this is unchanged, so a newer
     * fetch or a reset to 0 voids it.
     */
    private var timestamp = 0L
    /**
     * True only for timer-started fetches, so only they post the refreshed notification.
     */
    private var refresh = false

    /**
     * Registered views are dropped here, but waiting listeners are kept and answered when this
     * page's fetch ends.
     */
    fun requestTags(meta: JSONObject) {
        clear()
        refresh = false
        meta.optString("ad_smap", null)?. let{
            smap = it
            refresh()
        } ?: run {
            // The previous page's fetch and refresh timer end; its waiting listeners get no tags.
            request?.cancel()
            request = null
            timestamp = 0L
            // adViews were just cleared, so this only answers waiting listeners, with size-based
            // tags and no fetched data.
            requestAds()
        }
    }

    private fun refresh() {
        // Keeps one fetch outstanding; the new timestamp also voids any timer scheduled for the
        // old one.
        request?.cancel()
        timestamp = System.currentTimeMillis()

        request = CacheRequest(requestUrl, this).apply{
            addRequestHeader("Authorization", apiKey)
            setTag(controller.getTag())
        }.execute()
    }

    private val requestUrl: String
        get() {
            // Example: template "…/tags?q={{smap}}" with smap "abc" gives "…/tags?q=abc". The cid
            // part is appended with "&", so the template must already hold a query string.
            var url = wsUrl.replace("{{smap}}", smap)
            val cid = Environment.env.searchString("haymarket_login.npi_sha256")
            if (cid != null) {
                url += "&cid=" + cid
            }

            return url
        }

    /**
     * Returns this so a call can be chained onto it.
     */
    fun clear(): Foresite {
        adViews.clear()
        Environment.env.remove("foresite_ad_tags")
        ads = null
        return this
    }

    /**
     * Registers the view first, so it is also reloaded after later fetches.
     */
    fun requestAd(adView: PublisherAdView, adTags: JSONObject) {
        adViews[adView] = adTags
        if (request != null) {
            return
        }

        requestAdInternal(adView, adTags)
    }

    /**
     * Tags with null values are left out; every other value is sent as a string in the AdMob
     * network extras.
     */
    private fun requestAdInternal(adView: PublisherAdView, adTags: JSONObject) {
        val tags = getTags(adView, adTags)
        controller.logf("adRequest -> size: " + adView.getAdSize() + ", tags: "+tags)

        val builder = PublisherAdRequest.Builder()
        val bundle = Bundle()
        for (entry in tags.entries) {
            entry.value?. let {
                bundle.putString(entry.key, it.toString())
            }
        }
        builder.addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
        adView.loadAd(builder.build())
    }

    private fun getTags(adView: PublisherAdView, adTags: JSONObject): JSONObject {
        return getTags(adView.adSize.width, adView.adSize.height, adTags)
    }

    /**
     * Works on a deep copy so putAll never alters the caller's tags. Example: a 300x250 view with
     * ads [{w:728,h:90},{w:300,h:250,asid:"a1"}] takes the second entry and adds asid, price,
     * brand and cid. With no match, the copy is returned unchanged.
     */
    private fun getTags(width: Int, height: Int, adTags: JSONObject?): JSONObject {
        val tags: JSONObject = Utils.deepCopy(adTags)
        for (o in ads ?: listOf()) {
            if (o !is JSONObject) {
                continue
            }

            if (width != o.optInt("w") || height != o.optInt("h")) {
                continue
            }

            // The loop breaks right after this removal, so iteration never continues over the
            // changed array.
            ads?.remove(o)

            tags.putAll(Utils.json("asid", o.get("asid"),
            "price", o.get("price"),
            "brand", o.get("brand"),
            "cid", Environment.env.search("haymarket_login.npi_sha256")))

            break
        }

        return tags
    }

    /**
     * A second call for the same listener during a fetch replaces its stored params.
     */
    fun getTags(listener: NavigationManager.ActionRequestListener, params: JSONObject) {
        if (request == null) {
            notifyListener(listener, params)
        } else {
            tagListeners[listener] = params
        }
    }

    /**
     * options must carry integer width and height; the tags come from size alone, with no base
     * tags.
     */
    private fun notifyListener(tagListener: NavigationManager.ActionRequestListener, options: JSONObject) {
        CacheResponse.jsonResponse(
                getTags(options.getInt("width"), options.getInt("height"), null)
        ).notifyListener(tagListener)
    }

    /**
     * ads is not reset here, so entries left from an earlier fetch still apply. No timer is set,
     * which stops the refresh cycle.
     */
    override fun requestFailed(response: CacheResponse?) {
        request = null
        requestAds()
    }

    override fun requestFinished(response: CacheResponse) {
        request = null
        // Must be assigned before requestAds so the reloads see the new entries.
        ads = response.jsonResources.getJSONArray("ads")
        requestAds()
        if (!ads!!.isEmpty()) {
            refreshAfter10Min()
        }

        if (refresh) {
            NotificationCenter.postNotification("google_ads.foresite_tags_refreshed")
        }
    }

    /**
     * Captures timestamp now; 600000 ms is ten minutes.
     */
    private fun refreshAfter10Min() {
        val guard = timestamp
        controller.postDelayed(object: Runnable {
            override fun run() {
                if (guard == timestamp) {
                    refresh = true
                    refresh()
                }
            }
        }, 600000)
    }

    /**
     * Reloads every registered view each time, including views that already loaded.
     */
    private fun requestAds() {
        for (entry in adViews.entries) {
            requestAdInternal(entry.key, entry.value)
        }

        for (entry in tagListeners.entries) {
            notifyListener(entry.key, entry.value)
        }
        tagListeners.clear()
    }
}
