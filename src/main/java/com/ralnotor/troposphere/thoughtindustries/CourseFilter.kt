/*
 * Filters a course list against a JSON object of criteria and returns the matches as a JSON
 * response. The top-level function builds a CourseFilter from the parameters. It applies the
 * filter to the courses handed to its getCourses callback, then sends the result to the listener.
 * CourseFilter turns each known key into a Condition and combines the conditions with AND, or with
 * OR. It also tags each kept course with expiry, purchase, bookmark and start flags.
 */
package com.ralnotor.troposphere.thoughtindustries

import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.setResponse

import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

fun filter(coursesListUrl: String, params: JSONObject, sessionTag: Any?, listener: NavigationManager.ActionRequestListener?) {
    getCourses(coursesListUrl, sessionTag, listener) { courses ->
        val filter = CourseFilter(params)
        val filtered = filter.filter(courses)
        // The filter returns a single JSONObject when "first" is set and a JSONArray otherwise, so
        // both shapes must be serialized.
        val bytes = if (filtered is JSONObject) filtered.getBytes() else (filtered as JSONArray).getBytes()
        listener.setResponse(CacheResponse("filter", bytes, 200, "application/json"))
    }
}

class CourseFilter(params: JSONObject){
    private val conditions = arrayListOf<Condition>()
    private val first: Boolean = params.optBoolean("first")
    /**
     * "first" overrides any "limit": for example, {first: true, limit: 5} keeps at most one
     * course.
     */
    private val limit: Int = if (first) 1 else params.optInt("limit", Int.MAX_VALUE)
    /**
     * Only a real Boolean true selects OR mode; a missing key or any other value means AND.
     */
    private val or: Boolean = params.get("or") == true

    /**
     * Both lists hold course_id values taken from the logged-in user's courses, and either is
     * empty when that path is absent. A course matches against them only if its Id equals the
     * stored value.
     */
    private val owned: List<Any?> = Environment.env.searchJSONArray("ti_login.user.courses")?.toJSONList()?.map { course ->
        course.get("course_id")
    } ?: emptyList()
    private val started: List<Any?> = Environment.env.searchJSONArray("ti_login.user.courses")?.toJSONList()?.filter {
        course -> course.get("status") == "started"
    }?.map { course ->
        course.get("course_id")
    } ?: emptyList()

    /**
     * "or", "limit" and "first" are already read by the fields above, and unknown keys are
     * ignored. Values for the list keys must be JSONArrays and those for the flag keys Booleans,
     * or the cast throws.
     */
    init {
        for ((key, value) in params.entries) {
            when (key) {
                "or" -> {
                    // Pass
                }

                "limit" -> {
                    // Pass
                }

                "first" -> {
                    // Pass
                }

                "id" -> conditions.add(FieldCondition("Id", value))
                "topic" -> conditions.add(FieldListCondition("Topics", value as JSONArray))
                "profession" -> conditions.add(FieldListCondition("Professions", value as JSONArray))
                "specialty" -> conditions.add(FieldListCondition("Specialties", value as JSONArray))
                "purchased" -> if (value as Boolean) conditions.add(PurchasedCondition(owned))
                "started" -> if (value as Boolean) conditions.add(StartedCondition(started))
                "bookmarked" -> if (value as Boolean) conditions.add(BookmarkedCondition())
            }
        }
    }

    fun filter(courses: JSONArray) : Any {
        val filtered: JSONArray = JSONArray()
        var result: Any = filtered

        for (course in courses.toJSONList()) {
            // The limit is checked before each course, so with limit 2 the loop stops as soon as
            // two matches are collected.
            if (filtered.size>= limit) break
            if (isValid(course)) {
                process(course)
                filtered.add(course)
            }
        }

        // With "first", an empty result becomes an empty JSONObject rather than null.
        if (first) {
            result = if (filtered.size > 0) filtered.getJSONObject(0) else JSONObject()
        }

        return result
    }

    /**
     * With no conditions, AND mode accepts every course while OR mode rejects every course.
     */
    private fun isValid(course: JSONObject): Boolean {
        if (or) {
            for (condition in conditions) {
                if (condition.isValid(course))
                    return true;
            }

            return false
        } else {
            for (condition in conditions) {
                if (!condition.isValid(course))
                    return false;
            }

            return true
        }
    }

    /**
     * Writes the flags into the course object itself, so the caller's course array is changed too.
     */
    private fun process(course: JSONObject) {
        // Current time in seconds, truncated to Int
        val now = (System.currentTimeMillis() / 1000).toInt()
        val id = course.getString("Id")

        // ExpirationDate is compared with the current time in seconds, and a missing date counts
        // as 0.
        course["IsExpired"] = now > course.optLong("ExpirationDate", 0)
        // A course is marked purchased only when it is paid and its Id also appears in the user's
        // owned list.
        course["IsPurchased"] = course.optBoolean("IsPaid") && owned.contains(id)
        course["IsBookmarked"] = getBookmarks().contains(id)
        course["IsStarted"] = started.contains(id)
    }
}
