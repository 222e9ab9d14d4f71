/*
 * Intercepts WebView navigations whose URL fragment reports a successful login or registration,
 * reads SubscriberId from the fragment, fetches that user's data and passes it to the controller.
 * A missing id or a failed fetch clears the modal and shows an alert instead. Every other URL
 * falls through to the default WebViewClient handling.
 */
package com.ralnotor.troposphere.thoughtindustrieslogin

import android.app.AlertDialog
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ralnotor.troposphere.utils.Utils

class RedirectHandler(private val controller: ThoughtIndustriesLoginController) :
    WebViewClient() {
  override fun shouldOverrideUrlLoading(
      view: WebView, url: String): Boolean {
    val fragment = Utils.getFragment(url)
    // Returning true keeps the WebView from loading the redirect itself.
    return if (fragment != null && isSupported(fragment)) {
      getUserData(fragment)
      true
    } else super.shouldOverrideUrlLoading(view, url)
  }

  private fun isSupported(fragment: String?): Boolean {
    return if (fragment == null) {
      false
    } else fragment.startsWith("SuccessfulLogin") || fragment.startsWith("SuccessfulRegistration")
  }

  private fun getUserData(fragment: String) {
    val params = Utils.parseParameters(fragment)
    val subscriberId = params["SubscriberId"]
    if (subscriberId == null) {
      showLoginError()
      return
    }
    // silent is left false here, so a failed fetch yields null and reaches the error alert.
    getUserDetails(subscriberId, controller.mod) { userData ->
      if (userData == null) {
        showLoginError()
      } else {
        // View caches are invalidated before onLoginSuccessful posts its notification.
        controller.manager.handleUrl(
            Utils.createActionUrl("navigationmanager", "invalidate_view_caches"))
        controller.onLoginSuccessful(userData, getNotificationMessage(fragment))
      }
    }
  }

  private fun showLoginError() {
    controller.manager.layoutManager.clearModal()

    AlertDialog.Builder(controller)
        .setTitle(controller.mod.lang.loginError)
        .setNeutralButton("Ok") { dialog, _ -> dialog.dismiss() }
        .create().show();
  }

  private fun getNotificationMessage(fragment: String): String {
    // Any fragment not starting with SuccessfulLogin is treated as a registration.
    return if (fragment.startsWith("SuccessfulLogin")) "thought_industries.login" else
      "thought_industries.registration"
  }
}
