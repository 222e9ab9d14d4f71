package com.ralnotor.troposphere.drugmonograph

import com.ralnotor.troposphere.interfaces.ConfigJSON
import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigStruct
import com.ralnotor.troposphere.interfaces.ConfigUrl
import org.jsonmap.JSONObject

/**
 * Drug Monograph mod object
 *
 * {
 *   // Optional Field Ad
 *   "field_ad": {
 *     "image": "url"              // Background ad image URL
 *   },
 *   // Optional GoodRx config
 *   "good_rx": {
 *     "error_template_url": "url",       // GoodRx error template
 *     "success_template_url": "url",     // GoodRx success template
 *     "logo_image": "url"                // GoodRx logo
 *     "view_coupons_icon_url": "url",    // View Coupons button image
 *     "share_icon_url": "url"            // Shared button image
 *   },
 *   // Manufacturer block
 *   "manufacturer": {
 *     "manufacturer_button": {
 *       "icon_url": "url"     // Manufacturer website button icon
 *     },
 *     "phone_button": {
 *       "icon_url": "url"     // Manufacturer phone button icon
 *     }
 *   },
 *   // Optional Interactions button
 *   "interactions_button": {
 *     "icon_url": "url",          // Interactions button icon
 *     "url": "url"                // Interactions URL template
 *   },
 *   // Optional URL links icon type images
 *   "related_resources_icon_types": {
 *     "icon_type1": "url",        // Icon for link list items having type icon_type1
 *     "icon_type2": "url",        // Icon for link list items having type icon_type2
 *     // ...
 *   }
 * }
 */
class Mod (
    val controller: DrugMonographController
) {

    /**
     * Each property takes its value from the path in its annotation. Setters are private, so
     * outside code can only read these values.
     */
    @ConfigUrl(isOptional = true, path = "field_ad.image")
    var adBackgroundUrl: String? = null
        private set

    @ConfigStruct(isOptional = true, path = "good_rx")
    var goodRx: GoodRxConfig? = null
        private set


    /**
     * Unlike the interactions icon, this has no isOptional flag, so the manufacturer and phone
     * icons are required entries.
     */
    @ConfigUrl(path = "manufacturer.manufacturer_button.icon_url")
    var manufacturerIconUrl: String? = null
        private set

    @ConfigUrl(isOptional = true, path = "interactions_button.icon_url")
    var interactionsIconUrl: String? = null
        private set


    @ConfigUrl(path = "manufacturer.phone_button.icon_url")
    var phoneIconUrl: String? = null
        private set


    /**
     * Read as a plain string rather than a URL because it is a template; the controller renders it
     * against the resources before opening it.
     */
    @ConfigString(isOptional = true, path = "interactions_button.url")
    var interactionsUrl: String? = null
        private set


    /**
     * Kept as raw JSON because its keys are icon type names chosen by the config, each mapped to
     * an image URL.
     */
    @ConfigJSON(isOptional = true, path = "related_resources_icon_types")
    var relatedResources: JSONObject? = null
        private set


    // View configuration

    val viewConfig: ViewConfig = ViewConfig(controller)
}
