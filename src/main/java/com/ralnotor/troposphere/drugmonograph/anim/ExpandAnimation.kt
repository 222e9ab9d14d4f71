/*
 * Expands the monograph's field descriptions with a 350 ms animation. start makes descriptions
 * visible and waits for the next pre-draw pass, when the new layout is measured, to record
 * expanded sizes. startExpandAnimations then chooses rows inside the current viewport and animates
 * "progress" from 0 to 1. Each setProgress frame starts those rows at their old positions by
 * translation and lets them settle, grows descriptions from zero height and scrolls toward the
 * selected field; unlike collapsing, the real layout change happens before the frames, not after.
 */
package com.ralnotor.troposphere.drugmonograph.anim

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.views.DrugMonographView
import com.ralnotor.troposphere.views.ViewHolder

class ExpandAnimation(view: DrugMonographView, selectedAnimationItemId: Int) : MonographAnimation(view, selectedAnimationItemId) {

    override fun start() {
        goodRxView?.onExpand()

        holders.forEach { h ->
            h.saveNormalSizes()

            if (h.animate) {
                h.description!!.visibility = View.VISIBLE
            }
        }
        val viewTreeObserver = view.viewTreeObserver
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Expanded sizes are only valid after the layout pass that follows making
                // descriptions visible.
                holders.forEach { it.saveExpandedSizes() }

                startExpandAnimations()

                // The captured observer may have died and been replaced, and removing from a dead
                // one throws, so the view's current observer is used then.
                if (viewTreeObserver.isAlive) {
                    viewTreeObserver.removeOnPreDrawListener(this)
                } else {
                    view.viewTreeObserver
                            .removeOnPreDrawListener(this)
                }
                // Returning true lets this draw go ahead.
                return true
            }
        })
    }

    private fun startExpandAnimations() {
        animationOffset = view.scrollY
        animationToScroll = calculateFinalScrollPosition()

        // Unlike collapsing, visibility is tested against the window at the starting scroll
        // position.
        val min = view.scrollY
        val max = min + view.measuredHeight
        lastAnimatedItem = -1
        firstAnimatedItem = lastAnimatedItem
        var adjust = 0

        holders.forEachIndexed { i, h ->
            h.view.translationY = 0f
            if (isVisible(h, min, max)) {
                lastAnimatedItem = i
                if (firstAnimatedItem < 0) {
                    firstAnimatedItem = i
                }
            } else if (h.animate) {
                // Rows that will not be animated get the arrow's final 180 degree rotation at
                // once.
                h.expand!!.rotation = 180F
            }
            if (adjust > 0) {
                // setProgress multiplies top by 1 - value, so a row starts shifted up by the
                // description height added above it and settles at 0.
                h.top = -adjust
            }
            adjust += h.descriptionExpandedHeight
        }

        val animator = ObjectAnimator.ofFloat(this, "progress", 1F).setDuration(350)
        animator.addListener(this)
        animator.start()
    }

    private fun isVisible(h: ViewHolder, min: Int, max: Int): Boolean {
        val bottom = h.viewExpandedTop + h.viewExpandedHeight

        return (min + 1 <= h.viewCollapsedTop && max - 1 >= h.viewCollapsedTop)
                || (min + 1 <= h.viewCollapsedTop + h.viewCollapsedHeight && max - 1 >= h.viewCollapsedTop + h.viewCollapsedHeight)
                || (min + 1 <= bottom && max - 1 >= bottom)
                || (min + 1 <= h.viewExpandedTop && max - 1 >= h.viewExpandedTop)
    }

    override fun onAnimationStart(animation: Animator) {
        view.isEnabled = false

        holders.forEach { h ->
            h.view.translationY = 0f
            // Every holder needs a non-null description here, not only animated ones.
            h.description!!.visibility = View.VISIBLE
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        NotificationCenter.postNotification("hierarchy.expand_monograph_fields", "field_label", fieldName)

        // This also restores full scale on rows outside the animated range.
        holders.forEach { h -> h.description!!.scaleY = 1F }

        view.isEnabled = true
        // Inline ads return after a 50 ms delay.
        view.postDelayed({ view.showInlineAds(true) }, 50)
    }

    /**
     * Zero is the start value the animator reads.
     */
    fun getProgress(): Float {
        return 0F
    }

    fun setProgress(value: Float) {
        val rotation = 180 * value
        for (i in firstAnimatedItem..lastAnimatedItem) {
            val h = holders[i]
            h.view.translationY = (h.top * (1 - value))
            if (h.animate && h.description != null) {
                h.expand!!.rotation = rotation
                h.description!!.pivotY = 0F
                h.description!!.pivotX = 0F
                h.description!!.scaleY = value
                // Collapsed height 40, description 100 and value 0.25 give a clip bottom of 65; at
                // 1 the clip is cleared instead.
                val bottom = h.viewCollapsedHeight + h.descriptionExpandedHeight * value
                if (value == 1F) {
                    h.view.clipBounds = null
                } else {
                    h.view.clipBounds = Rect(0, 0, h.description!!.measuredWidth, bottom.toInt())
                }
            }
        }
        view.scrollTo(0, (animationOffset + value * animationToScroll).toInt())
    }

    // Moves the selected item towards the middle of the visible area, but only as far
    // as needed to show its expanded content.
    private fun calculateFinalScrollPosition(): Int {
        // offset makes up for the height the descriptions above the selected item add. Beyond
        // that, the scroll moves down by the smaller of how far its collapsed top lies below the
        // centre of the viewport less overdraw and how far its expanded bottom overhangs that
        // viewport. With scrollY 0, height 1000, overdraw 200, top 600 and expanded height 300,
        // the centre is 400, finalScroll 200 and overhang 100, so 100 is added.
        var offset = 0

        for (i in 0 until selectedAnimationItemId) {
            val h = holders[i]
            offset += h.descriptionExpandedHeight
        }

        val onScreen = view.measuredHeight
        val h = holders[selectedAnimationItemId]
        val top = h.viewCollapsedTop
        val currentScroll = view.scrollY
        val centreY = currentScroll + ((onScreen - overdraw) shr 1)

        val finalScroll = top - centreY
        if (finalScroll <= 0) {
            return offset
        } else {
            val minScroll = Math.max(0, top + h.viewExpandedHeight - (currentScroll + onScreen - overdraw))
            return offset + Math.min(minScroll, finalScroll)
        }
    }
}
