/*
 * Registers itself on construction as the search provider "novo" and drives a search bar, an
 * expandable SearchLayout and an HtmlView that shows rendered results. A jump that carries a drug
 * id restores the query and expanded flag from the jump state, then requests the template and
 * icons. When they arrive, resourcesDownloaded builds the bar, renders the template and may reopen
 * the layout. Each search first runs the configured gaters; a blocking gater routes to its
 * fail_url and is kept in lastGating so that onModalHide can retry. Queries flow through the
 * shared text field to NovoResultHandler.
 */
package com.ralnotor.troposphere.novosearchprovider

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import androidx.databinding.ObservableField

import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.core.BaseController
import com.ralnotor.troposphere.core.Controller
import com.ralnotor.troposphere.core.LayoutManager
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.interfaces.ConfigArray
import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigUrl
import com.ralnotor.troposphere.novosearchprovider.databinding.NovoSearchLabelBinding
import com.ralnotor.troposphere.novosearchprovider.listeners.NovoResultHandler
import com.ralnotor.troposphere.novosearchprovider.views.SearchLayout
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.SearchManager
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import com.ralnotor.troposphere.views.HtmlView

import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

@TroposphereController
class NovoSearchProviderController(navigationManager: NavigationManager) :
    BaseController<HtmlView?>(navigationManager), SearchManager.SearchProvider {
    @ConfigString(path = "search_url")
    lateinit var searchUrl: String

    @ConfigString(path = "api_public_key", isOptional = true)
    internal var apiPublicKey: String? = null

    @ConfigString(path = "api_private_key", isOptional = true)
    internal var apiPrivateKey: String? = null

    @ConfigString(path = "lang.search_placeholder")
    lateinit var searchHint: String

    @ConfigString(path = "search_results_template_url")
    private lateinit var templateUrl: String

    @ConfigUrl(path = "search_bar_subview.icon_url")
    private var iconUrl: String? = null

    @ConfigUrl(path = "search_bar_subview.header_icon_url", isOptional = true)
    private var headerIconUrl: String? = null

    /**
     * Set only from jump metadata; onModalHide retries a blocked search only while this is
     * non-null.
     */
    var drugId: Any? = null

    /**
     * Each entry holds a "criteria" object and a "fail_url"; checkCriteria stops at the first
     * entry whose criteria fail.
     */
    @ConfigArray(path = "gaters")
    private lateinit var gaters: JSONArray

    var searchLayout: SearchLayout? = null

    // One handler, so a new search cancels the request of the one before.
    private val resultHandler = NovoResultHandler(this)

    /**
     * The current query, shared by the bound label, the layout and the result handler; search()
     * asserts it is non-null.
     */
    val text = ObservableField<String?>()

    val listener = View.OnClickListener { showSearchView() }

    private var searchBar: View? = null

    /**
     * The gater that blocked the last search, or null; handleJump clears it and onModalHide reads
     * it.
     */
    private var lastGating: JSONObject? = null

    init {
        SearchManager.getInstance().setProvider("novo", this)
    }

    override fun handleJump(response: CacheResponse): Boolean {
        // Modal transitions leave jumpState, lastGating and the views untouched.
        if (LayoutManager.isTransitionModal(response.state)) {
            return false
        }

        jumpState = null
        lastGating = null
        // Without this metadata key the jump only clears jumpState and lastGating, and no
        // resources are requested.
        val drugId: Any? = response.metadata["novo_search_drug_id"]
        if (drugId != null) {
            this.drugId = drugId
            jumpState = response.state
            val text = jumpState!!.optString("novo_search_text")
            this.text.set(text)
            // The existing views are reused only when the state was saved expanded, the layout
            // still holds the same text and no gater blocks; otherwise they are dropped and
            // rebuilt.
            if (jumpState!!.optBoolean("novo_search_expanded") && (searchLayout?.text == this.text.get()) && checkCriteria() == null) {
                showSearchBar()
                val searchBar = searchBar
                if (searchBar != null) {
                    val viewTreeObserver = searchBar.viewTreeObserver
                    // Shows the layout once the bar is about to draw, then removes itself; if the
                    // captured observer has died, it removes itself from the bar's current
                    // observer instead.
                    viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            if (searchLayout != null) {
                                searchLayout!!.show(this@NovoSearchProviderController.searchBar!!, true)
                            }
                            if (viewTreeObserver.isAlive) {
                                viewTreeObserver.removeOnPreDrawListener(this)
                            } else {
                                searchBar.viewTreeObserver.removeOnPreDrawListener(this)
                            }

                            return true
                        }
                    })
                }

                handleResources()
                return false
            }

            // A null searchBar makes resourcesDownloaded rebuild the bar and the layout.
            view = null
            searchLayout = null
            searchBar = null

            handleResources()
        }

        return false
    }

    /**
     * The "template" key is what renderTemplate later reads from asyncStates.
     */
    override fun handleResources() {
        addAsynchronousRequest(templateUrl, "template")
        addAsynchronousRequest(iconUrl, "search_icon")
        val headerIconUrl = headerIconUrl
        if (headerIconUrl != null) {
            addAsynchronousRequest(headerIconUrl, "header_icon")
        }
        this.downloadAdditionalResources()
    }

    /**
     * Builds a new SearchLayout on each call; searchBar must already exist or the !! throws.
     */
    private fun showSearchView() {
        searchLayout = SearchLayout(this)
        if (searchLayout != null) {
            searchLayout!!.show(searchBar!!)
        }
    }

    fun search(v: View) {
        search(if (searchLayout != null) searchLayout!!.getQuery() else null)
    }

    override fun textChanged(text: String?) {
        this.text.set(text)
    }

    /**
     * The current text is saved into the jump state before gating, and a blocked search leaves
     * text unchanged. With gaters [A met, B unmet], lastGating becomes B and B's fail_url is
     * processed.
     */
    override fun search(text: String?) {
        if (jumpState != null) {
            jumpState!!.put("novo_search_text", this.text.get())
        }
        lastGating = checkCriteria()
        if (lastGating != null) {
            processUrl(lastGating!!.getUrl("fail_url", null))
            return
        }
        this.text.set(text)
        search()
    }

    /**
     * Returns null when every gater passes, including when gaters is empty.
     */
    private fun checkCriteria(): JSONObject? {
        for (gater in gaters.toJSONList()) {
            val criteria = gater!!.getJSONObject("criteria")
            if (!Environment.env.criteriaMet(criteria, null)) {
                return gater
            }
        }
        return null
    }

    /**
     * The HtmlView is created and rendered only once, then reattached only if it has been
     * detached.
     */
    override fun startSearch(parent: ViewGroup, searchContext: Any?, editText: EditText) {
        if (view == null) {
            view = HtmlView(this)
            view!!.setLayerType(View.LAYER_TYPE_NONE)
            renderTemplate()
        }
        if (view!!.parent == null) {
            parent.addView(view)
        }
    }

    /**
     * Detaches the view but keeps it, so the next startSearch adds it again without re-rendering.
     */
    override fun endSearch() {
        LayoutManager.clearParentView(view)
    }

    override fun resourcesDownloaded() {
        super.resourcesDownloaded()
        // Runs only on the first download after a rebuild, and relies on jumpState being set.
        if (searchBar == null) {
            showSearchBar()
            renderTemplate()
            if (jumpState!!.optBoolean("novo_search_expanded") && checkCriteria() == null) {
                showSearchView()
            }
        }
    }

    private fun showSearchBar() {
        if (searchBar == null) {
            val binding: NovoSearchLabelBinding = NovoSearchLabelBinding.inflate(layoutInflater)
            searchBar = binding.getRoot()
            binding.setController(this)
        }
        manager.layoutManager.setSearchBar(searchBar)
    }

    /**
     * Does nothing until the template has downloaded. It then renders into the view with the
     * response URL as base and starts a search when the text is non-empty and no gater blocks; it
     * throws if text was never set.
     */
    fun renderTemplate() {
        if (asyncStates != null) {
            val asyncState: Controller.AsyncState? = asyncStates["template"]
            if (asyncState != null) {
                val template: String = asyncState.value() as String
                if (view != null) {
                    view!!.loadDataWithBaseUrl(asyncState.response.getURL(), renderTemplate(template, null))
                }
                //kick off search
                if (text.get()!!.isNotEmpty() && checkCriteria() == null) {
                    search()
                }
            }
        }
    }

    fun search() {
        resultHandler.getResults(text.get()!!)
    }

    /**
     * Saving the expanded flag and text lets the next handleJump reopen the layout where it was.
     */
    override fun cancelDownloadingResources() {
        super.cancelDownloadingResources()
        if (jumpState != null) {
            jumpState!!.put("novo_search_expanded", if (searchLayout != null) searchLayout!!.expanded else null)
        }
        if (searchLayout != null) {
            searchLayout!!.text = text.get()
            searchLayout!!.dismiss()
        }
    }

    /**
     * Tablets get 24 instead of 16.
     */
    fun getHorizontalPadding(): Int {
        return if (Utils.isTablet()) 24 else 16
    }

    fun getVerticalPadding(): Int {
        return if (Utils.isTablet()) 12 else 8
    }

    @NotificationMethod("haymarket.logout")
    fun onHaymarketLogout() {
        // Clearing this persisted flag on logout presumably lets the disclaimer show again for the
        // next session.
        Environment.env.persist("disclaimer_already_shown", null);
    }

    @NotificationMethod("app.hide_modal")
    fun onModalHide() {
        // After a blocked search, a retry is posted once the gater's criteria now pass. Otherwise
        // lastGating is cleared, so later modal hides do nothing.
        if (drugId != null && lastGating != null) {
            if (Environment.env.criteriaMet(lastGating?.getJSONObject("criteria"))) {
                post(object : Runnable {
                    override fun run() {
                        search(if (searchLayout != null) searchLayout!!.getQuery() else null)
                    }
                })
            } else {
                lastGating = null
            }
        }
    }

    /**
     * Only "api_get" is handled: the "url" param goes through NovoResultHandler, and the listener
     * gets the response on success or failure. Any other action answers NOT_FOUND.
     */
    override fun handleAction(
        action: String?,
        params: JSONObject,
        sessionTag: Any?,
        listener: NavigationManager.ActionRequestListener?
    ) {
        if ("api_get" == action) {
            val urlPath = params.getString("url")

            NovoResultHandler.executeRequest(
                urlPath,
                object : WebCache.AsyncRequestAdapter() {
                    override fun requestFinished(response: CacheResponse?) {
                        response?.notifyListener(listener)
                    }

                    override fun requestFailed(response: CacheResponse?) {
                        response?.notifyListener(listener)
                    }
                },
                this
            )
        } else {
            CacheResponse.NOT_FOUND.notifyListener(listener)
        }
    }

    /**
     * The keyboard shows a search action key.
     */
    override fun getImeOptions(): Int {
        return EditorInfo.IME_ACTION_SEARCH
    }
}
