/*
 * Holds the store's configuration, filled from annotated config paths: optional strings for
 * prefixes, API credentials and service URLs.
 */
package com.ralnotor.troposphere.thoughtindustriesstore

import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigStruct

class Mod {
    @ConfigString(path = "bundle_prefix", isOptional = true)
    lateinit var bundlePrefix: String

    @ConfigString(path = "course_prefix", isOptional = true)
    lateinit var coursePrefix: String

    @ConfigString(path = "hm_api_client_id", isOptional = true)
    lateinit var hmApiClientId: String

    @ConfigString(path = "hm_api_secret", isOptional = true)
    lateinit var hmApiSecret: String

    @ConfigString(path = "products_url", isOptional = true)
    lateinit var productsUrl: String

    @ConfigString(path = "order_ws_url", isOptional = true)
    lateinit var orderWsUrl: String

    /**
     * A nested struct read as a whole, which supplies the store's error text.
     */
    @ConfigStruct
    lateinit var lang: Lang
}
