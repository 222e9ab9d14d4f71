/*
 * Builds PublisherAdView banners for AdHelper. createAdView merges the ad data, resolves the unit
 * and size, adds an orientation tag and creates a hidden view. Without Foresite, the view loads at
 * once with the tags as network extras; otherwise it is handed to Foresite, which loads it once
 * its targeting fetch ends. Load results reach the owner through Listener.
 */
package com.ralnotor.troposphere.googleads.util

import android.os.Bundle
import android.view.View
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.ralnotor.troposphere.ads.AdLoadListener
import com.ralnotor.troposphere.ads.AdViewWrapper
import com.ralnotor.troposphere.googleads.GoogleAdsController
import com.ralnotor.troposphere.utils.Environment
import org.jsonmap.JSONObject

class GoogleAdHandler(controller: GoogleAdsController) : AdHelper<PublisherAdView>(controller)  {

    /**
     * Returns null when the merged data, unit or size is missing; the view starts GONE.
     */
    override fun createAdView(layoutWidthPx: Int, adData: JSONObject?, owner: AdLoadListener?): PublisherAdView? {
        var adView: PublisherAdView? = null
        mergeData(adData)?. let{ data ->

            val unit = getUnit(data)
            unit?. let{
                val size = getAdSize(data, layoutWidthPx)
                size?. let{
                    // Tags come from AdHelper's adMetadata, with the environment's orientation
                    // value added.
                    val tags = getTags(adMetadata).apply{
                        put("orientation", Environment.env.get("orientation"))
                    }
                    adView = PublisherAdView(controller)
                    adView?.apply{
                        setAdSizes(AdSize(it.width, it.height))
                        adUnitId = unit
                        visibility = View.GONE

                        if (mod.foresite == null) {
                            loadAd(createPublisherRequest(tags))
                        } else {
                            mod.foresite?.requestAd(this, tags)
                        }

                        // Without an owner no listener is attached, so load results go unreported.
                        owner?. let{
                            setAdListener(Listener(it, this))
                        }
                    }
                }
            }
        }

        return adView
    }

    /**
     * Unlike Foresite, null values are kept as keys with null strings. Empty tags give a request
     * with no extras bundle.
     */
    private fun createPublisherRequest(tags: HashMap<String, Any?>): PublisherAdRequest {
        val builder = PublisherAdRequest.Builder()
        if (tags.isEmpty()) {
            return builder.build()
        }

        val bundle = Bundle()
        for (key in tags.keys) {
            tags[key]?. let{
                bundle.putString(key, it.toString())
            } ?: run{
                bundle.putString(key, null)
            }
        }

        builder.addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
        return builder.build()
    }

    override fun destroyAdView(v: View) {
        if (v is PublisherAdView) {
            v.destroy()
        }
    }

    /**
     * Builds a fresh view at the wrapper's width, and its result reaches owner through Listener.
     * Any null argument makes this do nothing.
     */
    override fun refreshAd(wrapper: AdViewWrapper<PublisherAdView>?, adData: JSONObject?, owner: AdLoadListener?) {
        if (adData == null || wrapper == null || owner == null) {
            return
        }

        createAdView(wrapper.getLayoutWidthPx(), adData, owner)
    }

    /**
     * Expects the wrapper's first param to be a PublisherAdRequest; null or empty params do
     * nothing.
     */
    override fun startLoad(wrapper: AdViewWrapper<PublisherAdView>) {
        wrapper.params?.let{
            if (it.isEmpty()) {
                return
            }

            val request = it[0] as PublisherAdRequest
            wrapper.adView.loadAd(request)
        }
    }
}
