/*
 * Shared base for the ad handlers. handleAds takes the "ad" object from page metadata and
 * remembers it as adMetadata, along with the current modal mode. loadAd then turns a "WxH" size
 * into an AdViewSize and picks a dock position. It either reuses the AdContainer already docked
 * there or docks a new one built with this helper. Subclasses supply createAdView, helped by
 * getAdSize (fits sizes to the layout width) and getUnit (builds the unit from the configured
 * prefix). refresh runs at construction and on app.launch_from_background, updating the country
 * code and advertising_id.
 */
package com.ralnotor.troposphere.googleads.util

import android.view.View
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.ads.AdHandler
import com.ralnotor.troposphere.ads.AdLoadListener
import com.ralnotor.troposphere.ads.AdViewSize
import com.ralnotor.troposphere.ads.AdViewWrapper
import com.ralnotor.troposphere.core.LayoutManager
import com.ralnotor.troposphere.googleads.GoogleAdsController
import com.ralnotor.troposphere.utils.ControllerDelegate
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.views.AdContainer
import org.jsonmap.JSONObject

/**
 * A null receiver leaves destination unchanged.
 */
fun JSONObject?.mergeIfNotNull(destination: JSONObject) {
    this?.let { destination.putAll(it) }
}

/**
 * Tags are put in order: data's "tags" object, then CPN from campaign codes, then the
 * environment's google_ads.tags.
 */
fun getTags(data: JSONObject?): JSONObject {
    val tags = JSONObject()
    if (data != null && data.containsKey("tags")) {
        tags.putAll(data.getJSONObject("tags"))
    }

    Environment.env.search("campaign.codes_from_past_year")?.let {
        tags["CPN"] = it
    }

    Environment.env.searchJSONObject("google_ads.tags")?.let {
        tags.putAll(it)
    }

    return tags
}

