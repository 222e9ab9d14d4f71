/*
 * Shows an interstitial ad from the mod.prestitial config on a page jump and on return from
 * background. The activity's isPrestitialAllowed flag is shared state: a blocked chance arms it,
 * and showing an ad disarms it. Delayed shows are tied to a token that going to background clears.
 * Before loading, it checks login, Wi-Fi and a first-run grace period.
 */
package com.ralnotor.troposphere.googleads.util

import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.ralnotor.troposphere.googleads.GoogleAdsController
import com.ralnotor.troposphere.googleads.Mod
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import org.jsonmap.JSONObject

class PrestitialAdHelper(val controller: GoogleAdsController) {
    private val mod: Mod = controller.mod
    /**
     * Time of the latest scheduled show; 0 voids any pending one.
     */
    private var token = 0L
    /**
     * Set only in init and cleared on a show attempt, so onJump shows at most once per instance
     * unless a delayed show is cancelled first.
     */
    var prestitialJump = true

    init {
        // Registers the @NotificationMethod handlers below.
        NotificationCenter.bind(this)
        checkPrestitialJumpState()
    }

    private fun checkPrestitialJumpState() {
        prestitialJump = if (mod.prestitial == null || mod.prestitial?.isEmpty() == true) {
            false
        } else if (!controller.activity.isPrestitialAllowed) {
            // Not allowed yet: allow it from now on, but skip this jump.
            controller.activity.setPrestitialAllowed(true)
            false
        } else {
            true
        }
    }

    fun onJump() {
        if (prestitialJump) {
            showPrestitialAdDelayed()
        }
    }

    private fun showPrestitialAdDelayed() {
        // Example: with a 3000 ms delay, going to background within 3 s zeroes the token, so the
        // runnable skips. A newer schedule also replaces the token, so only the latest one fires.
        if (mod.prestitialAdDelay > 0) {
            val currentToken = System.currentTimeMillis()
            token = currentToken
            controller.postDelayed(object : Runnable {
                override fun run() {
                    if (currentToken == token) {
                        showPrestitialAd()
                    }
                }
            }, mod.prestitialAdDelay)
        } else {
            showPrestitialAd()
        }
    }

    private fun showPrestitialAd() {
        // Cleared before the checks, so an attempt blocked by login, Wi-Fi or the grace period
        // still uses up the jump.
        prestitialJump = false
        if (Environment.env.optBoolean("login_required", false) &&
                !Environment.env.optBoolean("is_logged_in", false)) {
            return
        }

        if (mod.prestitial?.searchBoolean("require_wifi") == true && !Utils.isWiFiConnected()) {
            return
        }

        mod.prestitial?. let{ prestitial ->
            val unit = prestitial.optString("ad_unit", null)
            unit?. let {
                val firstLoadTime = Environment.env.optLong("first_run", 0)
                // Example: first_run T and a 60000 ms grace period mean no ad before T+60000.
                if (System.currentTimeMillis() < firstLoadTime + mod.prestitialFirstLaunchAdDelay) {
                    return
                }

                val request = createPrestitialRequest(getTags(mod.prestitial))
                // The tags are built now, and the InterstitialAd is created in the posted
                // runnable.
                controller.post(object : Runnable {
                    override fun run() {
                        val ad = InterstitialAd(controller.activity)
                        ad.adUnitId = unit
                        ad.adListener = object : AdListener() {
                            override fun onAdLoaded() {
                                if (ad.isLoaded()) {
                                    ad.show()
                                    // Disarms, so the next return from background only re-arms;
                                    // shows alternate with returns.
                                    controller.activity.setPrestitialAllowed(false)
                                }
                            }
                        }
                        ad.loadAd(request)
                    }
                })
            }
        }
    }

    private fun createPrestitialRequest(tags: JSONObject?): AdRequest {
        val builder = AdRequest.Builder()
        // Same mapping as in GoogleAdHandler: null tags or empty tags give a request with no
        // extras.
        if (tags == null || tags.isEmpty()) {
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

    @NotificationMethod("app.launch_from_background")
    fun showPrestitialAfterReturn() {
        // Example: after a show the flag is false; the first return re-arms it, and the second
        // return schedules a show.
        if (controller.activity.isPrestitialAllowed) {
            showPrestitialAdDelayed()
        } else {
            controller.activity.setPrestitialAllowed(true)
        }
    }

    @NotificationMethod("app.exit_to_background")
    fun cancelPrestitialTask() {
        // A timestamp token is never 0, so a pending show finds no match and skips.
        token = 0
    }
}
