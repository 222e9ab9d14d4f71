/*
 * Keeps a course only when the string in its "Id" field is among the current bookmarks.
 */
package com.ralnotor.troposphere.thoughtindustries

import org.jsonmap.JSONObject

class BookmarkedCondition : Condition {
    override fun isValid(course: JSONObject): Boolean {
        val id = course.getString("Id")

        return getBookmarks().contains(id)
    }
}
