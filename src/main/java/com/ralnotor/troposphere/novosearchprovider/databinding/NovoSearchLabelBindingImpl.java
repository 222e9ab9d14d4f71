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

/**
 * Dirty bits: 0x1 means the text field changed, 0x2 means the controller was replaced, and 0x4
 * means a full rebind. Within one pass, 0x8/0x10 and 0x20/0x40 record the non-empty/empty branch.
 */
public class NovoSearchLabelBindingImpl extends NovoSearchLabelBinding
{
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    private long mDirtyFlags;
    private final LinearLayout mboundView0;
    private final ImageView mboundView1;
    private final TextView mboundView2;
    private final TextView mboundView3;
    private final ImageView mboundView4;
    private final TextView mboundView6;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    public NovoSearchLabelBindingImpl(@Nullable final DataBindingComponent dataBindingComponent, @NonNull final View view) {
        // Seven views are captured, indices 0 to 6. Index 5 is the search TextView.
        this(dataBindingComponent, view, mapBindings(dataBindingComponent, view, 7, NovoSearchLabelBindingImpl.sIncludes, NovoSearchLabelBindingImpl.sViewsWithIds));
    }

    private NovoSearchLabelBindingImpl(@Nullable final DataBindingComponent dataBindingComponent, @NonNull final View view, @NonNull final Object[] array)
    {
        // 1 is the number of observed field slots. Slot 0 is the controller's text.
        super(dataBindingComponent, view, 1, (TextView)array[5]);
        // invalidateAll below overwrites this with 0x4.
        this.mDirtyFlags = -1L;
        (this.mboundView0 = (LinearLayout)array[0]).setTag((Object)null);
        (this.mboundView1 = (ImageView)array[1]).setTag((Object)null);
        (this.mboundView2 = (TextView)array[2]).setTag((Object)null);
        (this.mboundView3 = (TextView)array[3]).setTag((Object)null);
        (this.mboundView4 = (ImageView)array[4]).setTag((Object)null);
        (this.mboundView6 = (TextView)array[6]).setTag((Object)null);
        // The binding tags read by mapBindings are cleared once the views are captured.
        this.search.setTag((Object)null);
        this.setRootTag(view);
        this.invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // 0x4 alone passes every mask in executeBindings (0x7, 0x6 and 0x4), so the next pass
            // rebinds everything.
            this.mDirtyFlags = 4L;
        }
        this.requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0L;
        }
    }

    /**
     * Returns false for any id other than BR.controller, telling the caller this layout has no
     * such variable.
     */
    public boolean setVariable(final int n, @Nullable final Object o) {
        boolean b = true;
        if (BR.controller == n) {
            this.setController(( NovoSearchProviderController) o);
        }
        else {
            b = false;
        }
        return b;
    }

    @Override
    public void setController(@Nullable final NovoSearchProviderController mController) {
        this.mController = mController;
        synchronized (this) {
            // 0x2 makes the next pass reread the listener, paddings and text from the new
            // controller.
            this.mDirtyFlags |= 0x2L;
        }
        this.notifyPropertyChanged(BR.controller);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(final int n, @Nullable final Object o, final int n2) {
        switch (n) {
            default: {
                return false;
            }
            case 0: {
                return this.onChangeControllerText((ObservableField)o, n2);
            }
        }
    }

    private boolean onChangeControllerText(final ObservableField<String> observableField, final int n) {
        // ObservableField reports its changes with id 0 (_all). Only those changes mark the text
        // dirty.
        if (n == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 0x1L;
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long mDirtyFlags;
        // The flags are read and cleared under the lock, so a change arriving during the pass sets
        // fresh bits and schedules another rebind instead of being lost.
        synchronized (this) {
            mDirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        final NovoSearchProviderController mController = this.mController;
        View.OnClickListener onClickListener = null;
        String s = null;
        boolean empty = false;
        int colorFromResource = 0;
        int horizontalPadding = 0;
        int verticalPadding = 0;
        if ((mDirtyFlags & 0x7L) != 0x0L) {
            // The listener and paddings depend only on the controller. A text-only change (0x1)
            // leaves them as they are.
            if ((mDirtyFlags & 0x6L) != 0x0L && mController != null) {
                onClickListener = mController.getListener();
                horizontalPadding = mController.getHorizontalPadding();
                verticalPadding = mController.getVerticalPadding();
            }
            ObservableField<String> observableField;
            if (mController != null) {
                observableField = mController.getText();
            }
            else {
                observableField = null;
            }
            // Re-registering every pass moves slot 0 to the new controller's field. Passing null
            // stops observing.
            this.updateRegistration(0, observableField);
            if (observableField != null) {
                s = observableField.get();
            }
            // Both null and "" count as empty.
            empty = TextUtils.isEmpty(s);
            if (empty) {
                mDirtyFlags |= 0x10L;
                mDirtyFlags |= 0x40L;
            }
            else {
                mDirtyFlags |= 0x8L;
                mDirtyFlags |= 0x20L;
            }
            // Empty text shows the hint in the tint colour. Otherwise the text is shown in the
            // text colour.
            int n;
            if (empty) {
                n = R.color.novo_search_box_tint;
            }
            else {
                n = R.color.novo_searchbox_text_color;
            }
            colorFromResource = this.getColorFromResource(this.search, n);
        }
        // The hint is only needed when the text is empty (flag 0x40)
        String searchHint = null;
        if ((mDirtyFlags & 0x40L) != 0x0L && mController != null) {
            searchHint = mController.getSearchHint();
        }
        // Example: with text "", the controller's hint is shown; with text "abc", abc is shown.
        if ((mDirtyFlags & 0x7L) != 0x0L) {
            if (empty) {
                s = searchHint;
            }
        }
        else {
            // Nothing here is applied unless 0x7 is set, so this null is never shown.
            s = null;
        }
        // If the controller is null, this removes the click listener and sets all paddings to 0.
        if ((mDirtyFlags & 0x6L) != 0x0L) {
            this.mboundView0.setOnClickListener(onClickListener);
            BindingAdapters.dynamicPadding(this.mboundView0, horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            BindingAdapters.dynamicPadding(this.mboundView3, 0, verticalPadding, 0, verticalPadding);
            BindingAdapters.dynamicPadding(this.mboundView6, horizontalPadding, 0, 0, 0);
        }
        // The icons, header texts and fonts come from config keys and depend on no variable, so
        // they are set only on a full rebind.
        if ((mDirtyFlags & 0x4L) != 0x0L) {
            BindingAdapters.setBackgroundFromFriendlyName(this.mboundView1, "header_icon", true);
            BindingAdapters.setConfigText(this.mboundView2, "lang.search_header", true, true, (String) null);
            BindingAdapters.setConfigFont(this.mboundView2, "search_bar_subview.header_font", true);
            BindingAdapters.setConfigText(this.mboundView3, "lang.search_subheader", true, true, (String) null);
            BindingAdapters.setConfigFont(this.mboundView3, "search_bar_subview.subheader_font", true);
            BindingAdapters.setBackgroundFromFriendlyName(this.mboundView4, "search_icon", false);
        }
        if ((mDirtyFlags & 0x7L) != 0x0L) {
            TextViewBindingAdapter.setText(this.search, s);
            this.search.setTextColor(colorFromResource);
        }
    }
}
