/*
 * Renders a drug monograph as a scrolling list built from a JSON "fields" array, picking phone or
 * tablet layouts per field type and registering each row as a ViewHolder tagged with its field
 * index. setData must run first: it reads the saved expanded flag and scroll offset from the
 * controller's jump state, builds the rows and restores the scroll before the first draw, while
 * saveHistoryState writes both back. Text is parsed from HTML, links go through linkClicked, and
 * on phones plain text taps reach onClick, which runs the expand or collapse animation. Inline ads
 * load lazily as scrolling brings them on screen; a separate banner area is filled on attach and
 * torn down on detach.
 */
package com.ralnotor.troposphere.views

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Spannable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnPreDrawListener
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.children

import com.ralnotor.troposphere.ads.AdViewSize
import com.ralnotor.troposphere.drugmonograph.DrugMonographController
import com.ralnotor.troposphere.drugmonograph.R
import com.ralnotor.troposphere.drugmonograph.ViewConfig
import com.ralnotor.troposphere.drugmonograph.anim.CollapseAnimation
import com.ralnotor.troposphere.drugmonograph.anim.ExpandAnimation
import com.ralnotor.troposphere.drugmonograph.databinding.DrugMonographHeadingImageBinding
import com.ralnotor.troposphere.drugmonograph.databinding.DrugMonographHeadingPhoneBinding
import com.ralnotor.troposphere.drugmonograph.databinding.DrugMonographHeadingTabletBinding
import com.ralnotor.troposphere.interfaces.OverdrawView
import com.ralnotor.troposphere.utils.Config
import com.ralnotor.troposphere.utils.Font
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.html.Html
import com.ralnotor.troposphere.utils.html.LinkMovementMethod
import com.ralnotor.troposphere.utils.html.LinkMovementMethod.TextViewLinkListener
import com.ralnotor.troposphere.utils.html.MenuTagHandler

import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

/**
 * Acts as its own link listener, overdraw target and click listener, so every text view set up
 * here reports back to this instance.
 */
