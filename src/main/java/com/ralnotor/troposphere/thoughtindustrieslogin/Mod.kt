/*
 * Holds this login module's configuration, filled in from the annotated paths. getUserDetails
 * reads userDataUrl, RedirectHandler reads lang for its error title, and SharedLogin uses type as
 * its account type.
 */
package com.ralnotor.troposphere.thoughtindustrieslogin

import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigStruct
import com.ralnotor.troposphere.interfaces.ConfigUrl

class Mod {
  @ConfigUrl(path = "login_prompt_template_url")
  lateinit var loginPromptTemplateUrl: String

  @ConfigString(path = "login_url")
  lateinit var loginUrl: String

  @ConfigUrl(path = "account_url")
  lateinit var accountUrl: String

  @ConfigString(path = "registration_url")
  lateinit var registrationUrl: String

  @ConfigString(path = "env_login_url")
  lateinit var envLoginUrl: String

  /**
   * This is read from app_group_id but used as the Android account type.
   */
  @ConfigString(path = "app_group_id")
  lateinit var type: String

  /**
   * The template is expected to hold the {{user_id}} placeholder that getUserDetails replaces.
   */
  @ConfigString(path = "user_data_url")
  lateinit var userDataUrl: String

  @ConfigStruct
  lateinit var lang: Lang
}
