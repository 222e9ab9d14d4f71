/*
 * Reads the drug monograph view's colors, fonts, indentation and spacing from config, falling back
 * to fixed defaults. Every path goes through controller.getAddress before lookup. Each value is
 * read once while the object is built, and the property initializers call optColor and getFont
 * during construction.
 */
package com.ralnotor.troposphere.drugmonograph

import com.ralnotor.troposphere.utils.Config
import com.ralnotor.troposphere.utils.Font
import com.ralnotor.troposphere.utils.Utils
import org.jsonmap.JSONObject

class ViewConfig (val controller: DrugMonographController) {

    /**
     * Color strings go through Utils.string2color; a missing entry falls back to the given hex,
     * here opaque white.
     */
    val contentColor = optColor("content_background_color", "#ffffffff")
    val separatorColor = optColor("separator_color", "#ffe6e6e6")

    /**
     * Each font is read from the path plus .android_font, so field_heading.heading reads
     * field_heading.heading.android_font.
     */
    val headingFont: Font = getFont("field_heading.heading")
    val headingRightLabelFont: Font = getFont("field_heading.right_label")
    val headingDescriptionFont: Font = getFont("field_heading.description")
    val fieldNameLabelFont: Font = getFont("field_name_label")
    val fieldDescriptionLabelFont: Font = getFont("field_description")
    val manufacturerPhoneButtonFont: Font = getFont("manufacturer.phone_button")
    val manufacturerUrlButtonFont: Font = getFont("manufacturer.manufacturer_button")
    val fieldLinkFont: Font = getFont("field_link")

    /**
     * Read as any Number and then truncated by toInt, so a configured 10.7 becomes 10.
     */
    val listIntendation = Config.opt<Number>(controller.getAddress("field_description.list_indentation"), 10).toInt()
    val sublistIntendation = Config.opt<Number>(controller.getAddress("field_description.sublist_indentation"), 20).toInt()
    val leftPaneWidth = Config.opt<Number>(controller.getAddress("graphic_defines.left_pane_width"), 33).toInt()
    /**
     * Sizes go through Config.optSize instead of the plain Number read used for the indentation
     * and pane width.
     */
    val contentOffset = Config.optSize(controller.getAddress("graphic_defines.content_offset"), 30)
    val fieldNameOffset = Config.optSize(controller.getAddress("graphic_defines.field_name_offset"), 20)
    val contentMarginLandscape = Config.optSize(controller.getAddress("graphic_defines.tablet.android_content_margin_landscape"), -1)
    val contentMarginPortrait = Config.optSize(controller.getAddress("graphic_defines.tablet.android_content_margin_portrait"), -1)
    val underlineUrls: Boolean = Config.opt(controller.getAddress("field_link.underline_urls"), true)

    fun optColor(path: String, defaultColor: String): Int {
        return Utils.string2color(Config.opt(controller.getAddress(path), defaultColor))
    }

    private fun getFont(path: String): Font {
        // The null default lets a missing font object reach Font as null instead of failing.
        val obj: JSONObject? = Config.opt(controller.getAddress("$path.android_font"), null)
        return Font(obj, false)
    }
}
