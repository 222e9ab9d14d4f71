/*
 * Manages a search bar that sits in a container below the action bar and moves between a resting
 * hint state and an active search with a results overlay. Construction inflates the bar and a
 * background view, wires the hint, back and clear buttons, and calls show(), which attaches the
 * bar and schedules an entry animation that can run once per instance. Tapping the hint calls
 * expand with focus, and show(searchProvider) builds the overlay, starts the provider and slides
 * the main frame up by the action bar height. endSearch reverses that slide, except after clear()
 * has run. The flags cleared and transitionStarted decide whether endSearch and the entry
 * animation still run.
 */
package com.ralnotor.troposphere.actionbar

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.core.LayoutManager
import com.ralnotor.troposphere.core.controllers.ActionBarController
import com.ralnotor.troposphere.utils.SearchManager
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.setMargin

/**
 * The bar is built from the controller's view tree, so the controller's view must already have a
 * parent and the main frame must hold a search_container when this class is constructed.
 */
class TallSearchBar(private val actionBarController: ActionBarController) : SearchBar {
    override fun getController() = actionBarController

    /**
     * The background is inflated against this group only for its layout params and is not attached
     * here.
     */
    private val bgParent = controller.getView().parent as ViewGroup
    internal val parent = controller.manager.layoutManager.mainFrame.findViewById<FrameLayout>(R.id.search_container)
    /**
     * Opaque ARGB tint for the back arrow, used only when the action bar color resolves to white.
     */
    private val substituteBarColor = 0xFF696969.toInt()
    /**
     * Inflated with attachToRoot false, so the bar joins the container only when expand or
     * collapse adds it.
     */
    private val searchBar = controller.layoutInflater.inflate(R.layout.tall_search_bar, parent, false)
    internal val search = Search(searchBar)
    private var textListener: TextWatcher? = null
    /**
     * Passed unchanged to the provider's startSearch in show(searchProvider).
     */
    private var searchContext: Any? = null
    override fun getTextListener() = textListener
    override fun setTextListener(l: TextWatcher?) { textListener = l }
    override fun getSearchContext() = searchContext
    override fun setSearchContext(c: Any?) { searchContext = c }
    /**
     * Stays null until the overlay fade-in starts at the end of show(searchProvider), and is then
     * true.
     */
    private var expanded: Boolean? = null
    val background: View
    /**
     * Once set by clear(), every later endSearch call returns at once.
     */
    private var cleared = false
    /**
     * Set when the delayed entry animation is scheduled and never reset, so expand plays that
     * animation at most once.
     */
    private var transitionStarted = false
    private var overview: View? = null

    private val backArrow = if (ContextCompat.getColor(controller, R.color.action_bar) == Color.WHITE) {
        ContextCompat.getDrawable(BaseApp.getInstance(), R.drawable.ic_arrow_back_24dp)!!.apply {
            setColorFilter(substituteBarColor, PorterDuff.Mode.SRC_ATOP)
        }
    } else {
        controller.backArrow
    }

    override fun getSearchView() = search.searchView

    /**
     * The root starts GONE and becomes visible only in expand's delayed entry animation.
     */
    init {
        with(search) {
            searchCloseButtonTall.setOnClickListener {
                searchView.setText("")
            }

            hint.setOnClickListener {
                hint.visibility = View.GONE
                searchView.visibility = View.VISIBLE
                expand(true, true)
            }

            searchBackButton.setOnClickListener {
                collapse(true)
            }

            root.visibility = View.GONE
        }

        background = controller.inflate(R.layout.wide_search_background, bgParent, false)
        show()
    }

    /**
     * Detaching first lets expand re-add the root to the container. The top margin pushes the
     * container below the action bar.
     */
    override fun show() {
        LayoutManager.clearParentView(background)
        LayoutManager.clearParentView(search.root)
        expand(true, false)
        parent.setMargin(top = actionBarHeight)
    }

    override fun setHint(hint: CharSequence?) {
        search.searchView.hint = hint
        search.hint.hint = hint
    }

    /**
     * The root is removed and, now without a parent, added back at the end of the container. The
     * animate flag is not read.
     */
    override fun collapse(animate: Boolean) {
        hideKeyboard()
        parent.removeView(search.root)
        if (search.root.parent == null) {
            parent.addView(search.root)
        }

        search.hint.visibility = View.VISIBLE
        search.searchView.visibility = View.GONE
    }

