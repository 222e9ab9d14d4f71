/*
 * Shows HTML banners. createAdView returns the view at once, sized from the ad data, while the
 * template at mod.htmlBannerUrl is fetched asynchronously. When the template arrives, showAd
 * renders it with the tags, unit and metadata, loads it into the view and then reports success to
 * the owner.
 */
package com.ralnotor.troposphere.googleads.util

import android.view.View
import android.view.ViewGroup
import com.ralnotor.troposphere.ads.AdLoadListener
import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.googleads.GoogleAdsController
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.views.HtmlView
import org.jsonmap.JSONObject

/**
 * AdHelper implementation for "html" banners.
 */
class HtmlAdHandler(controller: GoogleAdsController) : AdHelper<HtmlView>(controller) {
    /**
     * The view is returned empty; owner hears of success only after the template has rendered.
     */
    override fun createAdView(layoutWidthPx: Int, adData: JSONObject?,
                              owner: AdLoadListener?): HtmlView {
        val view = HtmlView(controller)

        val r = CacheRequest(mod.htmlBannerUrl,
                object : WebCache.AsyncRequestListener {
                    override fun requestFinished(response: CacheResponse) {
                        val contents = response.stringValue
                        showAd(adData, contents, view)
                        owner?.onAdLoadSuccess(view)
                    }
                })
        r.setTag(controller.tag)
        r.execute()
        adData?. let{
            val size = getAdSize(it, layoutWidthPx)
            // Converts the size from dp to pixels; with no data or size, the layout params are
            // left unset.
            size?. let {
                view.setLayoutParams(
                        ViewGroup.LayoutParams(Utils.dp2px(it.width), Utils.dp2px(it.height)))
            }
        }

        return view
    }

    /**
     * Render the given html banner template with the ad data and update the view.
     */
    private fun showAd(adData: JSONObject?, template: String, view: HtmlView) {
        // Template variables: ad_tags, ad_unit and ad_meta (the raw ad data).
        var data = HashMap<String, Any?>()
        data.putAll(Utils.json("ad_tags", getTags(adData),
                "ad_unit", getUnit(adData),
                "ad_meta", adData))

        val html = controller.renderTemplate(template, data)
        view.loadDataWithBaseUrl(mod.htmlBannerUrl, html)
    }

    override fun destroyAdView(view: View) {
        if (view is HtmlView) {
            view.destroy()
        }
    }
}
