/*
 * Accepts a course only when its IsPaid flag is true and its Id is in the owned list.
 */
package com.ralnotor.troposphere.thoughtindustries

import org.jsonmap.JSONObject

class PurchasedCondition(val owned: List<Any?>) : Condition {
	override fun isValid(course: JSONObject): Boolean {
		val id = course["Id"]

		return course.optBoolean("IsPaid")
			&&	owned.contains(id)
	}
}
