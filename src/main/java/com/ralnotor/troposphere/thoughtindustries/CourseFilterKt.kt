@file:JvmName("CourseFilterKt")

package com.ralnotor.troposphere.thoughtindustries

import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.utils.setResponse

import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

/**
 * Fetches the course list, applies params and answers the listener with JSON bytes under status
 * 200.
 */
fun filter(coursesListUrl: String, params: JSONObject, sessionTag: Any?, listener: NavigationManager.ActionRequestListener?) {
    getCourses(coursesListUrl, sessionTag, listener) { courses ->
        val filter = CourseFilter(params)
        val filtered = filter.filter(courses)
        // filter returns a single object when "first" is set, and an array otherwise.
        val bytes = if (filtered is JSONObject) filtered.getBytes() else (filtered as JSONArray).getBytes()
        listener.setResponse(CacheResponse("filter", bytes, 200, "application/json"))
    }
}
