/*
 * Collapses the monograph's field descriptions with a 350 ms animation instead of an immediate
 * layout jump. start records each holder's expanded geometry and works out where each row will sit
 * once the descriptions above it vanish. startCollapseAnimations then picks the rows visible in
 * the final scroll window and drives "progress" from 0 to 1. Each setProgress frame slides those
 * rows up, shrinks and clips their descriptions and scrolls, and only onAnimationEnd actually
 * hides the descriptions.
 */
package com.ralnotor.troposphere.drugmonograph.anim

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Rect
import android.view.View
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.views.DrugMonographView
import com.ralnotor.troposphere.views.ViewHolder

class CollapseAnimation(view: DrugMonographView, selectedAnimationItemId: Int) : MonographAnimation(view, selectedAnimationItemId) {
    override fun start() {
        var offset = 0
        for (h in holders) {
            // The collapsed geometry below is derived from the expanded sizes, so they must be
            // saved first.
            h.saveExpandedSizes()

            h.viewCollapsedHeight = h.viewExpandedHeight - h.descriptionExpandedHeight
            // offset is the summed description height of earlier rows: a row at expanded top 500
            // with 150 px of descriptions above it ends at 350.
            h.viewCollapsedTop = h.viewExpandedTop - offset
            offset += h.descriptionExpandedHeight
        }
        startCollapseAnimations()
    }

    private fun startCollapseAnimations() {
        animationOffset = view.scrollY
        animationToScroll = calculateFinalScrollPosition()
        // min and max bound the window at the final scroll position, so visibility is judged where
        // the list ends up, not where it starts.
        val min = animationOffset + animationToScroll
        val max = min + view.measuredHeight
        lastAnimatedItem = -1
        firstAnimatedItem = lastAnimatedItem
        var adjust = 0
        var i = 0
        holders.forEach { h ->
            h.view.translationY = 0f
            val isVisible = isVisible(h, min, max)
            // top becomes minus the description height accumulated above this row, which
            // setProgress scales by value to slide the row up; while nothing has accumulated, the
            // existing top is kept.
            if (adjust > 0) {
                h.top = -adjust
            }
            adjust += h.descriptionExpandedHeight
            if (isVisible) {
                lastAnimatedItem = i
                if (firstAnimatedItem < 0) {
                    firstAnimatedItem = i
                }
            } else {
                // setProgress skips rows outside the final window, so they are parked far
                // off-screen until onAnimationEnd resets their translation.
                h.view.translationY = Integer.MIN_VALUE.toFloat()
            }

            i++
        }

        // Given a single value, ObjectAnimator reads the start value through getProgress, which
        // returns 0, and calls setProgress with values rising to 1.
        val animator = ObjectAnimator.ofFloat(this, "progress", 1f).setDuration(350)
        animator.addListener(this)
        animator.start()
    }

    private fun isVisible(h: ViewHolder, min: Int, max: Int): Boolean {
        val bottom = h.viewExpandedTop + h.viewExpandedHeight

        // Visible when the collapsed top or bottom, expanded top or expanded bottom lies inside the
        // range shrunk by 1 px on each side.
        return (min + 1 <= h.viewCollapsedTop && max - 1 >= h.viewCollapsedTop)
                || (min + 1 <= h.viewCollapsedTop + h.viewCollapsedHeight && max - 1 >= h.viewCollapsedTop + h.viewCollapsedHeight)
                || (min + 1 <= bottom && max - 1 >= bottom)
                || (min + 1 <= h.viewExpandedTop && max - 1 >= h.viewExpandedTop)
    }

    override fun onAnimationStart(animation: Animator) {
        // Input stays disabled until onAnimationEnd.
        view.isEnabled = false
    }

    override fun onAnimationEnd(animation: Animator) {
        NotificationCenter.postNotification("hierarchy.collapse_monograph_fields", "field_label", fieldName)

        holders.forEach { h ->
            h.view.translationY = 0f
            if (h.animate) {
                // The layout change happens only here: descriptions become GONE, and the arrow
                // rotation and translations used during the frames are reset.
                h.expand!!.rotation = 0f
                h.description!!.visibility = View.GONE
            }
        }

        view.isEnabled = true
        view.hideInlineAds()
    }

    fun getProgress(): Int {
        return 0
    }

    fun setProgress(value: Float) {
        // At value 0.5 the arrow is at 270 degrees and the description at half height; at 1 the
        // arrow reaches 360.
        val rotation = 180 + 180 * value
        val scale = 1 - value
        for (i in firstAnimatedItem..lastAnimatedItem) {
            // Covers the empty range, where first and last both stay -1.
            if (holders.size > i && i >= 0) {
                val h = holders[i]
                h.view.translationY = h.top * value
                if (h.animate && h.description != null) {
                    h.expand!!.rotation = rotation
                    h.description!!.pivotY = 0f
                    h.description!!.pivotX = 0f
                    h.description!!.scaleY = scale
                    val bottom = h.viewCollapsedHeight + h.descriptionExpandedHeight * scale
                    // Collapsed height 40, description 100 and value 0.5 give a clip bottom of 90.
                    h.view.clipBounds = Rect(0, 0, h.description!!.measuredWidth, bottom.toInt())
                }
            }
        }
        // Scroll moves linearly from animationOffset to animationOffset plus animationToScroll.
        view.scrollTo(0, (animationOffset + value * animationToScroll).toInt())
    }

    // Shifts the scroll up by the collapsed descriptions above the selected item,
    // without scrolling past the end of the collapsed list.
    private fun calculateFinalScrollPosition(): Int {
        // The result is a delta from scrollY that ends the scroll at the smaller of scrollY plus
        // offset and minScroll; with scrollY 900, offset -100, collapsed bottom 1200 and height
        // 800, minScroll is 400 and the delta is -500. holders must not be empty for the last-row
        // lookup.
        var offset = 0

        for (i in 0 until selectedAnimationItemId) {
            val h = holders[i]
            offset -= h.descriptionExpandedHeight
        }

        val lastH = holders[holders.size - 1]
        val onScreen = view.measuredHeight

        val bottom = lastH.viewCollapsedTop + lastH.viewCollapsedHeight
        val minScroll = Math.max(0, bottom - onScreen)

        val finalScroll = view.scrollY + offset
        if (finalScroll < minScroll) {
            return offset
        } else {
            return offset + (minScroll - finalScroll)
        }
    }
}
