/*
 * Holds the poll module's configuration: the template URLs, the results and submit endpoints, the
 * localized strings, and the environment path of the subscriber id.
 */
package com.ralnotor.troposphere.clinadpoll

import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigStruct
import com.ralnotor.troposphere.interfaces.ConfigUrl

class Mod {

    @ConfigUrl(path = "poll_content.template")
    lateinit var contentTemplateUrl: String

    @ConfigUrl(path = "nav_bar.template")
    lateinit var navbarTemplateUrl: String

    /**
     * Unlike the other endpoints, this value is a template that is rendered with the subscriber
     * and slideshow ids before use.
     */
    @ConfigString(path = "results_url")
    lateinit var resultsUrl: String

    @ConfigUrl(path = "submit_url")
    lateinit var submitUrl: String

    @ConfigStruct
    lateinit var lang: Lang

    @ConfigString(path = "subscriber_id_env_path")
    lateinit var subscriberIdEnvPath: String
}