    override fun updateClearButtonVisibility() {
        if (search.searchView.text.isEmpty()) {
            search.searchCloseButtonTall.visibility = View.GONE
        } else {
            search.searchCloseButtonTall.visibility = View.VISIBLE
        }
    }

    /**
     * When setFocus is true, ADJUST_PAN keeps the window from resizing while the keyboard opens,
     * and the controller takes back presses. endSearch later restores ADJUST_RESIZE.
     */
    override fun expand(animate: Boolean, setFocus: Boolean) {
        if (search.root.parent != parent) {
            LayoutManager.clearParentView(search.root)
            parent.addView(search.root)
        }

        if (setFocus) {
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            search.searchView.requestFocus()
            showKeyboard()
            controller.activity.backHandler = controller
        }

        // Reinstalled on every call, so the clear button empties the text even if another listener
        // was set on it in the meantime.
        search.searchCloseButtonTall.setOnClickListener {
            search.searchView.setText("")
        }

        if (transitionStarted) {
            return
        }

        // Only the unfocused call from show() schedules the entry. After 330 ms the container
        // grows from 10% width at its right edge, fades in from 0, and drops from one action bar
        // height above, over 150 ms, while the main container slides down to match.
        if (!setFocus) {
            transitionStarted = true
            parent.postDelayed({
                search.root.visibility = View.VISIBLE
                parent.pivotX = parent.measuredWidth.toFloat()
                controller.manager.layoutManager.mainContainer.translateBottom()
                parent.scaleX = 0.1f
                parent.alpha = 0f
                parent.translationY = -actionBarHeight.toFloat()
                parent.animate().scaleX(1f).alpha(1f).translationY(0f).setDuration(150)
            }, 330)
        }
    }

