/*
 * Holds the five GoodRx settings read from the good_rx config block, with the templates read as
 * plain strings and the images as URLs.
 */
package com.ralnotor.troposphere.drugmonograph

import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigUrl

/**
 * Struct type for goodRx configuration.
 */
class GoodRxConfig {

    @ConfigString(path = "good_rx.error_template_url")
    lateinit var errorTemplateUrl: String

    /**
     * Reading any of these lateinit fields before it is filled throws.
     */
    @ConfigUrl(path = "good_rx.logo_image")
    lateinit var logoUrl: String

    @ConfigUrl(path = "good_rx.share_icon_url")
    lateinit var shareImageUrl: String

    @ConfigString(path = "good_rx.success_template_url")
    lateinit var successTemplateUrl: String

    @ConfigUrl(path = "good_rx.view_coupons_icon_url")
    lateinit var viewCouponsImageUrl: String
}