class DrugMonographView(context: Context) : ScrollView(context),
    TextViewLinkListener, OverdrawView, OnClickListener {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * The hosting context must implement DrugMonographController; any other context makes this
     * cast throw during construction.
     */
    private val controller: DrugMonographController = context as DrugMonographController
    private val viewConfig: ViewConfig = controller.mod.viewConfig
    /**
     * Holds one entry per created row in display order; each entry records the field index it came
     * from, which can differ from its position here when fields are skipped.
     */
    internal val holders: ArrayList<ViewHolder> = ArrayList()
    internal val items: LinearLayout
    private val adLayout: LinearLayout
    private val movementMethod: LinkMovementMethod
    internal var goodRxView: GoodRxView? = null
    private var baseUrl: String? = null

    /**
     * Inline ad containers keyed by their ad_unit_suffix. A repeated suffix replaces the earlier
     * entry, so only the last container with that suffix is loaded or hidden.
     */
    private val mAdContainers = HashMap<String, AdContainer>()

    private var overdrawItem: OverdrawItem? = null

    /**
     * Extra bottom height for the trailing overdraw row; it can be set before or after that row
     * exists.
     */
    internal var overdraw: Int = 0

    /**
     * Set on the first drag gesture and never cleared here, so after any drag the automatic scroll
     * to a tapped item is skipped.
     */
    private var moved = false
    internal var expanded = false

    // Used on phones
    private var selectedAnimationItemId = 0
    /**
     * Assigned only by createFields, so reading it before setData throws.
     */
    internal lateinit var fields: JSONArray

    init {

        // The layout is inflated directly into this ScrollView, so its root becomes the single
        // child the ScrollView allows.
        inflater.inflate(
                if (Utils.isTablet()) R.layout.drugs_monograph_tablet else R.layout.drugs_monograph_phone, this)
        items = findViewById(R.id.drug_items)

        adLayout = findViewById(R.id.ad_view)

        movementMethod = LinkMovementMethod(this)

        if (Utils.isTablet()) {
            items.background = null
        }
    }

    /**
     * Tablets always count as expanded; on phones a missing saved value reads as collapsed.
     */
    private val expandedState: Boolean
        get() = (Utils.isTablet()
                ||
                (controller.jumpState.searchBoolean("drug_monograph.expanded") == true))

    private val scrollState: Int
        get() = controller.jumpState.searchInt("drug_monograph.scroll") ?: 0

    fun setData(drug: JSONObject, baseUrl: String) {
        // Read before createFields, because that method uses the flag to decide whether to expand
        // the GoodRx row and show inline ads at once.
        expanded = expandedState
        createFields(drug)
        // Stored after the rows are built; the URL click handlers read baseUrl only when clicked,
        // so it is set by then.
        this.baseUrl = baseUrl

        val scroll = scrollState
        visibility = VISIBLE

        if (scroll > 0) {
            val vto = viewTreeObserver
            // Restoring the offset must wait until layout has given the rows their heights;
            // scrolling earlier would be clamped to the empty content. The listener removes itself
            // so it runs only once.
            vto.addOnPreDrawListener(object : OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    scrollTo(0, scroll)
                    // A stored observer can stop being alive once the view tree replaces it, so
                    // the current observer is asked instead.
                    if (vto.isAlive) {
                        vto.removeOnPreDrawListener(this)
                    } else {
                        viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    return true
                }
            })
        }

        setBackgroundColor(viewConfig.optColor("background_color", "#ffe6e6e6"))
    }

    private fun createFields(drug: JSONObject) {
        fields = drug.getJSONArray("fields")
        val n = fields.size

        // Each row's holder and tags use i, the index in the JSON array, not the count of rows
        // added so far.
        for (i in 0 until n) {
            // Non-object entries are skipped. Unknown types leave item null and are skipped below.
            val field = fields.optJSONObject(i) ?: continue
            var item: View? = null
            when (field.getString("type")) {
                "heading_image" -> {
                    item = createHeadingImage()
                    initHolder(item, i)
                }
                "heading" -> {
                    item = createHeading(field, i)
                    initHolder(item, i)
                }
                "manufacturer" -> {
                    item = createManufacturer(field, i)
                    initHolder(item, i)
                }
                "simple" -> {
                    val name = field.getString("name")
                    val description = field.getString("description")
                    // A non-null suffix selects the layout with an embedded ad container; an empty
                    // suffix still counts and later falls back to the suffix from the ad metadata.
                    val adUnitSuffix = field.optString("ad_unit_suffix", null)
                    if (adUnitSuffix == null) {
                        item = inflater.inflate(
                                if (Utils.isTablet()) R.layout.drug_monograph_item_tablet else R.layout.drug_monograph_item_phone,
                                null)
                    } else {
                        item = inflater.inflate(if (Utils.isTablet()) R.layout.drug_monograph_item_with_ad_tablet else R.layout.drug_monograph_item_with_ad_phone, null)
                        val adContainer = item.findViewById<AdContainer>(R.id.ad_container)
                        val background = controller.getAsyncState("ad_background")
                        if (background != null) {
                            (adContainer.parent as View).setBackground(background.value() as Drawable)
                        }
                        // Both sizes are the same, so the container uses that size whichever
                        // variant it picks.
                        adContainer.setBigAdSize(AdViewSize(300, 250))
                        adContainer.setSmallAdSize(AdViewSize(300, 250))

                        mAdContainers[adUnitSuffix] = adContainer
                    }
                    setupTextView(item,
                        R.id.drug_field_name,
                        viewConfig.fieldNameLabelFont,
                        name,
                        name = null)
                    setupTextView(item,
                        if (Utils.isTablet()) R.id.drug_field else R.id.description,
                        viewConfig.fieldDescriptionLabelFont,
                        description,
                        name)
                    initHolder(item, i)
                }
                "good_rx" -> {
                    goodRxView = GoodRxView(controller)
                    goodRxView!!.setupView(this, field)
                    item = goodRxView
                    initHolder(item!!, i)
                }
                "related_resources" -> {
                    item = createRelatedResources(field)
                    initHolder(item, i)
                }
            }
            if (item == null) {
                continue
            }

            if (!Utils.isTablet()) {
                item.setBackgroundColor(controller.mod.viewConfig.contentColor)
            }

            if (item is DrugItemView) {
                item.setLeftPaneWidth(viewConfig.leftPaneWidth)
                item.setContentPaddingLandscape(viewConfig.contentMarginLandscape)
                item.setContentPaddingPortrait(viewConfig.contentMarginPortrait)
            }

            items.addView(item)
        }
        // Tablets always start expanded, so the GoodRx row opens and ads are requested without
        // waiting for a tap; the post lets layout finish before the visibility check measures
        // container positions.
        if (expanded || Utils.isTablet()) {
            goodRxView?.onExpand()
            post { showInlineAds(true) }
        }

        // Added after every field row, so the overdraw spacer is always the last child.
        addOverdrawView()
    }

    private fun createHeading(heading: JSONObject, tag: Int): View {
        // The interactions control is shown only for the heading at field index 0, and only when
        // an interactions URL is configured.
        val isInteractions = tag == 0 &&
                !TextUtils.isEmpty(controller.mod.interactionsUrl)
        val content: View
        if (Utils.isTablet()) {
            val bindings = DrugMonographHeadingTabletBinding.inflate(
                controller.layoutInflater,
                items,
                false)
            bindings.data = heading
            bindings.handler = controller
            if (isInteractions)
                bindings.interactions.visibility = View.VISIBLE

            content = bindings.root
        } else {
            val bindings = DrugMonographHeadingPhoneBinding.inflate(
                controller.layoutInflater,
                items,
                false)
            bindings.data = heading
            bindings.controller = controller

            if (isInteractions)
                bindings.interactions.visibility = View.VISIBLE

            content = bindings.root
        }

        setupTextView(content,
            R.id.name,
            viewConfig.headingFont,
            heading.getString("heading"),
            name = null)
        // Tags on the name, right label and description let onClick map a tap back to this field's
        // holder.
        content.findViewById<View>(R.id.name).tag = tag

        val rightTextView = content.findViewById<TextView>(R.id.right)
        rightTextView.tag = tag
        val rightString = heading.optString("right_label")
        // optString yields an empty string when the key is absent, so a missing label and an empty
        // one both hide the view.
        if (TextUtils.isEmpty(rightString)) {
            rightTextView.visibility = View.GONE
        } else {
            setupTextView(rightTextView,
                viewConfig.headingRightLabelFont,
                rightString,
                null,
                null)
        }

        val descriptionTextView = content.findViewById<TextView>(R.id.description)
        descriptionTextView.tag = tag
        val descriptionString = heading.optString("description")
        if (TextUtils.isEmpty(descriptionString)) {
            descriptionTextView.visibility = View.GONE
        } else {
            setupTextView(descriptionTextView,
                viewConfig.headingDescriptionFont,
                descriptionString,
                null,
                null)
        }

        // Passing NO_ID here keeps the divider visible and colored; initHolder calls this again
        // with the real index and hides it when that index is 0.
        if (Utils.isTablet()) {
            setDividerColor(content,
                R.id.divider,
                View.NO_ID)
        }

        return content
    }

    private fun createManufacturer(manufacturerInfo: JSONObject, tag: Int): View {
        val view: View = inflater.inflate(
                if (Utils.isTablet()) R.layout.drug_monograph_manufacturer_item_tablet else R.layout.drug_monograph_manufacturer_item_phone,
                null)

        setupTextView(view,
            R.id.drug_field_name,
            viewConfig.fieldNameLabelFont,
            Config.getString(controller.getAddress("lang.label.manufacturer")),
            name = null)

        setupTextView(view,
            R.id.manufacturer_name,
            viewConfig.fieldDescriptionLabelFont,
            manufacturerInfo.getString("name"),
            name = null).tag = tag

        // Manufacturer phone
        val phone = manufacturerInfo.optString("phone", null)
        if (phone == null) {
            view.findViewById<View>(R.id.manufacturer_phone).visibility = View.GONE
            view.findViewById<View>(R.id.manufacturer_name_divider).visibility = View.GONE
        } else {
            val phoneView = setupTextView(view,
                R.id.manufacturer_phone,
                viewConfig.manufacturerPhoneButtonFont,
                phone,
                controller.getDrawable("phone_icon"))

            phoneView.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View) {
                    // Every non-digit is dropped before dialing, so "(800) 555-0100" becomes
                    // "tel:8005550100". ACTION_DIAL opens the dialer with the number filled in and
                    // does not place the call.
                    val callTelNumber = "tel:" + phone.replace("[^\\d]".toRegex(), "")
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse(callTelNumber))
                    NotificationCenter.postNotification(
                            "monograph.call_manufacturer",
                            "phone_number",
                            phone,
                            "title",
                            controller.metadata["title"])
                    // Any exception from startActivity, such as no app handling the dial intent,
                    // is swallowed so the tap only posts the notification.
                    try {
                        context.startActivity(intent)
                    } catch (ignored: Exception) {
                    }
                }
            })
            phoneView.tag = tag
        }

        // Manufacturer url
        val url = manufacturerInfo.optString("url", null)
        if (url == null) {
            view.findViewById<View>(R.id.manufacturer_url).visibility = View.GONE
            view.findViewById<View>(R.id.manufacturer_phone_divider).visibility = View.GONE
        } else {
            val urlView = setupTextView(view,
                R.id.manufacturer_url,
                viewConfig.manufacturerUrlButtonFont,
                Config.getString(controller.getAddress("lang.label.manufacturer_info")),
                controller.getDrawable("url_icon"))

            urlView.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View) {
                    // The link is resolved against the base URL current at click time, not at
                    // setup time.
                    val safeUrl = Utils.realUrl(url, baseUrl)
                    controller.processUrl(safeUrl)
                }
            })
        }

        // A fieldId of -1 never hides the divider, so both manufacturer dividers always get the
        // separator color.
        setDividerColor(view,
            R.id.manufacturer_name_divider,
            -1)
        setDividerColor(view,
            R.id.manufacturer_phone_divider,
            -1)

        return view
    }

    private fun createRelatedResources(info: JSONObject): View {
        val content = inflater.inflate(
                if (Utils.isTablet()) R.layout.drug_monograph_related_resources_tablet else R.layout.drug_monograph_related_resources_phone,
                null)

        setupTextView(content,
            R.id.drug_field_name,
            viewConfig.fieldNameLabelFont,
            info.getString("name"),
            name = null)

        val body = content.findViewById<ViewGroup>(R.id.description)
        body.removeAllViews()

        // One listener serves every resource row; each row's tag carries its own URL, and rows
        // whose item had no "url" do nothing on tap.
        val clickListener = OnClickListener { v ->
            val url = v.tag
            if (url != null) {
                val safeUrl = Utils.getAlternativeResourceUrl(url, baseUrl)
                controller.processUrl(safeUrl)
            }
        }

        val items = info.getJSONArray("items")
        for (itemObj in items.toJSONList()) {
            // The tablet item layout is used on both device types.
            val item = inflater.inflate(R.layout.drug_monograph_related_resource_tablet, body, false)
            val itemView = setupTextView(item,
                    R.id.resource_link,
                    viewConfig.manufacturerUrlButtonFont,
                    itemObj.optString("name"),
                    controller.getDrawable("related_" + itemObj.optString("icon_type")))
            itemView.tag = itemObj.opt("url")
            itemView.setOnClickListener(clickListener)
            body.addView(item)

            setDividerColor(item,
                R.id.divider,
                -1)
        }
        return content
    }

    private fun createHeadingImage() : View {
        val bindings = DrugMonographHeadingImageBinding.inflate(controller.layoutInflater)
        return bindings.root
    }

    private fun addOverdrawView() {
        overdrawItem = controller.layoutInflater.inflate(R.layout.overdraw_item, this, false) as OverdrawItem
        // Uses the last value given to setBottomOverdraw, so a value set before the rows were
        // built still applies.
        overdrawItem!!.setLayoutHeight(overdraw)
        overdrawItem!!.setBackgroundColor(viewConfig.optColor("background_color", "#ffe6e6e6"))
        items.addView(overdrawItem)
    }

    /**
     * Overload for rows that pass a field name and no icon; both wrappers look the text view up by
     * id inside the given parent.
     */
    internal fun setupTextView(
        parentView: View,
        viewId: Int,
        font: Font,
        text: String,
        name: String?
    ): View {
        val textView = parentView.findViewById<TextView>(viewId)

        return setupTextView(textView, font, text, null, name)
    }

    private fun setupTextView(parentView: View,
                              viewId: Int,
                              font: Font,
                              text: String,
                              leftDrawable: Drawable?): View {
        val textView = parentView.findViewById<TextView>(viewId)

        return setupTextView(textView, font, text, leftDrawable, null)
    }

    private fun setupTextView(view: TextView,
                              font: Font,
                              text: String,
                              leftDrawable: Drawable?,
                              name: String?): View {
        // List tags are laid out with the configured list and sublist indents.
        val sequence = Html.fromHtml(text,
                null,
                MenuTagHandler(viewConfig.listIntendation,
                viewConfig.sublistIntendation)) as Spannable
        font.setFont(view)

        var f = font
        // The two names listed get an offset of 26 passed to styleUrls; every other name, and a
        // null name, gets 0.
        val offset = if (name != null &&
                (name == "Also" || name == "Other Indications")) 26 else 0

        // When styleUrls reports that it styled links, a stateful copy of the font replaces the
        // shared one, so the shared Font object is not changed.
        if (Utils.styleUrls(sequence,
                offset,
                viewConfig.fieldLinkFont,
                viewConfig.underlineUrls)) {
            f = Font(font)
            f.forceStateful()
        }
        f.setFont(view)

        view.text = sequence
        if (leftDrawable != null)
            view.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null)
        // Text containing an href gets the link movement method, whose taps arrive in linkClicked;
        // other text, on phones only, becomes clickable and taps go to onClick.
        if (text.contains("href=")) {
            view.movementMethod = movementMethod
        } else {
            if (!Utils.isTablet()) {
                view.setOnClickListener(this)
            }
        }
        return view
    }

    private fun setDividerColor(parentView: View, viewId: Int, fieldId: Int) {
        // On tablets the first field, index 0, has its divider hidden, and R.id.divider is used
        // whatever viewId was passed. Any other index colors the divider named by viewId.
        if (Utils.isTablet() && fieldId == 0) {
            parentView.findViewById<View>(R.id.divider).visibility = GONE
        } else {
            parentView.findViewById<View>(viewId).setBackgroundColor(viewConfig.separatorColor)
        }
    }

    private fun initHolder(view: View, i: Int) {
        setDividerColor(view,
            R.id.divider,
            i)
        holders.add(ViewHolder(view, this, i))
    }

    /**
     * Passing true first makes every container visible, for example after hideInlineAds; passing
     * false, as on scroll, only loads containers that are already visible.
     */
    fun showInlineAds(newAd: Boolean) {
        for (key in mAdContainers.keys) {
            val adContainer = mAdContainers[key]
            if (newAd && adContainer != null) {
                adContainer.visibility = VISIBLE
            }
            if (!canLoadAd(adContainer!!)) {
                continue
            }

            val adParams = JSONObject()
            // Without jump resources no ad parameters exist, so the whole loop stops and the
            // remaining containers stay unloaded until the next call.
            val parameters = controller.jumpResources ?: break
            val tags = parameters.searchJSONObject("meta.ad.tags")
            if (tags != null) {
                adParams["tags"] = tags
            }
            if (TextUtils.isEmpty(key)) {
                adParams["ad_unit_suffix"] = parameters.search("meta.ad.ad_unit_suffix")
            } else {
                adParams["ad_unit_suffix"] = key
            }
            // Giving the container metadata marks it as loaded, so canLoadAd rejects it on later
            // scrolls until hideInlineAds clears it.
            adContainer.metadata = adParams
            adContainer.setPos(301, false)
            controller.logf("loading ad: %s", adParams)
        }
    }

    private fun canLoadAd(adContainer: AdContainer): Boolean {
        // A container qualifies only while visible, not yet given metadata, and with its top or
        // bottom edge inside the viewport with a one pixel margin. With scrollY 100 and height 800
        // the window is 100 to 900; an ad from 500 to 750 loads, while one from 50 to 1000 covers
        // the window with neither edge inside and does not.
        if (adContainer.visibility != VISIBLE) return false
        if (adContainer.metadata != null) return false
        val adTop = getTop(adContainer)
        val adBottom = adTop + adContainer.height
        val screenTop = scrollY
        val screenBottom = screenTop + height
        return screenTop + 1 <= adTop && screenBottom - 1 >= adTop
                || screenTop + 1 <= adBottom && screenBottom - 1 >= adBottom
    }

    /**
     * Adds each parent's top while walking up until this ScrollView, giving the view's offset
     * within the scrolled content. The view must sit inside this view's hierarchy.
     */
    private fun getTop(view: View): Int {
        var top = view.top
        val parent = view.parent as View
        if (parent != this) {
            top += getTop(parent)
        }
        return top
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Every scroll step rechecks the containers, which is how ads further down load as they
        // come into view.
        showInlineAds(false)
    }

    internal fun hideInlineAds() {
        for (key in mAdContainers.keys) {
            // Clearing the metadata lets canLoadAd accept the container again after the next
            // showInlineAds(true).
            mAdContainers[key]!!.metadata = null
            mAdContainers[key]!!.visibility = View.INVISIBLE
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only height changes, as during an expand or collapse, trigger the check; a width change
        // such as a rotation does not.
        if (oldw == w) {
            post {
                if (!Utils.isTablet()) {
                    if (holders.isNotEmpty()) {
                        checkAnimatedItemVisibility()
                    }
                }
            }
        }
    }

    private fun checkAnimatedItemVisibility() {
        if (moved) return
        if (!isEnabled) return
        // The item index comes from the last tapped row and starts at 0, the first holder.
        if (selectedAnimationItemId >= 0) {
            val holder = holders[selectedAnimationItemId]
            val currentScroll = scrollY
            val height = measuredHeight
            val top = holder.view.top
            val itemHeight = holder.view.measuredHeight
            // Returns when the item's bottom is already above the viewport bottom.
            if (currentScroll + height >= top + itemHeight)
                return

            // scroll to item
            scrollTo(0, top + Math.min(height shr 1, itemHeight) - height)
        }
    }

    override fun linkClicked(url: String) {
        val realUrl = tryToSendNotification(url)
        controller.processUrl(Utils.realUrl(realUrl, baseUrl))
    }

    /**
     * Links whose fragment, ignoring its parameters, is "notification" post an app notification
     * built from the fragment's app_message and optional params JSON, and the URL without its
     * fragment is then returned for normal processing. Any other link is returned unchanged.
     */
    private fun tryToSendNotification(uri: String): String {
        val schema = Utils.getFragmentWithoutParams(uri)

        // verify schema
        if ("notification" != schema) return uri

        // get parameters
        val parameters = Utils.decodeParameters(Utils.getFragment(uri))
        val message = parameters["app_message"]
        val noteParams = parameters["params"]

        // send notification
        if (noteParams == null) {
            NotificationCenter.postNotification(message)
        } else {
            NotificationCenter.postNotification(message, JSONObject(noteParams))
        }

        // remove fragment
        val index = uri.indexOf('#')
        return uri.substring(0, index)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Any move during a touch, including a scroll, marks the view as moved.
        if (ev.action == MotionEvent.ACTION_MOVE) {
            moved = true
        }
        return super.dispatchTouchEvent(ev)
    }

    fun saveHistoryState() {
        val state = controller.jumpState
        // Reuses an existing drug_monograph object so other keys in it are kept, then stores the
        // two values that expandedState and scrollState read back through their drug_monograph
        // paths.
        val drug = state.optJSONObject("drug_monograph") ?:
            JSONObject()
        drug["scroll"] = scrollY
        drug["expanded"] = expanded
        state["drug_monograph"] = drug
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The banner is rebuilt on every attach, since detaching destroys it.
        refreshAd()
    }

    override fun setBottomOverdraw(overdraw: Int) {
        this.overdraw = overdraw
        if (overdrawItem != null) {
            overdrawItem!!.setLayoutHeight(overdraw)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // HtmlView descendants are destroyed before the views are dropped; other view groups are
        // walked and emptied first.
        destroyView(adLayout)
        adLayout.removeAllViews()
    }

    private fun destroyView(view: View) {
        if (view is HtmlView) {
            view.destroy()
        } else if (view is ViewGroup) {
            for (child in view.children) {
                destroyView(child)
            }
            view.removeAllViews()
        }
    }

    /**
     * Clears the banner area first, so if there is no ad handler, ad data or ad view the area is
     * left empty instead of showing the previous ad.
     */
    fun refreshAd() {
        adLayout.removeAllViews()
        val manager = controller.manager
        val adHandler = manager.adHandler ?: return
        val adData = adHandler.getAdView(null, null, 0) ?: return
        val adView = adData.adView ?: return
        adLayout.addView(adView)
    }

    override fun onClick(v: View) {
        if (v.tag != null) {
            // A non-null tag must be an Int field index, as set on headings and manufacturer
            // views. Untagged views, such as simple field text, ignore the click. Skipped fields
            // have no holder, so the holder is found by its field.
            selectedAnimationItemId = holders.indexOfFirst { it.field == v.tag }
            val holder = holders[selectedAnimationItemId]
            // The expanded flag covers the whole view, so any tappable row toggles between the
            // collapse and expand animations for the tapped item.
            if (holder.animate && isEnabled) {
                if (expanded) {
                    CollapseAnimation(this, selectedAnimationItemId).start()
                } else {
                    ExpandAnimation(this, selectedAnimationItemId).start()
                }
                expanded = !expanded
                // The ad-load notification goes out half a second after the animation starts, not
                // at the moment of the tap.
                postDelayed({ NotificationCenter.postNotification("google_ads.load") }, 500)
            }
        }
    }

}
