/*
 * Each property holds the URL found at the configuration path named in its @ConfigUrl annotation.
 * Because the properties are lateinit, reading one before it is assigned throws an exception.
 */
package com.ralnotor.troposphere.thoughtindustries

import com.ralnotor.troposphere.interfaces.ConfigUrl

class Mod {
    @ConfigUrl(path = "login_prompt_template_url")
    lateinit var loginPromptTemplateUrl: String

    @ConfigUrl(path = "dashboard_url")
    lateinit var dashboardUrl: String

    @ConfigUrl(path = "overview_url")
    lateinit var overviewUrl: String

    @ConfigUrl(path = "courses_list_url")
    lateinit var coursesListUrl: String

    @ConfigUrl(path = "course_url")
    lateinit var courseUrl: String

    @ConfigUrl(path = "jwt_generator_url")
    lateinit var jwtGeneratorUrl: String

    @ConfigUrl(path = "jwt_access_url")
    lateinit var jwtAccessUrl: String
}
