/*
 * Holds the login error title, which is optional and falls back to a default.
 */
package com.ralnotor.troposphere.thoughtindustrieslogin

import com.ralnotor.troposphere.interfaces.ConfigString

class Lang {
  @ConfigString(path = "lang.error.login_error", defaultValue = "Login error", isOptional =
  true)
  lateinit var loginError: String
}
