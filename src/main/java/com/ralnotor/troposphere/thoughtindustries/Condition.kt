/*
 * Defines the single course test that CourseFilter combines with AND or OR.
 */
package com.ralnotor.troposphere.thoughtindustries

import org.jsonmap.JSONObject

interface Condition {
    public fun isValid(course: JSONObject): Boolean
}
