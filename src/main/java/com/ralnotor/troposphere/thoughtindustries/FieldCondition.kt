/*
 * Matches when the course's field, read as a string, equals the given value.
 */
package com.ralnotor.troposphere.thoughtindustries

import org.jsonmap.JSONObject

class FieldCondition(
        val fieldName: String,
        val fieldValue: Any?
) : Condition {
    override fun isValid(course: JSONObject): Boolean {
        return course.optString(fieldName) == fieldValue
    }
}
