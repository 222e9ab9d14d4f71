/*
 * Builds the search overlay. It seeds the field from controller.text and connects the IME search
 * action and the text watcher to the controller. show puts the overlay below the nav bar and takes
 * over back handling. The overlay then slides from the tapped view's height to the top, and the
 * field gets focus and the keyboard. A back press reverses the slide, hands back handling to the
 * manager and dismisses. expanded and animating keep dismiss and the exit animation from running
 * twice.
 */
package com.ralnotor.troposphere.novosearchprovider.views

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import com.ralnotor.troposphere.core.LayoutManager
import com.ralnotor.troposphere.interfaces.BackHandler
import com.ralnotor.troposphere.novosearchprovider.NovoSearchProviderController
import com.ralnotor.troposphere.novosearchprovider.R
import com.ralnotor.troposphere.novosearchprovider.databinding.NovoSearchViewBinding
import com.ralnotor.troposphere.novosearchprovider.listeners.NovoSearchViewListener
import com.ralnotor.troposphere.utils.Utils

val ANIMATION_DURATION: Long = 350

class SearchLayout(val controller: NovoSearchProviderController) {
    var originalView: View? = null
    var originalTop = 0f
    /**
     * Set while the exit slide runs, so repeated back presses start only one animation.
     */
    private var animating = false
    val binding = NovoSearchViewBinding.inflate(controller.layoutInflater)
    /**
     * Cleared by dismiss so that later dismiss calls do nothing until show runs again.
     */
    var expanded = true
    var text: String? = null

    init {
        binding.controller = controller
        val originalText = controller.text.get()
        // The text is set before the watcher is added at the end of init, so this seed does not
        // reach controller.textChanged.
        binding.search.setText(originalText)
        binding.search.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the IME search action is consumed. Any other action returns false and keeps
                // its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    controller.search(getQuery())
                    return true
                }

                return false
            }
        })
        binding.search.addTextChangedListener(NovoSearchViewListener(controller))
    }

    fun getQuery(): String {
        return binding.search.text.toString()
    }

    fun show(view: View, animate: Boolean = true) {
        expanded = true
        originalView = view
        // When there is no action bar, the height is 0. It serves both as the overlay offset and
        // as a deduction from the view's position.
        val height =
            if (controller.activity.supportActionBar != null) controller.activity.supportActionBar!!.height else 0
        controller.manager.layoutManager
            .setOverlay(binding.root, LayoutManager.OVERLAY_POSITION.BELOW_NAVBAR, false, height)
        controller.manager.layoutManager.overlayLayout.elevation = 0f
        controller.activity.setBackHandler(object : BackHandler {
            override fun backPressed() {
                startExitAnimation()
            }
        })
        // For example, a view 400px below main_frame with a 56px action bar and a 24px status bar
        // gives 320. The overlay starts there and animates to 0.
        originalTop = getViewPosition(view) - height - Utils.getStatusBarHeight()
        controller.startSearch(binding.results, null, binding.search)
        if (animate) {
            binding.root.y = originalTop
            binding.root.animate().y(0f)
                .withEndAction(object : Runnable {
                    override fun run() {
                        onExpanded()
                    }
                })
                .setDuration(ANIMATION_DURATION)
        } else {
            onExpanded()
        }
    }

    private fun getViewPosition(view: View): Float {
        // The method sums top offsets up the parent chain and stops at main_frame, whose own top
        // is not counted. The view must therefore lie inside main_frame.
        if (view.id == R.id.main_frame) return 0f
        return view.top + getViewPosition(view.parent as View)
    }

    private fun onExpanded() {
        // controller.text must hold a value here. The cursor is moved to the end of any existing
        // text.
        val textLength = controller.text.get()!!.length
        if (textLength > 0) {
            binding.search.setSelection(textLength)
        }
        setSoftKeyboardVisible(true)
    }

    private fun startExitAnimation() {
        if (animating) {
            return
        }
        animating = true
        setSoftKeyboardVisible(false)
        // The exit slides searchFrame, not the root that show animated, from 0 back down to
        // originalTop.
        binding.searchFrame.y = 0f
        binding.searchFrame.animate().y(originalTop)
            .setDuration(ANIMATION_DURATION)
            .withEndAction(object : Runnable {
                override fun run() {
                    animating = false
                    // Back handling returns to the manager only after the slide has finished.
                    controller.activity.setBackHandler(controller.manager)
                    dismiss()
                }
            })
    }

    fun dismiss() {
        if (!expanded) {
            return
        }
        // The overlay teardown is posted through the controller. expanded is cleared at once, so a
        // second dismiss before the post runs is ignored.
        controller.post(object : Runnable {
            override fun run() {
                controller.manager.layoutManager.clearOverlay()
                controller.endSearch()
                controller.manager.layoutManager.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }
        })
        expanded = false
    }

    private fun setSoftKeyboardVisible(visible: Boolean) {
        val ime = controller.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (visible) {
            binding.search.requestFocus()
            ime.showSoftInput(binding.search, 0)
        } else {
            ime.hideSoftInputFromWindow(binding.search.windowToken, 0)
        }
    }

    fun clearText(source: View) {
        // Setting empty text fires the watcher, so the controller also receives an empty string.
        binding.search.setText("")
    }
}
