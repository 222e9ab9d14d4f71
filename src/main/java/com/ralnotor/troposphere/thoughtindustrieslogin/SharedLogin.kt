/*
 * Stores the logged-in user's JSON as user data on Android accounts of the configured type and
 * mirrors it into Environment, ad tags and device data. updateAccount writes or clears that data
 * on every such account, then refreshEnvState recomputes the login flags. It posts a notification
 * only when the logged-in state flips. Construction runs refreshEnvState once with no message, so
 * it never posts a login notification.
 */
package com.ralnotor.troposphere.thoughtindustrieslogin

import android.accounts.Account
import android.accounts.AccountManager
import android.content.SharedPreferences
import androidx.core.content.edit
import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.utils.Config
import com.ralnotor.troposphere.utils.DeviceDataManager
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.getJSONObject
import com.ralnotor.troposphere.utils.getOrCreate
import org.jsonmap.JSONObject

class SharedLogin(private val controller: ThoughtIndustriesLoginController) {
  private val type: String
  private val accountManager: AccountManager

  init {
    type = controller.mod.type
    accountManager = AccountManager.get(BaseApp.getInstance())
    // This makes Environment reflect the stored account as soon as the object exists.
    refreshEnvState(null)
  }

  /**
   * Copies the user data under user_data in prefs into the account only when no account data
   * exists yet, then clears every key in prefs. With nothing under user_data, prefs is left
   * untouched.
   */
  fun migrate(prefs: SharedPreferences) {
    val userData = prefs.getJSONObject(KEY_USER_DATA)
    if (userData != null) {
      if (getUserData() == null) {
        updateAccount(userData)
      }
      prefs.edit {
        clear()
      }
    }
  }

  fun updateAccount(data: JSONObject? = null, message: String? = null) {
    if (getAccount() == null) {
      // The account is named from Config name, and the type string is passed as its password.
      val newAccount = Account(Config.getString("name"), type)
      accountManager.addAccountExplicitly(newAccount, type, null)
    }
    // Data is written to every account of the type, not only the named one. Null clears the key,
    // so getUserData then reports logged out.
    for (account in accountManager.getAccountsByType(
        type)) {
      accountManager.setUserData(account, USER_DATA, data?.toString())
    }
    refreshEnvState(message)
  }

  private fun getAccount(): Account? {
    for (account in accountManager.getAccountsByType(
        type)) {
      if (Config.getString("name") == account.name) return account
    }
    return null
  }

  fun logout() {
    updateAccount()
  }

  internal fun refreshEnvState(message: String?) {
    val userData = getUserData()
    // Only an exact Boolean true counts as logged in, and a missing key reads as false.
    val oldLoginState = Environment.env["is_logged_in"] == true
    val updatedLoginState = userData != null
    Environment.env.getOrCreate<MutableMap<String?, Any?>>(
        "ti_login")["user"] = userData
    Environment.env["user_email"] = if (userData == null) null else
      userData["email"]
    Environment.env["is_logged_in"] = userData != null
    updateAdTags(userData)
    updateDeviceData(userData)
    sendNotification(oldLoginState, updatedLoginState, message)
  }

  private fun sendNotification(oldLoginState: Boolean, updatedLoginState: Boolean, message: String?) {
    if (oldLoginState != updatedLoginState) {
      if (updatedLoginState) {
        // A switch to logged in without a message, as from the constructor or migrate, posts
        // nothing.
        message ?: return
        NotificationCenter.postNotification(message)
      } else {
        controller.processUrl(
            Utils.createActionUrl("navigationmanager", "invalidate_view_caches"))
        NotificationCenter.postNotification("thought_industries.logout")
      }
    }
  }

  private fun updateAdTags(userData: JSONObject?) {
    val tags: JSONObject = Environment.env.getOrCreate("google_ads.tags")
    if (userData == null) {
      // Logging out removes every ad tag, not just ssp and spr.
      tags.clear()
    } else {
      // With primary A and secondary B, ssp becomes "A,B". With only one of them, it is that one.
      // With neither, the ssp tag is removed.
      var ssp = userData.searchString("specialties.primary")
      val secondarySSP = userData.searchString("specialties.secondary")
      if (secondarySSP != null) {
        ssp = if (ssp == null) secondarySSP else "$ssp,$secondarySSP"
      }
      updateOrDelete(tags, "ssp", ssp)
      updateOrDelete(tags, "spr", userData["profession"])
    }
  }

  private fun updateOrDelete(data: JSONObject, key: String, value: Any?) {
    if (value == null) {
      data.remove(key)
    } else {
      data[key] = value
    }
  }

  private fun updateDeviceData(userData: JSONObject?) {
    // When logged out, every value passed here is null.
    val data = Utils.json("email", userData?.get(
        "email"), "spr", userData?.get("profession"),
        "ssp1", userData?.searchString("specialties.primary"),
        "ssp2", userData?.searchString("specialties.secondary"),
        "haymarket_id", userData?.get("haymarket_id"))
    DeviceDataManager.getInstance().send(data)
  }

  internal fun getUserData(): JSONObject? {
    // Returns the first value found across accounts of the type, not necessarily the named one,
    // and parses the JSON afresh on each call.
    for (account in accountManager.getAccountsByType(type)) {
      val data = accountManager.getUserData(account, USER_DATA)
      if (data != null) return JSONObject(data)
    }
    return null
  }

  val subscriberId: String? get() {
    val userData = getUserData()
    // The id comes from haymarket_id, not SubscriberId, and is null when logged out.
    return userData?.optString("haymarket_id", null)
  }

  companion object {
    const val USER_DATA = "ti_user_data"
    /**
     * This is the preferences key that migrate reads.
     */
    private const val KEY_USER_DATA = "user_data"
  }

}
