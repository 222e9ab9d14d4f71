/*
 * Runs one modal controller for three mime types: login, registration and account pages. init
 * publishes the login URL to Environment and builds SharedLogin, migrating stored preferences. It
 * must run before anything else here, since sharedLogin is lateinit. createView picks a layout by
 * mime type. handleResources queues requests tagged "main" and "navbar", and resourcesDownloaded
 * loads their bodies into the HtmlViews. SharedLogin holds the subscriber Id and account data that
 * the login callback, the get_user_data and logout actions and the background-launch refresh all
 * read or update.
 */
package com.ralnotor.troposphere.thoughtindustrieslogin

import android.text.TextUtils
import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import com.ralnotor.troposphere.utils.setResponse
import com.ralnotor.troposphere.views.HtmlView
import com.ralnotor.troposphere.views.ModalLayout
import org.jsonmap.JSONObject

/**
 * The mime type picks the mode: the account type gets its own layout and no navbar, and the other
 * two share the login layout.
 */
private const val LOGIN_MIME_TYPE = "application/x-troposphere-thought-industries-login+json"
private const val REGISTRATION_MIME_TYPE = "application/x-troposphere-thought-industries-registration+json"
private const val ACCOUNT_MIME_TYPE = "application/x-troposphere-thought-industries-account+json"

@TroposphereController(isModal = true,
        preferences = "ti_login",
        mimeTypes = [LOGIN_MIME_TYPE, REGISTRATION_MIME_TYPE, ACCOUNT_MIME_TYPE])
class ThoughtIndustriesLoginController(navigationManager: NavigationManager) : ModController<ModalLayout, Mod>(navigationManager) {
    private lateinit var sharedLogin: SharedLogin
    private var html: HtmlView? = null
    /**
     * Only set in login or registration mode, so in account mode it stays null and the safe calls
     * skip it.
     */
    private var navbar: HtmlView? = null

    override fun init() {
        Environment.env["login_url"] = mod.envLoginUrl
        sharedLogin = SharedLogin(this).apply {
            migrate(prefs())
        }
    }

    /**
     * Stores the account, then closes the modal when baseUrl has no after_success parameter, or an
     * empty one; otherwise it navigates to that URL.
     */
    fun onLoginSuccessful(data: JSONObject, message: String) {
        sharedLogin.updateAccount(data, message)
        val afterSuccesLogin = Utils.decodeParamFromUrl(baseUrl, "after_success")
        if (TextUtils.isEmpty(afterSuccesLogin)) {
            manager.layoutManager.clearModal()
        } else {
            manager.handleUrl(afterSuccesLogin)
        }
    }

    override fun createView() {
        if (mimeType == ACCOUNT_MIME_TYPE) {
            view = inflate(R.layout.thought_industries_account)
            html = view.findViewById(R.id.html)
        } else {
            view = inflate(R.layout.thought_industries_login)
            html = view.findViewById<HtmlView>(R.id.html)?.apply {
                // In login and registration mode, page loads in this view go through
                // RedirectHandler, which is given this controller.
                forceWebViewClient(RedirectHandler(this@ThoughtIndustriesLoginController))
            }
            navbar = view.findViewById(R.id.navbar)
            manager.layoutManager.hideModalKeyboard()
        }
    }

    override fun handleResources() {
        if (mimeType == ACCOUNT_MIME_TYPE) {
            if (Environment.env.optBoolean("is_logged_in")) {
                // The user_id placeholder becomes the subscriber Id, or an empty string when there
                // is none; for example "{{user_id}}/profile" with Id "42" gives "42/profile".
                val accountUrl = mod.accountUrl.replace(
                        "{{user_id}}",
                        sharedLogin.subscriberId ?: "")
                addAsynchronousRequest(accountUrl, "main")
            } else {
                addAsynchronousRequest(mod.loginPromptTemplateUrl, "main")
            }
        } else {
            // The navbar is only requested in these two modes, so in account mode
            // getAsyncState("navbar") can come back null, which resourcesDownloaded checks.
            addAsynchronousRequest(mResources.getUrl("navbar_template_url", baseLocation), "navbar")
            addAsynchronousRequest(if (mimeType == LOGIN_MIME_TYPE) mod.loginUrl else mod.registrationUrl, "main")
        }
        downloadAdditionalResources()
    }

    override fun resourcesDownloaded() {
        super.resourcesDownloaded()
        var state = getAsyncState("main")
        // Only the logged-out login prompt is run through renderTemplate; account, login and
        // registration pages load as downloaded. In every case the body is cast to String.
        val content = if (mimeType == ACCOUNT_MIME_TYPE && !Environment.env.optBoolean("is_logged_in"))
            renderTemplate(state.value() as String)
        else
            state.value() as String
        // The response location serves as the base URL, so relative links in the page resolve
        // against where it was fetched.
        html?.loadDataWithBaseUrl(state.response.location, content)
        state = getAsyncState("navbar")
        if (state != null) {
            val navbarContent = renderTemplate(state.value() as String)
            navbar?.loadDataWithBaseUrl(state.response.location, navbarContent)
        }
    }

    override fun handleAction(action: String, params: JSONObject, sessionTag: Any?, listener: NavigationManager.ActionRequestListener?) {
        when (action) {
            "get_user_data" -> getUserData(listener, sessionTag)
            "logout" -> logout(params, listener)
            else -> listener.setResponse(CacheResponse.NOT_FOUND)
        }
    }

    private fun getUserData(listener: NavigationManager.ActionRequestListener?, tag: Any?) {
        val userId = sharedLogin.subscriberId ?: ""
        val url = mod.userDataUrl.replace("{{user_id}}", userId)

        CacheRequest(url, object : WebCache.AsyncRequestAdapter() {
            override fun requestFailed(response: CacheResponse) {
                listener.setResponse(response)
            }

            override fun requestFinished(response: CacheResponse) {
                // If the response carries no JSON, the stored user data is used instead. That data
                // is written back to the account and becomes the response body, so it is null when
                // both are missing.
                val json = response.jsonResources ?: sharedLogin.getUserData()
                sharedLogin.updateAccount(json)

                response.data = json?.bytes
                listener.setResponse(response)
            }
        }).apply {
            this.tag = tag
        }.execute()
    }

    private fun logout(params: JSONObject, listener: NavigationManager.ActionRequestListener?) {
        // The listener gets OK before any redirect; an after_success URL is optional and goes
        // through Utils.realUrl first.
        sharedLogin.logout()
        listener.setResponse(CacheResponse.OK)
        val url = params.optString("after_success", null)
        if (url != null) {
            processUrl(Utils.realUrl(url))
        }
    }

    @NotificationMethod("app.launch_from_background")
    fun refreshUserData() {
        // Refreshes the environment login state first; user details are fetched only when a
        // subscriber Id exists.
        sharedLogin.refreshEnvState("thought_industries.login")
        sharedLogin.subscriberId?.let {
            getUserDetails(it, mod, true) { result ->
                sharedLogin.updateAccount(result)
            }
        }
    }

    /**
     * Also destroys and clears the view, so a later createView inflates a fresh one.
     */
    override fun cancelDownloadingResources() {
        super.cancelDownloadingResources()
        view?.let {
            destroyView(it)
            view = null
        }
    }
}