abstract class AdHelper<T : View>(controller: GoogleAdsController) :
    ControllerDelegate<GoogleAdsController>(controller), AdHandler<AdViewWrapper<T>?> {
    //TODO : Review, are we sure it is never null?
    val mod = controller.mod
    /**
     * Only this exact object makes loadAd reuse the docked container.
     */
    var adMetadata: JSONObject? = null
    /**
     * Captured in handleAds so the container is looked up and docked in the layout mode current at
     * that time.
     */
    private var modalMode = false

    /**
     * Runs during construction, which happens in GoogleAdsController.init.
     */
    init {
        refresh()
    }

    @NotificationMethod("app.launch_from_background")
    fun refresh() {
        Utils.refreshCountryCode()
        // Any failure is ignored, and advertising_id keeps whatever value the environment already
        // had.
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(BaseApp.getInstance())
            Environment.env.put("advertising_id", adInfo.id)
        } catch (e: Exception) {
        }
    }

    fun handleAds(metadata: JSONObject) {
        // Reset first, so a page without an "ad" object leaves modalMode false.
        modalMode = false
        val adsData = metadata.optJSONObject("ad")
        // Without an "ad" object, all dockable views are cleared and adMetadata keeps the previous
        // page's value.
        if (adsData != null) {
            adMetadata = adsData
            modalMode = manager.layoutManager.isModalMode
            loadAd(adMetadata!!)
            //Note: We should always have an ad here, otherwise call to hide here
        } else
            controller.hide()
    }

    private fun getAdPosition(data: JSONObject?): LayoutManager.DOCKABLE_POSITION? {
        // "top" gives TOP, while "none" or a missing key gives null and loadAd stops. Any other
        // string, e.g. "middle", gives BOTTOM.
        val pos = data?.optString("position", null)
        if (pos == null || pos == "none") return null
        else return if (pos == "top") LayoutManager.DOCKABLE_POSITION.TOP else LayoutManager.DOCKABLE_POSITION.BOTTOM
    }

    abstract fun createAdView(
        layoutWidthPx: Int, adData: JSONObject?,
        owner: AdLoadListener?
    ): T?

    protected fun getAdSize(data: JSONObject, layoutWidthPx: Int): AdViewSize? {
        // A size already stored, e.g. by loadAd, is used as is; "sizes" is consulted only when
        // none is stored.
        var size = data["size"] as AdViewSize?
        if (size == null) {
            val sizes = data.optJSONArray("sizes")
            if (sizes != null) {
                val layoutWidthDp = Utils.px2dpx(layoutWidthPx)
                var w: Int
                var h: Int
                var split: Array<String>
                // Picks the widest size that fits, and the tallest among equal widths. Example at
                // 360dp with ["320x50","300x250","320x100","728x90"]: 320x50 is taken first,
                // 300x250 is narrower, 320x100 replaces it as taller, and 728 is too wide, so the
                // result is 320x100.
                for (i in 0 until sizes.size) {
                    split = sizes.getString(i).split("x".toRegex()).dropLastWhile {
                        it.isEmpty()
                    }.toTypedArray()
                    w = split[0].toInt()
                    //Find and get Biggest ad sizes that fits in layout width
                    if (w <= layoutWidthDp) {
                        h = split[1].toInt()
                        if (size == null || w > size.width || size.height < h
                                    && size.width == w
                        ) {
                            size = AdViewSize(w, h)
                        }
                    }
                }
            }
        }
        return size
    }

    // Returns a concrete ad or html data
    override fun getAdView(
        data: JSONObject?, owner: AdLoadListener?,
        layoutWidthPx: Int
    ): AdViewWrapper<T>? {
        val adView = createAdView(layoutWidthPx, data, owner)
        if (adView != null) {
            val wrapper: AdViewWrapper<T> = AdViewWrapper<T>(adView)
            wrapper.layoutWidthPx = layoutWidthPx
            return wrapper
        }
        return null
    }

    override fun getBigAdSize(): AdViewSize? {
        // The same 728x90 size is returned whatever the data.
        return AdViewSize(728, 90)
    }

    fun loadAd(data: JSONObject) {
        // A "WxH" size enters the ads code here and is kept as the AdViewSize that getAdSize reads.
        (data["size"] as? String)?.split("x")?.let { data["size"] = AdViewSize(it[0].trim().toInt(), it[1].trim().toInt()) }
        var container: AdContainer? = null
        // Nothing is docked when no position applies.
        val position = getAdPosition(data) ?: return
        // Identity, not equality: copies such as those from GoogleAdsController.load always get a
        // new AdContainer.
        if (data === adMetadata) {
            container = controller.manager.layoutManager.getDockableView(position,
                    modalMode
            ) as AdContainer?
        }
        if (container == null) {
            container = AdContainer(getActivity(), this, data)
            manager.layoutManager.setDockableView(container, position, modalMode)
        } else container.requestAd()
        // refresh_time must be stored as an Int, or this cast throws.
        val refreshInterval = data["refresh_time"] as Int?
        if (refreshInterval != null) container.setRefreshInterval(refreshInterval)
    }

    fun mergeData(meta: JSONObject?): JSONObject? {
        // Returns null only when both are null. Otherwise it returns a new object with
        // adMetadata's entries put first and meta's after.
        if (meta == null && adMetadata == null) return null
        val merged = JSONObject()
        adMetadata.mergeIfNotNull(merged)
        meta.mergeIfNotNull(merged)
        return merged
    }

    protected fun getUnit(metadata: JSONObject?): String? {
        // Example: with prefix "pre", an ad_unit_suffix of "_a" gives "pre_a". With no suffix,
        // "ad_unit" is used, falling back to the prefix.
        if (metadata == null) return mod.adUnitPrefix
        val suffix = metadata["ad_unit_suffix"] as String?
        if (suffix != null) return mod.adUnitPrefix!! + suffix
        return metadata.optString("ad_unit", mod.adUnitPrefix)
    }
}
