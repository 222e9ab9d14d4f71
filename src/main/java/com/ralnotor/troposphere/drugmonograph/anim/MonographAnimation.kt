/*
 * Holds the state and listener hooks shared by the monograph expand and collapse animations. The
 * constructor reads references and the starting scroll from DrugMonographView and looks up the
 * selected field's name. Subclasses implement start, fill in the scroll and item-range fields and
 * receive animator callbacks, while cancel and repeat are ignored.
 */
package com.ralnotor.troposphere.drugmonograph.anim

import android.animation.Animator
import android.widget.LinearLayout
import com.ralnotor.troposphere.views.DrugMonographView
import com.ralnotor.troposphere.views.GoodRxView
import com.ralnotor.troposphere.views.ViewHolder
import org.jsonmap.JSONArray

abstract class MonographAnimation(val view: DrugMonographView, val selectedAnimationItemId: Int) : Animator.AnimatorListener {
    val items: LinearLayout
    val goodRxView: GoodRxView?
    private val fields: JSONArray
    val holders: ArrayList<ViewHolder>
    /**
     * Scroll position at construction; subclasses overwrite it when their animation begins.
     */
    var animationOffset: Int = 0
    var animationToScroll: Int = 0
    val overdraw: Int
    /**
     * Inclusive range of holder indices that setProgress animates; subclasses set both to -1 when
     * no row qualifies.
     */
    var firstAnimatedItem: Int = 0
    var lastAnimatedItem: Int = 0
    val fieldName: String

    abstract fun start()

    init {
        items = view.items
        goodRxView = view.goodRxView
        fields = view.fields
        holders = view.holders
        animationOffset = view.scrollY
        overdraw = view.overdraw

        // selectedAnimationItemId indexes holders; the name of the holder's field goes into the
        // end-of-animation notification.
        val fieldJSON = fields.getJSONObject(holders[selectedAnimationItemId].field)
        fieldName = fieldJSON.optString("name")!!
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
