/*
 * Holds the module's settings, each filled from the config path named in its annotation.
 * Prestitial delays are configured with a multiplier of 1000.
 */
package com.ralnotor.troposphere.googleads

import com.ralnotor.troposphere.googleads.util.Foresite
import com.ralnotor.troposphere.interfaces.ConfigInteger
import com.ralnotor.troposphere.interfaces.ConfigJSON
import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigStruct
import org.jsonmap.JSONObject

class Mod {
    @ConfigString(path = "ad_unit_prefix")
    internal var adUnitPrefix: String? = null
        private set

    /**
     * nullIfMissing keeps this null when absent, which makes GoogleAdsController choose
     * GoogleAdHandler.
     */
    @ConfigString(isOptional = true, path = "html_banner_url", nullIfMissing = true)
    internal var htmlBannerUrl: String? = null
        private set

    /**
     * A non-null value makes the controller create a PrestitialAdHelper.
     */
    @ConfigJSON(isOptional = true, path = "prestitial")
    var prestitial: JSONObject? = null
        private set

    @ConfigInteger(isOptional = true, path = "prestitial.ad_delay", multiplier = 1000)
    internal var prestitialAdDelay = 0

    @ConfigInteger(isOptional = true, path = "prestitial.first_launch_prestitial_delay", multiplier = 1000)
    var prestitialFirstLaunchAdDelay = 0

    /**
     * When null, tag requests are skipped and get_foresite_tags answers with {}.
     */
    @ConfigStruct(isOptional = true, path = "foresite")
    internal var foresite: Foresite? = null
        private set
}
