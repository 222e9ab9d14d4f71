/*
 * Builds the drug monograph screen: it creates a DrugMonographView, queues asynchronous downloads
 * for the icons, ad background, GoodRx templates, heading image and related-resource icons named
 * in the Mod config, then gives the downloaded resources and baseUrl to the view. Cancelling saves
 * the view's history and drops both the view and the resources. Orientation notifications refresh
 * the ad, and view callbacks send the interactions link and list links through processUrl.
 */
package com.ralnotor.troposphere.drugmonograph

import android.view.View
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import com.ralnotor.troposphere.views.DrugMonographView

/**
 * Drug Monograph Controller.
 */
@TroposphereController(cacheEnabled = true, mimeType = "application/x-drug-monograph+json")
class DrugMonographController (navManager: NavigationManager) : ModController<DrugMonographView, Mod>(navManager) {
    override fun createView() {
        view = DrugMonographView(this)
    }

    override fun onUseCachedView() {
        // Runs when a cached view is reused, so the view must already exist or the !! throws.
        post { view!!.showInlineAds(false) }
    }


    override fun handleResources() {
        //Creates the URL for download and set the key.
        addAsynchronousRequest(mod.manufacturerIconUrl, "url_icon")
        addAsynchronousRequest(mod.adBackgroundUrl, "ad_background")
        addAsynchronousRequest(mod.interactionsIconUrl, "interactions_icon")
        addAsynchronousRequest(mod.phoneIconUrl, "phone_icon")

        // goodRx is optional, so when the block is absent every one of these safe calls passes
        // null.
        addAsynchronousRequest(mod.goodRx?.successTemplateUrl, "good_rx.successful_template")
        addAsynchronousRequest(mod.goodRx?.errorTemplateUrl, "good_rx.error_template")
        addAsynchronousRequest(mod.goodRx?.logoUrl, "good_rx.logo")
        addAsynchronousRequest(mod.goodRx?.viewCouponsImageUrl, "good_rx.view_coupons")
        addAsynchronousRequest(mod.goodRx?.shareImageUrl, "good_rx.share")

        // Only a first field of type heading_image queues its URL, resolved against baseUrl; a
        // missing type compares as false.
        if ("heading_image" == mResources!!.searchString("fields[0].type")) {
            addAsynchronousRequest(
                mResources!!.getUrl("fields[0].url", baseUrl), "heading_image")
        }

        val relatedResources = mod.relatedResources
        // Each key of related_resources_icon_types gets its own request key, so icon_type1 becomes
        // related_icon_type1; an absent object queues nothing.
        relatedResources?.keys?.forEach { keyName ->
            addAsynchronousRequest(
                Utils.getAlternativeResourceUrl(relatedResources.get(keyName)), "related_$keyName")
        }

        // Called only after every request above has been added.
        downloadAdditionalResources()
    }

    override fun resourcesDownloaded() {
        super.resourcesDownloaded()
        // Both !! throw if cancelDownloadingResources has already cleared the resources or if
        // baseUrl is null.
        view!!.setData(mResources!!, baseUrl!!)
    }

    @Synchronized
    override fun cancelDownloadingResources() {
        super.cancelDownloadingResources()
        // History is saved before the view reference is dropped, and mResources is cleared only
        // when a view existed.
        if (view != null) {
            view!!.saveHistoryState()
            view = null
            mResources = null
        }
    }

    @NotificationMethod("app.orientation_changed")
    fun onOrientationChanged() {
        // The view is null after cancellation, so a late notification is ignored.
        if (view != null) {
            view!!.refreshAd()
        }
    }

    /**
     * Extracts interaction url template from config and render it using mResources context.
     */
    @Suppress("UNUSED_PARAMETER")
    fun jumpToInteractions(source: View) {
        // Throws if mResources is null.
        processUrl(renderTemplate(mod.interactionsUrl, mResources!!))
    }

    /**
     * Handles url list view links.
     */
    fun jumpToUrl(source: View) {
        // The link URL is read from the tag; a tag that is not a String makes the cast throw, and
        // a null tag is ignored.
        val url = source.tag as String?
        if (url != null) {
            processUrl(Utils.realUrl(url, baseUrl))
        }
    }
}
