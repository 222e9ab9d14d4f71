/*
 * Binds a NovoSearchProviderController to the novo_search_label views: a click listener and
 * paddings on the row, header texts, fonts and icons from config keys, and the search TextView.
 * That view shows the controller's text or, if the text is empty, its hint in a tint colour.
 * Changes are tracked in the mDirtyFlags bitmask: 0x1 when the controller's text field changes,
 * 0x2 when setController runs, and 0x4 from invalidateAll. executeBindings takes and clears the
 * mask under the lock and refreshes only the groups of views whose bits are set. The text
 * ObservableField is registered as local field 0, so its changes come back through onFieldChange.
 */
package com.ralnotor.troposphere.novosearchprovider.databinding;

import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.ralnotor.troposphere.novosearchprovider.BR;
import com.ralnotor.troposphere.novosearchprovider.NovoSearchProviderController;
import com.ralnotor.troposphere.novosearchprovider.R;
import com.ralnotor.troposphere.utils.BindingAdapters;

public class NovoSearchLabelBindingImpl extends NovoSearchLabelBinding
{
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    /**
     * Guarded by synchronized(this). It is written by the setter and the field callback and
     * cleared by executeBindings.
     */
    private long mDirtyFlags;
    /**
     * Views from the bindings array at indexes 0 to 4 and 6; index 5 is the search field held by
     * the superclass.
     */
    private final LinearLayout mboundView0;
    private final ImageView mboundView1;
    private final TextView mboundView2;
    private final TextView mboundView3;
    private final ImageView mboundView4;
    private final TextView mboundView6;

    static {
        // No included layouts and no id table, so mapBindings finds every view of this layout
        // through its tag.
        sIncludes = null;
        sViewsWithIds = null;
    }

    public NovoSearchLabelBindingImpl(@Nullable final DataBindingComponent bindingComponent, @NonNull final View root) {
        // 7 is the size of the bindings array, covering indexes 0 to 6.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, NovoSearchLabelBindingImpl.sIncludes, NovoSearchLabelBindingImpl.sViewsWithIds));
    }

