/*
 * Hosts a search bar that switches between the toolbar, a narrow collapsed bar and an expanded
 * text field, and opens a results overlay below it. On construction it adds itself to the layout's
 * search container, inflates its children and stays GONE until expand or setSearchMode shows it.
 * Shared state is isSearchMode, which decides whether closing returns to the collapsed bar or
 * hides everything, and animationStart, which blocks overlapping transitions through isAnimating.
 * A tap on the collapsed bar widens it, fades in the expanded field and focuses it. show then
 * inflates the results, hands them to a SearchProvider and places them as an overlay on the next
 * pre-draw.
 */
package com.ralnotor.troposphere.actionbar

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.PaintDrawable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.Transformation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.ralnotor.troposphere.R
import com.ralnotor.troposphere.core.LayoutManager
import com.ralnotor.troposphere.core.controllers.ActionBarController
import com.ralnotor.troposphere.utils.AnimUtils
import com.ralnotor.troposphere.utils.Config
import com.ralnotor.troposphere.utils.SearchManager
import com.ralnotor.troposphere.utils.Utils

/**
 * The constructor casts its Context to ActionBarController, so it fails unless the view is created
 * from that controller.
 */
class SearchBarView(context: Context) : FrameLayout(context), SearchBar {
    /**
     * Time in ms of the last transition start; isAnimating reports busy for 500 ms after it, -1
     * clears the lock, and now minus 400 leaves only 100 ms of it.
     */
    @JvmField
	var animationStart = 0L

    /**
     * Passed with backgroundView to SearchProvider.setBackground in show.
     */
    private var background: PaintDrawable? = null

    /**
     * Set only by setSearchMode, true only for the exact string "search"; while true, back and
     * collapse animate back to the collapsed bar instead of hiding the view.
     */
    var isSearchMode = false
        private set
    private var mClearButtonView: View? = null
    /**
     * Stored here and handed unchanged to SearchProvider.startSearch in show.
     */
    private var searchContext: Any? = null
    private var textListener: TextWatcher? = null
    @JvmField
	var backgroundView: View? = null
    @JvmField
	var overview: View? = null
    private var searchIconView: ImageView? = null
    private var logoIcon: ImageView? = null
    private var collapsedHint: TextView? = null
    private var mCollapsedBar: View? = null
    private var mCollapsed: ExpandCollapseLayout? = null
    @JvmField val mExpanded: View
    @JvmField val mSearchView: EditText
    private var toolbar: Toolbar? = null
    /**
     * 1 dp in pixels when the inflated layout has R.id.simple, otherwise 0; show subtracts it from
     * the measured height it passes to setOverlay.
     */
    @JvmField val overlayMargin: Int
    /**
     * Optional view that takes focus whenever the search field clears focus; every use checks it
     * for null.
     */
    private var focusFixer: View? = null

    @JvmField
	val controller: ActionBarController

    /**
     * addView runs before inflate, so the inflated children are then found under this view.
     */
    init {
        controller = context as ActionBarController
        toolbar = controller.view
        val layoutManager = controller.manager.layoutManager
        // The cast throws if the layout manager has no R.id.search_container, so construction
        // needs that view.
        val parent = layoutManager.findViewById(R.id.search_container) as ViewGroup
        parent.addView(this)
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.search_bar_expanded, this)

        mExpanded = findViewById(R.id.search_box_expanded)
        mSearchView = findViewById(R.id.search_view)
        val backButton = findViewById<View>(R.id.search_back_button)

