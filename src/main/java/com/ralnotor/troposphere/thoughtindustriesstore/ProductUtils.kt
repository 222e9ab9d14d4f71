/*
 * Helpers that find which bundle holds a course, searching each bundle's "Activities" in order,
 * and that convert Play Billing SkuDetails into JSON.
 */
package com.ralnotor.troposphere.thoughtindustriesstore

import com.android.billingclient.api.SkuDetails
import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

/**
 * Returns the Id of the first bundle with a matching activity, or an empty string when none
 * matches.
 */
fun JSONArray.bundleIdOf(courseId: String): String {
    for (bundle in toJSONList()) {
        bundle.findActivityWithCourse(courseId)?.let {
            return@bundleIdOf bundle.getString("Id")
        }
    }
    return ""
}

fun JSONObject.findActivityWithCourse(courseId: String): JSONObject? {
    optJSONArray("Activities")?.toJSONList()?.forEach {
        if (it.containsCourse(courseId)) {
            return it
        }
    }
    return null
}

/**
 * An activity without an IsForApp key counts as for the app; an explicit false excludes it even
 * when its Id matches.
 */
fun JSONObject.containsCourse(courseId: String) =
        optBoolean("IsForApp", true) && optString("Id") == courseId

/**
 * Arguments alternate key and value, giving four fields.
 */
fun SkuDetails.toJSON() = JSONObject(
        "product_id", sku,
        "title", title,
        "description", description,
        "price", price)
