package com.ralnotor.troposphere.views

import android.view.View
import android.view.ViewGroup
import com.ralnotor.troposphere.drugmonograph.R

/**
 * One field of a monograph and the sizes the expand and collapse animations work with. A field
 * with an arrow (expand) folds on phones: its description (details, else description) shows only
 * while the monograph is expanded, and a tap on the field or its name goes to the monograph's
 * onClick with the field's index in the monograph's fields.
 */
class ViewHolder(val view: View, parent: DrugMonographView, val field: Int) {
    val expand: View? = view.findViewById(R.id.expand)
    val description: View? = view.findViewById(R.id.details) ?: view.findViewById(R.id.description)
    val animate = expand != null && description != null
    var top = 0
    var viewCollapsedTop = 0
    var viewCollapsedHeight = 0
    var viewExpandedTop = 0
    var viewExpandedHeight = 0
    var descriptionExpandedHeight = 0

    init {
        if (animate) {
            description!!.visibility = if (parent.expanded) View.VISIBLE else View.GONE
            expand!!.rotation = if (parent.expanded) 180f else 0f
            view.tag = field
            view.setOnClickListener(parent)
            view.findViewById<View>(R.id.drug_field_name)?.tag = field
        }
    }

    /** Sizes in the collapsed layout. */
    fun saveNormalSizes() {
        top = 0
        viewCollapsedTop = view.top
        viewCollapsedHeight = view.height
    }

    /** Sizes in the expanded layout; a field that does not fold has no description height. */
    fun saveExpandedSizes() {
        top = 0
        viewExpandedTop = view.top
        viewExpandedHeight = view.height
        val margins = description?.layoutParams as? ViewGroup.MarginLayoutParams
        descriptionExpandedHeight = if (animate)
            description!!.height + (margins?.topMargin ?: 0) + (margins?.bottomMargin ?: 0) else 0
    }
}