        mClearButtonView = findViewById(R.id.search_close_button)
        // With text, the clear button only empties the field; with an empty field it closes the
        // bar outside search mode and does nothing in search mode.
        this.findViewById<View>(R.id.search_close_button).setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                if (TextUtils.isEmpty(mSearchView.text)) {
                    if (!isSearchMode) {
                        collapse(true)
                    }
                } else {
                    mSearchView.setText(null)
                }
            }
        })

        // Back shrinks to the collapsed bar in search mode and otherwise hides the whole bar.
        backButton.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                if (isSearchMode) {
                    animateExpandedToCollapsed()
                } else {
                    collapse(true)
                }
            }
        })

        mCollapsed = findViewById(R.id.search_box_collapsed)
        logoIcon = findViewById(R.id.icon_collapsed)
        collapsedHint = findViewById(R.id.text_collapsed)
        mCollapsedBar = findViewById(R.id.collapsed_bar)
        backgroundView = findViewById(R.id.background_view)
        focusFixer = findViewById(R.id.barFocusFixer)

        // Border colour read from configuration, white if unset; it becomes the 1 dp stroke of the
        // bar backgrounds.
        val borderColor = Config.opt(controller.getAddress("search_subview.search_field_border_color"), "#ffffffff")
        // True when the layout lacks R.id.simple; only layouts that have it give backgroundView
        // the bordered background and a nonzero overlayMargin.
        val noSimpleView = findViewById<View?>(R.id.simple) == null

        val borderColorVal = Utils.string2color(borderColor)
        Utils.setBackground(mCollapsedBar, createBackground(borderColorVal))
        if (!noSimpleView) {
            Utils.setBackground(backgroundView, createBackground(borderColorVal))
        }
        overlayMargin = if (noSimpleView) 0 else Utils.dp2px(1)

        // A tap on the collapsed bar starts the widening animation.
        mCollapsedBar!!.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                animateCollapsedToExpanded()
            }
        })
        searchIconView = findViewById(R.id.search_icon)
        // Hidden until expand or setSearchMode makes it visible.
        setVisibility(GONE)
    }

    /**
     * Returning true consumes Enter here, so child views such as the EditText never receive it.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            return true // handle enter
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * The same drawable goes on this view and on the collapsed container.
     */
    override fun setBg(bg: Drawable) {
        Utils.setBackground(this, bg)
        Utils.setBackground(mCollapsed, bg)
    }

    override fun setSearchIcon(icon: Drawable?) {
        searchIconView!!.setImageDrawable(icon)
    }

    override fun setLogoIcon(icon: Drawable?) {
        logoIcon!!.setImageDrawable(icon)
    }

    /**
     * Runs before the input method sees the key, so Back release is taken from it. The collapse is
     * posted so it runs after this dispatch finishes, not during it.
     */
    override fun dispatchKeyEventPreIme(event: KeyEvent): Boolean {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            this.post(object : Runnable {
                override fun run() {
                    collapse(true)
                }
            })
            return true
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            return true // handle enter
        }
        return super.dispatchKeyEventPreIme(event)
    }

    /**
     * Alpha is reset along with visibility because fades elsewhere leave alpha at values other
     * than 0 or 1.
     */
    private fun setVisible(visible: Boolean) {
        if (visible) {
            setAlpha(1f)
            setVisibility(View.VISIBLE)
        } else {
            setAlpha(0f)
            setVisibility(View.GONE)
        }
    }

    /**
     * Acts only when the mode actually changes, so calling it twice with "search" does nothing the
     * second time. Leaving search mode hides the toolbar and calls collapseToIcon, while entering
     * it calls expandFromIcon from the toolbar.
     */
    override fun setSearchMode(mode: String) {
        val searchMode = "search" == mode
        val wasSearchMode = isSearchMode
        isSearchMode = searchMode
        if (wasSearchMode != searchMode) {
            if (wasSearchMode && !searchMode) {
                setVisible(true)
                mCollapsed!!.setVisibility(View.VISIBLE)
                mExpanded.setVisibility(View.GONE)
                backgroundView!!.setVisibility(View.GONE)
                toolbar!!.setVisibility(GONE)
                mCollapsed!!.collapseToIcon(toolbar, this)
            } else if (!wasSearchMode && searchMode) {
                setVisible(true)
                setVisibility(VISIBLE)
                mCollapsed!!.setVisibility(View.VISIBLE)
                mExpanded.setVisibility(View.GONE)
                backgroundView!!.setVisibility(View.GONE)
                mCollapsed!!.expandFromIcon(toolbar)
            } else if (getVisibility() != GONE) {
                collapse(true)
            }
        }
    }

    /**
     * The clear button shows only while the field has text.
     */
    override fun updateClearButtonVisibility() {
        val visibility: Int = if (!TextUtils.isEmpty(mSearchView.text)) {
            VISIBLE
        } else {
            GONE
        }
        mClearButtonView!!.setVisibility(visibility)
    }

    /**
     * The public variant always fades the toolbar out as the expanded field appears.
     */
    override fun expand(animate: Boolean, requestFocus: Boolean) {
        expand(animate, requestFocus, toolbar)
    }

    private fun expand(animate: Boolean, requestFocus: Boolean, fadeOut: View?) {
        // Calls within 500 ms of the last transition start are dropped.
        if (isAnimating()) return

        getSearchView().setFocusable(true)
        getSearchView().setFocusableInTouchMode(true)

        // Already expanded: only focus changes and the return skips the show steps below.
        if (getVisibility() == VISIBLE && mExpanded.getVisibility() == VISIBLE) {
            if (requestFocus) {
                // -1 ends the lock at once, because -1 + 500 is far below the current time.
                animationStart = -1
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                mSearchView.requestFocus()
            } else {
                // now minus 400 keeps isAnimating true for 100 more ms, because 400 + 100 reaches
                // the 500 ms window.
                animationStart = System.currentTimeMillis() - 400
                mSearchView.clearFocus()
                if (focusFixer != null) focusFixer!!.requestFocus()
            }
            return
        }

        // The expanded field and background replace the collapsed container, all at full alpha.
        mExpanded.setVisibility(VISIBLE)
        mExpanded.setAlpha(1f)
        backgroundView!!.setVisibility(VISIBLE)
        backgroundView!!.setAlpha(1f)
        mCollapsed!!.setVisibility(GONE)
        val parent = getParent() as View?
        if (parent != null) {
            parent.setVisibility(VISIBLE)
        }
        setVisibility(VISIBLE)

        // Animated: the parent fades in from 0.2 and fadeOut fades to 0.1, then becomes GONE.
        if (animate) {
            if (parent != null) {
                parent.setVisibility(VISIBLE)
                parent.setAlpha(0.2f)
                parent.animate().alpha(1f)
            }
            if (fadeOut != null) {
                fadeOut.setAlpha(1f)
                fadeOut.animate().alpha(0.1f).withEndAction(object : Runnable {
                    override fun run() {
                        fadeOut.setVisibility(GONE)
                    }
                })
            }
        } else {
            // Without animation, fadeOut is hidden at once and the parent keeps full alpha.
            fadeOut!!.setVisibility(GONE)
            if (parent != null) {
                parent.setAlpha(1f)
            }
        }

        if (requestFocus) {
            animationStart = -1
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            mSearchView.requestFocus()
        } else {
            if (focusFixer != null) focusFixer!!.requestFocus()
            hideInputMethod(getSearchView())
            animationStart = System.currentTimeMillis() - 400
            mSearchView.clearFocus()
            mSearchView.setEnabled(false)
            this.postDelayed(object : Runnable {
                override fun run() {
                    mSearchView.setEnabled(true)
                }
            }, 200)
            controller.manager.layoutManager.clearOverlay()
        }
    }

    /**
     * Turns the field unfocusable first. In search mode it returns to the collapsed bar and exits
     * early; otherwise it restores the toolbar and hides this view.
     */
    override fun collapse(animate: Boolean) {
        if (isAnimating()) return

        getSearchView().setFocusable(false)
        getSearchView().setFocusableInTouchMode(false)
        // The expanded field and background are hidden here, so animateExpandedToCollapsed shows
        // them again before it fades them out.
        if (isSearchMode) {
            mCollapsed!!.setVisibility(VISIBLE)
            mCollapsed!!.setAlpha(1f)
            mExpanded.setVisibility(GONE)
            backgroundView!!.setVisibility(GONE)
            animateExpandedToCollapsed()
            hideInputMethod(this)
            return
        }
        toolbar!!.setVisibility(VISIBLE)
        toolbar!!.setAlpha(1f)
        if (animate) {
            // Locks further transitions for 500 ms while the fades below run.
            animationStart = System.currentTimeMillis()

            val overview = overview
            val parent = getParent() as View?

            if (overview != null) {
                val results = overview.findViewById<View>(R.id.results)
                if (results != null) {
                    // Shrinks the open results overlay while the parent fades.
                    results.animate().scaleY(0f)
                }
            }
            if (parent != null) {
                // The parent fades to 0, then gets alpha 1 back and this view turns GONE, so the
                // next expand starts from an opaque parent.
                parent.animate().alpha(0f).withEndAction(object : Runnable {
                    override fun run() {
                        parent.setAlpha(1f)
                        setVisibility(GONE)
                    }
                })
            }
            if (toolbar != null) {
                toolbar!!.setVisibility(VISIBLE)
            }
            if (toolbar != null) {
                // The toolbar fades back from 0.1 to 1.
                toolbar!!.setAlpha(0.1f)
            }

            if (toolbar != null) {
                toolbar!!.animate().alpha(1f)
            }
        } else {
            // Without animation the view hides at once and the toolbar is already at full alpha.
            mExpanded.setVisibility(GONE)
            backgroundView!!.setVisibility(GONE)
            setVisibility(GONE)
        }
        hideInputMethod(this)
    }

    override fun setHint(hint: CharSequence) {
        collapsedHint!!.setText(hint)
        mSearchView.setHint(hint)
    }

    /**
     * Widens the collapsed bar from EXPANDED_VIEW_WIDTH dp to full width over 250 ms. It then
     * fades in the expanded field and background over 150 ms and focuses the field.
     */
    private fun animateCollapsedToExpanded() {
        if (isAnimating()) return
        animationStart = System.currentTimeMillis()

        val startWidth = Utils.dp2px(EXPANDED_VIEW_WIDTH)

        logoIcon!!.setVisibility(VISIBLE)
        logoIcon!!.setAlpha(1f)
        mCollapsedBar!!.setAlpha(1f)
        mCollapsedBar!!.setVisibility(VISIBLE)
        mCollapsedBar!!.layoutParams.width = startWidth
        getSearchView().setFocusable(true)
        getSearchView().setFocusableInTouchMode(true)
        // The gap is fixed from the current width. For example, at width 1080 px and 3 px per dp,
        // startWidth is 660, the margin is 30 and missing is 390, so halfway through the bar is
        // 660 + 195 = 855 px.
        val missing = width - startWidth - Utils.dp2px(10)
            val animation: Animation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                    mCollapsedBar!!.layoutParams.width = startWidth + (missing * interpolatedTime).toInt()
                    // The logo hides once the bar reaches its final width.
                    if (interpolatedTime == 1f) {
                        logoIcon!!.setVisibility(GONE)
                        // Once the animation ends the bar follows the view's width instead of a
                        // fixed pixel size.
                        mCollapsedBar!!.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                    // Each frame needs requestLayout because only layoutParams.width changes.
                    mCollapsedBar!!.requestLayout()
                }

                override fun willChangeBounds(): Boolean {
                    return true
                }
            }
            animation.duration = ANIMATION_DURATION.toLong()
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                // The focus step runs only after the expanded field has fully faded in. It also
                // clears the lock, so input works right away.
                override fun onAnimationEnd(animation: Animation) {
                    AnimUtils.fadeIn(mExpanded, FADE_ANIMATION_DURATION, 0, object : AnimUtils.AnimationCallback() {
                        override fun onAnimationEnd() {
                            animationStart = -1
                            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                            mSearchView.requestFocus()
                        }
                    })
                    AnimUtils.fadeIn(backgroundView, FADE_ANIMATION_DURATION, 0, object : AnimUtils.AnimationCallback() {})
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
            mCollapsedBar!!.startAnimation(animation)
        }

        /**
         * Reverses the widening: the expanded field and background fade out over 150 ms, then the
         * bar shrinks over 250 ms. Together that is 400 ms, inside the 500 ms lock set here.
         */
        private fun animateExpandedToCollapsed() {
            if (isAnimating()) return
            animationStart = System.currentTimeMillis()

            val collapsedWidth = Utils.dp2px(EXPANDED_VIEW_WIDTH)
            val margin = Utils.dp2px(10)
            // This works out to width minus margin. For example, 1080 − 30 = 1050 px when width is
            // 1080 px at 3 px per dp.
            val bigWidth = collapsedWidth + (width - collapsedWidth - margin)
            val missing = width - collapsedWidth - margin

            mCollapsedBar!!.layoutParams.width = bigWidth
            mCollapsedBar!!.setAlpha(1f)
            mCollapsedBar!!.setVisibility(VISIBLE)

            val collapseAnimation: Animation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                    // At t = 0 this gives collapsedWidth + missing, the starting width, and at t =
                    // 1 it gives collapsedWidth. The last frame then sets collapsedWidth exactly,
                    // so rounding cannot leave it off by a pixel.
                    mCollapsedBar!!.layoutParams.width = collapsedWidth + (missing * (1 - interpolatedTime)).toInt()
                    if (interpolatedTime == 1f) {
                        mCollapsedBar!!.layoutParams.width = collapsedWidth
                    }
                    mCollapsedBar!!.requestLayout()
                }

                override fun willChangeBounds(): Boolean {
                    return true
                }
            }
            collapseAnimation.duration = ANIMATION_DURATION.toLong()

            // All three are made visible first so the fades start from a shown state.
            mCollapsed!!.setVisibility(VISIBLE)
            mExpanded.setVisibility(VISIBLE)
            backgroundView!!.setVisibility(VISIBLE)
            AnimUtils.fadeOut(mExpanded, FADE_ANIMATION_DURATION, object : AnimUtils.AnimationCallback() {
                override fun onAnimationEnd() {
                    logoIcon!!.setVisibility(VISIBLE)
                    // The shrink starts only when the expanded field's fade ends, and the logo
                    // reappears at the same moment.
                    mCollapsedBar!!.startAnimation(collapseAnimation)
                }
            })
            AnimUtils.fadeOut(backgroundView, FADE_ANIMATION_DURATION, object : AnimUtils.AnimationCallback() {})
        }

        /**
         * Two equal white gradient stops give a solid white fill, with a 1 dp stroke in the given
         * colour and 4 dp corners.
         */
        private fun createBackground(color: Int): Drawable {
            val background = GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(Color.WHITE, Color.WHITE))
            background.setStroke(Utils.dp2px(1), color)
            background.setCornerRadius(Utils.dp2px(4).toFloat())
            return background
        }

        /**
         * Counts as busy for 500 ms after animationStart; an animationStart of -1 always returns
         * false.
         */
        fun isAnimating(): Boolean {
            return animationStart + 500 > System.currentTimeMillis()
        }

        override fun getSearchView(): EditText {
            return mSearchView
        }

        override fun getController(): ActionBarController {
            return controller
        }

        override fun getSearchContext(): Any? {
            return searchContext
        }

        override fun setSearchContext(searchContext: Any?) {
            this.searchContext = searchContext
        }

        override fun clear() {
            LayoutManager.clearParentView(this)
        }

        override fun onSearchEnded() {
        }

        /**
         * Returns early while a results overlay is still attached, so it opens only one overlay at
         * a time. It sets the controller as back handler, shows the keyboard and inflates the
         * results without attaching them.
         */
        override fun show(searchProvider: SearchManager.SearchProvider?) {
            if (overview != null && overview!!.getParent() != null) {
                return
            }
            controller.activity.setBackHandler(controller)
            val searchView: EditText = getSearchView()
            showInputMethod(searchView)

            val overlayLayout: ViewGroup = controller.manager.layoutManager.overlayLayout
            // Passing overlayLayout with false only supplies layout params; setOverlay attaches
            // the view later.
            overview = controller.inflate(R.layout.wide_search_results, overlayLayout, false)
            val results = overview!!.findViewById<ViewGroup>(R.id.results)
            // The provider is set up in this order: background, start, then textChanged with the
            // current text, so the first results match any query already typed. With a null
            // provider the overlay still opens, only empty.
            if (searchProvider != null) {
                searchProvider.setBackground(backgroundView, background)
            }
            if (searchProvider != null) {
                searchProvider.startSearch(results, searchContext, searchView)
            }
            if (searchProvider != null) {
                searchProvider.textChanged(searchView.text.toString())
            }
            overlayLayout.setElevation(0f)
            // A tap on the results area collapses the bar.
            results.setOnClickListener(object : OnClickListener {
                override fun onClick(view: View?) {
                    collapse(true)
                }
            })
            controller.forceFocusOnSearch = false

            // One dark_bg view from the overlay and one from this bar fade in together.
            val cover = overview!!.findViewById<View>(R.id.dark_bg)
            val bgcover = findViewById<View>(R.id.dark_bg)
            fadeInView(bgcover)
            // Pivot 0 makes the results grow downward from their top edge.
            results.setPivotY(0f)
            results.setScaleY(0f)
            results.animate().scaleY(1f)
            fadeInView(cover)

            val viewTreeObserver = getViewTreeObserver()
            // The overlay is placed at pre-draw time, when this view has a measured height. The
            // listener removes itself so it runs once, and it uses a fresh observer if the
            // captured one is no longer alive.
            viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    controller.manager.layoutManager.setOverlay(
                            overview, LayoutManager.OVERLAY_POSITION.BELOW_NAVBAR,
                            false,
                            getMeasuredHeight() - overlayMargin)

                    if (viewTreeObserver.isAlive()) {
                        viewTreeObserver.removeOnPreDrawListener(this)
                    } else {
                        getViewTreeObserver().removeOnPreDrawListener(this)
                    }
                    return true
                }
            })
        }

        /**
         * Fades a view in from 0.2 to full alpha.
         */
        private fun fadeInView(view: View) {
            view.setVisibility(View.VISIBLE)
            view.setAlpha(0.2f)
            view.animate().alpha(1f)
        }

        override fun getTextListener(): TextWatcher? {
            return textListener
        }

        override fun setTextListener(textListener: TextWatcher?) {
            this.textListener = textListener
        }

        companion object {
            /**
             * EXPANDED_VIEW_WIDTH is in dp and is the narrow width of the collapsed bar in both
             * width animations; the durations are in ms.
             */
            const val EXPANDED_VIEW_WIDTH = 220
            const val ANIMATION_DURATION = 250
            const val FADE_ANIMATION_DURATION = 150

        fun showInputMethod(view: View) {
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, 0)
        }

        @JvmStatic fun hideInputMethod(view: View) {
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