    private NovoSearchLabelBindingImpl(@Nullable final DataBindingComponent bindingComponent, @NonNull final View root, @NonNull final Object[] bindings)
    {
        // The 1 tells the base class there is one observable field slot, used for the controller's
        // text.
        super(bindingComponent, root, 1, (TextView)bindings[5]);
        // invalidateAll below overwrites this with 4, so the first pass does a full refresh.
        this.mDirtyFlags = -1L;
        (this.mboundView0 = (LinearLayout)bindings[0]).setTag(null);
        (this.mboundView1 = (ImageView)bindings[1]).setTag(null);
        (this.mboundView2 = (TextView)bindings[2]).setTag(null);
        (this.mboundView3 = (TextView)bindings[3]).setTag(null);
        (this.mboundView4 = (ImageView)bindings[4]).setTag(null);
        (this.mboundView6 = (TextView)bindings[6]).setTag(null);
        this.search.setTag(null);
        this.setRootTag(root);
        this.invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs. The value 4 alone already passes the 0x6 and 0x7 masks in
            // executeBindings, so every group of views is refreshed and bits 0x1 and 0x2 would add
            // nothing.
            this.mDirtyFlags = 4L;
        }
        this.requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any bit still set means executeBindings has not yet consumed a change.
            return this.mDirtyFlags != 0L;
        }
    }

    /**
     * Accepts only BR.controller. Any other id, for example BR.data, leaves the binding untouched
     * and returns false.
     */
    public boolean setVariable(final int variableId, @Nullable final Object variable) {
        boolean variableSet = true;
        if (BR.controller == variableId) {
            this.setController(( NovoSearchProviderController) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setController(@Nullable final NovoSearchProviderController mController) {
        // The field is stored before the flag is set, so the rebind it requests reads the new
        // controller.
        this.mController = mController;
        synchronized (this) {
            // Bit 0x2 passes both the 0x6 mask (listener and paddings) and the 0x7 mask (text and
            // colour), but not the config group, which needs 0x4.
            this.mDirtyFlags |= 0x2L;
        }
        this.notifyPropertyChanged(BR.controller);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, @Nullable final Object object, final int fieldId) {
        // Only slot 0 exists, registered in executeBindings for the controller's text field; any
        // other slot reports no change.
        switch (localFieldId) {
            default: {
                return false;
            }
            case 0: {
                return this.onChangeControllerText((ObservableField)object, fieldId);
            }
        }
    }

    private boolean onChangeControllerText(final ObservableField<String> observableField, final int fieldId) {
        // Only whole-field notifications, which carry BR._all (0), mark the text dirty. Returning
        // true makes the base class schedule a rebind.
        if (fieldId == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 0x1L;
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        final NovoSearchProviderController controller = this.mController;
        View.OnClickListener onClickListener = null;
        String text = null;
        boolean empty = false;
        int colorFromResource = 0;
        int horizontalPadding = 0;
        int verticalPadding = 0;
        // Runs for a text change, a new controller or a full refresh.
        if ((dirtyFlags & 0x7L) != 0x0L) {
            // Listener and paddings are read only when the controller changed or everything is
            // invalid. With a null controller they stay null and 0 and are applied as such.
            if ((dirtyFlags & 0x6L) != 0x0L && controller != null) {
                onClickListener = controller.getListener();
                horizontalPadding = controller.getHorizontalPadding();
                verticalPadding = controller.getVerticalPadding();
            }
            ObservableField<String> observableField;
            if (controller != null) {
                observableField = controller.getText();
            }
            else {
                observableField = null;
            }
            // Re-registering slot 0 on each pass moves the change listener from an old
            // controller's text field to the new one; a null field leaves the slot without a
            // listener.
            this.updateRegistration(0, observableField);
            if (observableField != null) {
                text = observableField.get();
            }
            // TextUtils.isEmpty is true for both null and "", so a missing controller counts as
            // empty.
            empty = TextUtils.isEmpty(text);
            // These bits exist only in this local copy, and 0x40 gates the hint lookup below.
            if (empty) {
                dirtyFlags |= 0x10L;
                dirtyFlags |= 0x40L;
            }
            else {
                dirtyFlags |= 0x8L;
                dirtyFlags |= 0x20L;
            }
            int colorResId;
            if (empty) {
                colorResId = R.color.novo_search_box_tint;
            }
            else {
                colorResId = R.color.novo_searchbox_text_color;
            }
            // The colour is resolved through the search view's context; empty text gets the tint
            // colour that the hint is shown in.
            colorFromResource = this.getColorFromResource(this.search, colorResId);
        }
        // The hint is only needed when the text is empty (flag 0x40)
        String searchHint = null;
        if ((dirtyFlags & 0x40L) != 0x0L && controller != null) {
            searchHint = controller.getSearchHint();
        }
        // Worked case: text "" with hint "Search" gives empty true, so the field shows "Search" in
        // novo_search_box_tint. Text "ab" shows "ab" in novo_searchbox_text_color. A null
        // controller leaves both text and hint null, so the field is cleared.
        if ((dirtyFlags & 0x7L) != 0x0L) {
            if (empty) {
                text = searchHint;
            }
        }
        else {
            text = null;
        }
        // A text-only change (0x1) skips this group, so the listener and paddings keep their last
        // values.
        if ((dirtyFlags & 0x6L) != 0x0L) {
            this.mboundView0.setOnClickListener(onClickListener);
            BindingAdapters.dynamicPadding(this.mboundView0, horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            // The row gets both paddings on all four arguments, mboundView3 only the vertical one,
            // and mboundView6 only the horizontal one in its first argument.
            BindingAdapters.dynamicPadding(this.mboundView3, 0, verticalPadding, 0, verticalPadding);
            BindingAdapters.dynamicPadding(this.mboundView6, horizontalPadding, 0, 0, 0);
        }
        // These config-driven texts, fonts and icons depend on no variable, so they are set only
        // on a full refresh (0x4), not when the controller changes.
        if ((dirtyFlags & 0x4L) != 0x0L) {
            BindingAdapters.setBackgroundFromFriendlyName(this.mboundView1, "header_icon", true);
            BindingAdapters.setConfigText(this.mboundView2, "lang.search_header", true, true, (String) null);
            BindingAdapters.setConfigFont(this.mboundView2, "search_bar_subview.header_font", true);
            BindingAdapters.setConfigText(this.mboundView3, "lang.search_subheader", true, true, (String) null);
            BindingAdapters.setConfigFont(this.mboundView3, "search_bar_subview.subheader_font", true);
            BindingAdapters.setBackgroundFromFriendlyName(this.mboundView4, "search_icon", false);
        }
        // Text and colour are applied together, so the hint always appears in the tint colour and
        // real text in the text colour.
        if ((dirtyFlags & 0x7L) != 0x0L) {
            TextViewBindingAdapter.setText(this.search, text);
            this.search.setTextColor(colorFromResource);
        }
    }
}
