/*
 * Accepts a course only when its Id appears in the started list.
 */
package com.ralnotor.troposphere.thoughtindustries

import org.jsonmap.JSONObject

class StartedCondition(val started: List<Any?>) : Condition {
	override fun isValid(course: JSONObject): Boolean {
		val id = course["Id"]

		return started.contains(id)
	}
}