    override fun clear() {
        cleared = true
        val mainView = controller.manager.layoutManager.mainContainer
        // A focused bar is detached at once. Otherwise it shrinks toward its right edge, and its
        // scale, alpha and translation are restored so that a later re-add shows it at full size
        // in place.
        if (hasFocus()) {
            LayoutManager.clearParentView(search.root)
        } else {
            searchBar.pivotX = parent.measuredWidth.toFloat()
            parent.postDelayed({
                searchBar.animate().scaleX(0f).alpha(0f).translationY(-actionBarHeight.toFloat()).setDuration(150)
                        .withEndAction {
                            parent.setMargin(top = 0)
                            LayoutManager.clearParentView(search.root)
                            searchBar.scaleX = 1f
                            searchBar.alpha = 1f
                            searchBar.translationY = 0f
                        }
                // The main container rises by the action bar height plus the bar's bottom margin.
                // For example, 112 px plus 16 px moves it 128 px. translateTop then resets its
                // translation to 0.
                translateTop(mainView, 0, -actionBarHeight - ((searchBar.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0))
            }, 330)
        }
    }

    /**
     * A press is handled only while the root has no parent. collapse then re-adds it and shows the
     * hint, and any other state returns false.
     */
    override fun onBackPressed(): Boolean {
        return if (search.root.parent == null) {
            collapse(false)
            true
        } else {
            false
        }
    }

    private fun hideKeyboard() {
        (controller.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(getSearchView().windowToken, 0)
    }

    /**
     * Focus is requested now and again 50 ms later, before showSoftInput, which gives the view
     * time to be attached and focused when the keyboard is asked for.
     */
    private fun showKeyboard() {
        search.searchView.requestFocus()
        controller.postDelayed({
            getSearchView().requestFocus()
            (controller.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(getSearchView(), 0)
        }, 50)
    }

    /**
     * The results overlay is inflated without attaching, handed to the provider, and then placed
     * by the layout manager below the nav bar, offset by the bar's measured height.
     */
    override fun show(searchProvider: SearchManager.SearchProvider?) {
        controller.activity.backHandler = controller
        val overlayBG = controller.inflate(R.layout.wide_search_results, controller.manager.layoutManager.overlayLayout, false) as FrameLayout
        val view = overlayBG.findViewById<ViewGroup>(R.id.results)
        searchProvider?.let {
            it.startSearch(view, searchContext, getSearchView())
            // Feeds the text already in the field, so results match what was typed before the
            // search began.
            it.textChanged(getSearchView().text.toString())
        }
        val margin = Utils.dp2px(10f)
        // The overlay starts fully transparent. fadeInView later jumps it to 0.2 and animates it
        // to 1 once the main frame has slid up.
        controller.manager.layoutManager.setOverlay(overlayBG, LayoutManager.OVERLAY_POSITION.BELOW_NAVBAR, false, search.root.measuredHeight)
        overlayBG.alpha = 0f

        controller.manager.layoutManager.overlayLayout.elevation = controller.appBarLayout.elevation
        view.setOnClickListener {
            collapse(true)
        }

        controller.forceFocusOnSearch = false
        overlayBG.findViewById<View>(R.id.dark_bg).apply {
            val params = layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = margin
            layoutParams = params
        }

        showKeyboard()

        // When the main frame finishes its 150 ms climb, its translation returns to 0 and the
        // container's top margin drops to 0. The container lies inside the main frame, so the
        // layout change takes over the offset.
        translateTop(controller.manager.layoutManager.mainFrame) {
            parent.setMargin(top = 0)
            expanded = true
            overlayBG.fadeInView()
        }

        search.searchBackButton.visibility = View.VISIBLE

        search.searchIcon.animate().alpha(0f).setDuration(150)
        search.searchBackButton.animate().alpha(1f).setDuration(150)

        overview = overlayBG
    }

    /**
     * Animates translationY from startY to endY over 150 ms on a hardware layer, then resets it to
     * 0 before running endAction, so the final position must come from a layout change in
     * endAction.
     */
    private fun translateTop(v: View, startY: Int = 0, endY: Int = -actionBarHeight, endAction: (() -> Unit)? = null) = v.run {
        translationY = startY.toFloat()
        animate().withLayer().translationY(endY.toFloat()).setDuration(150).withEndAction {
            translationY = 0f
            endAction?.invoke()
        }
    }

    /**
     * Read from the theme on every access, and 0 when actionBarSize is unset. For example, 56dp at
     * density 2 gives 112 px.
     */
    internal val actionBarHeight: Int
        get() {
            val tv = controller.theme.obtainStyledAttributes(intArrayOf(R.attr.actionBarSize))
            val actionBarHeight = tv.getDimension(0, 0f).toInt()
            tv.recycle()
            return actionBarHeight
        }

    private fun View.fadeInView() = run {
        visibility = View.VISIBLE
        alpha = 0.2f
        animate().alpha(1f)
    }

    override fun hasFocus(): Boolean {
        return getSearchView().hasFocus()
    }

    /**
     * Mirrors show(searchProvider): it hides the keyboard, removes the overlay, restores the top
     * margin, and slides the main frame and overlay layout down from one action bar height above.
     */
    override fun endSearch(searchProvider: SearchManager.SearchProvider?) {
        if (cleared) {
            return
        }

        search.hint.visibility = View.VISIBLE
        search.searchView.visibility = View.GONE
        controller.activity.backHandler = controller.manager
        hideKeyboard()
        background.findViewById<View>(R.id.bg_dark).visibility = View.GONE

        searchProvider?.endSearch()
        controller.manager.layoutManager.clearOverlay()
        parent.setMargin(top = actionBarHeight)
        controller.manager.layoutManager.mainFrame.translateBottom()
        controller.manager.layoutManager.overlayLayout.translateBottom()

        search.searchIcon.animate().alpha(1f).setDuration(150)
        search.searchBackButton.animate().alpha(0f).setDuration(150)
        // Waits out the 150 ms animations before switching the window back from ADJUST_PAN to
        // ADJUST_RESIZE.
        controller.postDelayed({
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }, 150)
    }

    private fun View.translateBottom() = run {
        translationY = -actionBarHeight.toFloat()
        animate().translationY(0f).setDuration(150)
    }

    override fun setIcon(icon: Drawable?) {
        // A null icon leaves the current one. Clearing the tint shows the drawable's own colors.
        icon?.let {
            search.searchIcon.setImageDrawable(it)
            search.searchIcon.imageTintList = null
        }
    }

    override fun usesIcon() = false

    /**
     * Only root is passed, and each child view is looked up from it by the default arguments.
     */
    internal data class Search(
            val root: View,
            val hint: TextView = root.findViewById(R.id.hint),
            val searchIcon: AppCompatImageView = root.findViewById(R.id.search_icon),
            val searchCloseButtonTall: ImageView = root.findViewById(R.id.search_close_button_tall),
            val searchBackButton: ImageView = root.findViewById(R.id.search_back_button),
            val searchView: EditText = root.findViewById(R.id.search_view)
    )
}
