package com.ralnotor.troposphere.utils

import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.NavigationManager.ActionRequestListener
import org.jsonmap.JSONObject

fun ActionRequestListener?.setResponse(response: CacheResponse) = setResponse(this, response)

fun ActionRequestListener?.setResponse(json: String) = setResponse(this, CacheResponse.jsonResponse(json))

/** Passes a failed response on as the action's answer. */
fun ActionRequestListener?.setError(response: CacheResponse) = setResponse(this, response)

fun ActionRequestListener?.setError(message: String) = setError(message, 500)

/** Answers with {"error": message} and the given status. */
fun ActionRequestListener?.setError(message: String, statusCode: Int) =
    setResponse(this, CacheResponse.jsonResponse(JSONObject("error", message)).apply { setStatusCode(statusCode) })

/** Changes only the margins that are given. */
fun View.setMargin(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.setMargins(left ?: params.leftMargin, top ?: params.topMargin,
        right ?: params.rightMargin, bottom ?: params.bottomMargin)
    layoutParams = params
}

/** The JSON object stored as text under key, or null. */
fun SharedPreferences.getJSONObject(key: String): JSONObject? = getString(key, null)?.let { JSONObject(it) }

/** The object at the dotted path, made empty along the way where missing. */
@Suppress("UNCHECKED_CAST")
fun <T> JSONObject.getOrCreate(path: String): T {
    var node: JSONObject = this
    for (key in path.split('.')) {
        node = node[key] as? JSONObject ?: JSONObject().also { node[key] = it }
    }
    return node as T
}
