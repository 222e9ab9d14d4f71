/*
 * Matches when the course's named array shares at least one element with the given array, and
 * fails when that array is missing.
 */
package com.ralnotor.troposphere.thoughtindustries

import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

class FieldListCondition(
        val fieldName: String,
        val fieldValue: JSONArray
) : Condition {
    override fun isValid(course: JSONObject): Boolean {
        return (course.optJSONArray(fieldName)?.intersect(fieldValue)?.isNotEmpty() ?: false)
    }
}
