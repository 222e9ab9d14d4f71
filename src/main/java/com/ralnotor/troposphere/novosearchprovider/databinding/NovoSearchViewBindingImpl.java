/*
 * Binds a NovoSearchProviderController to the novo_search_view views: click listeners for
 * searching and clearing, paddings, the EditText hint, the clear button's visibility, and
 * config-driven header texts, fonts and icons. mDirtyFlags uses the same bits as the label
 * binding: 0x1 for the controller's text field, 0x2 for setController and 0x4 for invalidateAll.
 * executeBindings consumes these bits under the lock and refreshes only the matching groups.
 * Clicks go through two cached listener objects, which forward each click to the controller or to
 * its SearchLayout.
 */
package com.ralnotor.troposphere.novosearchprovider.databinding;

import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.novosearchprovider.BR;
import com.ralnotor.troposphere.novosearchprovider.NovoSearchProviderController;
import com.ralnotor.troposphere.novosearchprovider.R;
import com.ralnotor.troposphere.novosearchprovider.views.SearchLayout;
import com.ralnotor.troposphere.utils.BindingAdapters;

public class NovoSearchViewBindingImpl extends NovoSearchViewBinding
{
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    /**
     * Cached across rebinds. Each pass only retargets it through setValue, so no new listener is
     * allocated when the controller changes.
     */
    private OnClickListenerImpl mControllerSearchAndroidViewViewOnClickListener;
    private OnClickListenerImpl1 mControllerSearchLayoutClearTextAndroidViewViewOnClickListener;
    /**
     * Guarded by synchronized(this) and cleared by executeBindings.
     */
    private long mDirtyFlags;
    /**
     * Views taken by index from bindings; indexes 0, 2 to 5 and 8 have no public field in the
     * superclass.
     */
    private final FrameLayout mboundView0;
    private final ImageView mboundView2;
    private final TextView mboundView3;
    private final TextView mboundView4;
    private final ImageView mboundView5;
    private final TextView mboundView8;

    static {
        sIncludes = null;
        // Three views are looked up by id instead of tag and stored at the bindings indexes given
        // here, 9 to 11.
        sViewsWithIds = new SparseIntArray();
        NovoSearchViewBindingImpl.sViewsWithIds.put(R.id.background, 9);
        NovoSearchViewBindingImpl.sViewsWithIds.put(R.id.search_frame, 10);
        NovoSearchViewBindingImpl.sViewsWithIds.put(R.id.results, 11);
    }

    public NovoSearchViewBindingImpl(@Nullable final DataBindingComponent bindingComponent, @NonNull final View root) {
        // 12 slots: indexes 0 to 8 are found by tag and 9 to 11 by id.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, NovoSearchViewBindingImpl.sIncludes, NovoSearchViewBindingImpl.sViewsWithIds));
    }

    private NovoSearchViewBindingImpl(@Nullable final DataBindingComponent bindingComponent, @NonNull final View root, @NonNull final Object[] bindings) {
        // Index order for the superclass: 9 background, 7 clear, 11 results, 6 search, 10
        // searchFrame, 1 searchParent.
        super(bindingComponent, root, 1, (View)bindings[9], (ImageView)bindings[7], (FrameLayout)bindings[11], (EditText)bindings[6], (LinearLayout)bindings[10], (LinearLayout)bindings[1]);
        // invalidateAll below replaces this with 4.
        this.mDirtyFlags = -1L;
        this.clear.setTag(null);
        (this.mboundView0 = (FrameLayout)bindings[0]).setTag(null);
        (this.mboundView2 = (ImageView)bindings[2]).setTag(null);
        (this.mboundView3 = (TextView)bindings[3]).setTag(null);
        (this.mboundView4 = (TextView)bindings[4]).setTag(null);
        (this.mboundView5 = (ImageView)bindings[5]).setTag(null);
        (this.mboundView8 = (TextView)bindings[8]).setTag(null);
        this.search.setTag(null);
        this.searchParent.setTag(null);
        this.setRootTag(root);
        this.invalidateAll();
    }

