/*
 * Connects the Google ads module to the navigation manager. On init it picks a native or HTML ad
 * helper, makes it the manager's ad handler, and adds a prestitial helper only when prestitial
 * config exists. Page metadata goes through handleMetadata to the foresite tag request and then to
 * the helper's handleAds. Jumps are passed to the prestitial helper. Notifications and actions can
 * load an ad with extra data or clear docked views. Nothing else can run before init, because
 * adHelper is lateinit.
 */
package com.ralnotor.troposphere.googleads

import android.view.View
import com.ralnotor.troposphere.ads.AdHandler
import com.ralnotor.troposphere.ads.AdViewWrapper
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.googleads.util.AdHelper
import com.ralnotor.troposphere.googleads.util.GoogleAdHandler
import com.ralnotor.troposphere.googleads.util.HtmlAdHandler
import com.ralnotor.troposphere.googleads.util.PrestitialAdHelper
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import org.jsonmap.JSONObject

@TroposphereController
class GoogleAdsController(
    navManager: NavigationManager
) : ModController<View, Mod>(navManager) {

    private lateinit var adHelper: AdHelper<*>
    private var prestitialAdHelper: PrestitialAdHelper? = null

    override fun init() {
        // A null htmlBannerUrl selects GoogleAdHandler; any configured value selects
        // HtmlAdHandler.
        adHelper = if (mod.htmlBannerUrl == null) GoogleAdHandler(this)
        else HtmlAdHandler(this)

        // The cast is needed because the helper is stored as AdHelper<*>, which is an
        // AdHandler<AdViewWrapper<T>?>.
        @Suppress("UNCHECKED_CAST")
        manager.adHandler = adHelper as AdHandler<AdViewWrapper<*>>

        if (mod.prestitial != null) {
            prestitialAdHelper = PrestitialAdHelper(this)
        }
    }

    override fun handleMetadata(metadata: JSONObject, url: String) {
        mod.foresite?.requestTags(metadata)
        adHelper.handleAds(metadata)
    }

    override fun handleJump(response: CacheResponse): Boolean {
        // The result of super is discarded, so the jump is never reported as handled here.
        super.handleJump(response)
        prestitialAdHelper?.onJump()
        return false
    }

    @NotificationMethod("google_ads.load")
    fun load(appMessage: NotificationCenter.AppMessage) {
        // Deep copying keeps the stored adMetadata untouched by the merged extras, so loadAd
        // treats this data as new and docks a fresh container.
        val data: JSONObject = Utils.deepCopy(adHelper.adMetadata)
        Utils.merge(data, appMessage.extra)
        adHelper.loadAd(data)
    }

    @NotificationMethod("google_ads.hide")
    fun hide() {
        manager.layoutManager.clearDockableViews()
    }

    override fun handleAction(
        action: String, params: JSONObject,
        sessionTag: Any?, listener: NavigationManager.ActionRequestListener
    ) {
        when (action) {
            "get_foresite_tags" -> {
                // With no foresite configured, the listener still receives an empty JSON object.
                mod.foresite?.let { foresite ->
                    foresite.getTags(listener, params)
                } ?: CacheResponse.jsonResponse("{}").notifyListener(listener)
            }
            "hide_ads" -> {
                hide()
                // The listener gets OK once the dockable views are cleared.
                CacheResponse.OK.notifyListener(listener)
            }
            else -> CacheResponse.NOT_FOUND.notifyListener(listener)
        }
    }
}
