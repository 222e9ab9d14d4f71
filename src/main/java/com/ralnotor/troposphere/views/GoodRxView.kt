/*
 * setupView inflates the tablet or phone layout, fills in the name and logo and wires the two
 * buttons, which read couponsUrl when tapped. onExpand fetches the field's url once through
 * WebCache. show merges the field and any fetched JSON into the values for the success or error
 * template, and it sets couponsUrl from the response. The buttons show only when a coupon url came
 * back.
 */
package com.ralnotor.troposphere.views

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.drugmonograph.DrugMonographController
import com.ralnotor.troposphere.drugmonograph.R
import com.ralnotor.troposphere.utils.Utils
import org.jsonmap.JSONObject

/**
 * The GoodRx field: the logo, the prices fetched from the field's url shown through the success
 * template (the error template when they cannot be had) and buttons to view and share the
 * coupons. The prices are fetched the first time the monograph shows expanded.
 */
class GoodRxView(private val controller: DrugMonographController) : DrugItemView(controller) {
    private lateinit var monograph: DrugMonographView
    private lateinit var field: JSONObject
    private var couponsUrl: String? = null
    /**
     * This is set on the first onExpand, so later expands never fetch again, even after a failure.
     */
    private var requested = false

    fun setupView(parent: DrugMonographView, field: JSONObject) {
        monograph = parent
        this.field = field
        orientation = VERTICAL
        controller.layoutInflater.inflate(
            if (Utils.isTablet()) R.layout.drug_monograph_good_rx_tablet else R.layout.drug_monograph_good_rx_phone, this)
        parent.setupTextView(this, R.id.drug_field_name, controller.mod.viewConfig.fieldNameLabelFont, field.optString("name"), null)
        findViewById<ImageView>(R.id.logo).setImageDrawable(controller.getDrawable("good_rx.logo"))
        // couponsUrl is read at tap time, so both buttons use the url set by the latest show.
        button(R.id.view_coupons, "good_rx.view_coupons") { controller.processUrl(couponsUrl) }
        button(R.id.share, "good_rx.share") {
            val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, couponsUrl)
            context.startActivity(Intent.createChooser(share, null))
        }
    }

    private fun button(id: Int, asyncKey: String, action: () -> Unit) {
        val button = findViewById<TextView>(id)
        button.setCompoundDrawablesWithIntrinsicBounds(controller.getDrawable(asyncKey), null, null, null)
        button.setOnClickListener { action() }
    }

    fun onExpand() {
        if (requested) return
        requested = true
        // A field with no url that resolves shows the error template at once, with no fetch.
        val url = Utils.realUrl(field.optString("url", null), controller.baseLocation)
        if (url == null) {
            show(null)
            return
        }
        WebCache.getInstance().get(CacheRequest(url, object : WebCache.AsyncRequestAdapter() {
            // A response whose value is not a JSON object is treated like a failure and shows the
            // error template.
            override fun requestFinished(response: CacheResponse) = show(response.value as? JSONObject)

            override fun requestFailed(response: CacheResponse) = show(null)
        }))
    }

    private fun show(data: JSONObject?) {
        val values = JSONObject()
        values.putAll(field)
        // The template sees the field's own values and, after a fetch, the response's values,
        // which are put in after them.
        data?.let { values.putAll(it) }
        val key = if (data != null) "good_rx.successful_template" else "good_rx.error_template"
        val template = controller.getAsyncState(key)?.value() as String?
        monograph.setupTextView(this, R.id.good_rx_text, controller.mod.viewConfig.fieldDescriptionLabelFont,
            controller.renderTemplate(template, values) ?: "", null)
        couponsUrl = Utils.realUrl(data?.optString("url", null), controller.baseLocation)
        // With no url in the response, or no response, the coupon buttons are hidden.
        findViewById<View>(R.id.good_rx_buttons).visibility = if (couponsUrl != null) VISIBLE else GONE
    }
}