    /**
     * Assigning 4 is enough, since 4 passes both the 0x6 and 0x7 masks and so refreshes every
     * group.
     */
    public void invalidateAll() {
        synchronized (this) {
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
     * Only BR.controller is accepted; other ids return false and change nothing.
     */
    public boolean setVariable(final int variableId, @Nullable final Object variable) {
        boolean variableSet = true;
        if (BR.controller == variableId) {
            this.setController((NovoSearchProviderController)variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Bit 0x2 refreshes listeners, paddings, hint and clear visibility, but not the config group.
     */
    public void setController(@Nullable final NovoSearchProviderController mController) {
        this.mController = mController;
        synchronized (this) {
            this.mDirtyFlags |= 0x2L;
        }
        this.notifyPropertyChanged(BR.controller);
        super.requestRebind();
    }

    /**
     * Slot 0, the controller's text field, is the only registered field.
     */
    protected boolean onFieldChange(final int localFieldId, @Nullable final Object object, final int fieldId) {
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
        // Only whole-field notifications carrying BR._all set bit 0x1; returning true has the base
        // class schedule a rebind.
        if (fieldId == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 0x1L;
                return true;
            }
        }
        return false;
    }

    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        final NovoSearchProviderController controller = this.mController;
        OnClickListenerImpl searchListener = null;
        OnClickListenerImpl1 clearTextListener = null;
        int horizontalPadding = 0;
        int verticalPadding = 0;
        int visibility = 0;
        String searchHint = null;
        // Runs for a text change, a new controller or a full refresh. The inner 0x6 block covers
        // everything that does not depend on the text.
        if ((dirtyFlags & 0x7L) != 0x0L) {
            if ((dirtyFlags & 0x6L) != 0x0L) {
                SearchLayout searchLayout = null;
                // With a null controller, the listeners, paddings and hint keep their defaults of
                // null or 0. Applying them below then removes the click handlers and clears the
                // hint.
                if (controller != null) {
                    OnClickListenerImpl mControllerSearchAndroidViewViewOnClickListener;
                    if ((mControllerSearchAndroidViewViewOnClickListener = this.mControllerSearchAndroidViewViewOnClickListener) == null) {
                        mControllerSearchAndroidViewViewOnClickListener = new OnClickListenerImpl();
                        this.mControllerSearchAndroidViewViewOnClickListener = mControllerSearchAndroidViewViewOnClickListener;
                    }
                    // setValue returns the listener itself here because controller is non-null.
                    searchListener = mControllerSearchAndroidViewViewOnClickListener.setValue(controller);
                    searchLayout = controller.getSearchLayout();
                    horizontalPadding = controller.getHorizontalPadding();
                    verticalPadding = controller.getVerticalPadding();
                    searchHint = controller.getSearchHint();
                }
                // With no search layout, clearTextListener stays null and the clear button gets no
                // click handler.
                if (searchLayout != null) {
                    OnClickListenerImpl1 mControllerSearchLayoutClearTextAndroidViewViewOnClickListener;
                    if ((mControllerSearchLayoutClearTextAndroidViewViewOnClickListener = this.mControllerSearchLayoutClearTextAndroidViewViewOnClickListener) == null) {
                        mControllerSearchLayoutClearTextAndroidViewViewOnClickListener = new OnClickListenerImpl1();
                        this.mControllerSearchLayoutClearTextAndroidViewViewOnClickListener = mControllerSearchLayoutClearTextAndroidViewViewOnClickListener;
                    }
                    clearTextListener = mControllerSearchLayoutClearTextAndroidViewViewOnClickListener.setValue(searchLayout);
                }
            }
            ObservableField<String> observableField;
            if (controller != null) {
                observableField = controller.getText();
            }
            else {
                observableField = null;
            }
            // Moves the change listener to the current controller's text field on each pass, so
            // only that field's changes reach onFieldChange.
            this.updateRegistration(0, observableField);
            String text;
            if (observableField != null) {
                text = observableField.get();
            }
            else {
                text = null;
            }
            // Null and "" both count as empty; with no controller, for example, the clear button
            // is hidden.
            final boolean empty = TextUtils.isEmpty(text);
            if (empty) {
                dirtyFlags |= 0x10L;
            }
            else {
                dirtyFlags |= 0x8L;
            }
            // Hide the clear button while there is no text
            if (empty) {
                visibility = View.GONE;
            }
            else {
                visibility = View.VISIBLE;
            }
        }
        // A text-only change (0x1) skips this block, so listeners, paddings and hint stay as last
        // set.
        if ((dirtyFlags & 0x6L) != 0x0L) {
            this.clear.setOnClickListener(clearTextListener);
            BindingAdapters.dynamicPadding(this.mboundView4, 0, verticalPadding, 0, verticalPadding);
            this.mboundView8.setOnClickListener(searchListener);
            BindingAdapters.dynamicPadding(this.mboundView8, horizontalPadding, 0, 0, 0);
            // Set regardless of the text; the EditText itself shows the hint only while it is
            // empty.
            this.search.setHint(searchHint);
            BindingAdapters.dynamicPadding(this.searchParent, horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        }
        // Applied on every 0x7 pass. For example, text going from "" to "a" sets only bit 0x1 and
        // switches the clear button from GONE to VISIBLE.
        if ((dirtyFlags & 0x7L) != 0x0L) {
            this.clear.setVisibility(visibility);
        }
        // Depends on no variable, so only a full refresh (0x4) sets these.
        if ((dirtyFlags & 0x4L) != 0x0L) {
            BindingAdapters.setBackgroundFromFriendlyName(this.mboundView2, "header_icon", true);
            BindingAdapters.setConfigText(this.mboundView3, "lang.search_header", true, true, (String) null);
            BindingAdapters.setConfigFont(this.mboundView3, "search_bar_subview.header_font", true);
            BindingAdapters.setConfigText(this.mboundView4, "lang.search_subheader", true, true, (String) null);
            BindingAdapters.setConfigFont(this.mboundView4, "search_bar_subview.subheader_font", true);
            BindingAdapters.setBackgroundFromFriendlyName(this.mboundView5, "search_icon", false);
        }
    }

    /**
     * Forwards a clear-button click, with the clicked view, to SearchLayout.clearText.
     */
    public static class OnClickListenerImpl1 implements View.OnClickListener {
        private SearchLayout value;

        /**
         * Returns null for a null value, so a listener handed out by setValue always has a target
         * when clicked.
         */
        public OnClickListenerImpl1 setValue(final SearchLayout value) {
            this.value = value;
            OnClickListenerImpl1 onClickListenerImpl1 = this;
            if (value == null) {
                onClickListenerImpl1 = null;
            }
            return onClickListenerImpl1;
        }

        public void onClick(final View view) {
            this.value.clearText(view);
        }
    }

    /**
     * Forwards a click on mboundView8, with the clicked view, to the controller's search method.
     */
    public static class OnClickListenerImpl implements View.OnClickListener {
        private NovoSearchProviderController value;

        /**
         * Same null rule as OnClickListenerImpl1.setValue: a null controller yields no listener.
         */
        public OnClickListenerImpl setValue(final NovoSearchProviderController value) {
            this.value = value;
            OnClickListenerImpl onClickListenerImpl = this;
            if (value == null) {
                onClickListenerImpl = null;
            }
            return onClickListenerImpl;
        }

        public void onClick(final View view) {
            this.value.search(view);
        }
    }
}
