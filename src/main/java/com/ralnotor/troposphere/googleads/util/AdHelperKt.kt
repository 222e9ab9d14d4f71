@file:JvmName("AdHelperKt")

package com.ralnotor.troposphere.googleads.util

import com.ralnotor.troposphere.utils.Environment
import org.jsonmap.JSONObject

/**
 * A null receiver leaves the destination unchanged.
 */
fun JSONObject?.mergeIfNotNull(destination: JSONObject) {
    this?.let { destination.putAll(it) }
}

/**
 * Sources are applied in order: page tags, then CPN, then google_ads.tags. A later source
 * overwrites matching keys from an earlier one.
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
