/*
 * Declares the binding for the novo_search_view layout: it exposes the background, clear button,
 * results container, search EditText and the two search frames, and holds the bound controller.
 * The inflate overloads create the layout through ViewDataBinding.inflateInternal. The bind
 * overloads wrap an already inflated root through ViewDataBinding.bind. The forms that take no
 * component use DataBindingUtil's default one. NovoSearchViewBindingImpl supplies the views from
 * its bindings array and implements setController.
 */
package com.ralnotor.troposphere.novosearchprovider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.novosearchprovider.NovoSearchProviderController;
import com.ralnotor.troposphere.novosearchprovider.R;

public abstract class NovoSearchViewBinding extends ViewDataBinding
{
    /**
     * Located by view id rather than by tag; in NovoSearchViewBindingImpl it is binding index 9.
     */
    @NonNull
    public final View background;
    /**
     * Clear button. NovoSearchViewBindingImpl gives it the SearchLayout clear handler and hides it
     * while the controller's text is empty.
     */
    @NonNull
    public final ImageView clear;
    /**
     * Found by id at binding index 11; NovoSearchViewBindingImpl sets nothing on it.
     */
    @NonNull
    public final FrameLayout results;
    /**
     * Receives the controller's search hint each time the controller changes.
     */
    @NonNull
    public final EditText search;
    /**
     * Found by id at binding index 10.
     */
    @NonNull
    public final LinearLayout searchFrame;
    /**
     * Padded on all sides from the controller's horizontal and vertical padding.
     */
    @NonNull
    public final LinearLayout searchParent;
    /**
     * Written only by setController implementations and read during binding execution; it is null
     * until a controller is set.
     */
    @Bindable
    protected NovoSearchProviderController mController;

    /**
     * Receives the six views already cast by the subclass from its bindings array;
     * _localFieldCount is the number of observable field slots.
     */
    protected NovoSearchViewBinding(final Object _bindingComponent, final View _root, final int _localFieldCount, final View background, final ImageView clear, final FrameLayout results, final EditText search, final LinearLayout searchFrame, final LinearLayout searchParent) {
        super(_bindingComponent, _root, _localFieldCount);
        this.background = background;
        this.clear = clear;
        this.results = results;
        this.search = search;
        this.searchFrame = searchFrame;
        this.searchParent = searchParent;
    }

    @Nullable
    public NovoSearchProviderController getController() {
        return this.mController;
    }

    /**
     * Implementations must set the dirty bit and request a rebind so the views pick up the new
     * controller.
     */
    public abstract void setController(@Nullable final NovoSearchProviderController controller);

    /**
     * Uses the default DataBindingComponent. attachToRoot works as in LayoutInflater.inflate.
     */
    @NonNull
    public static NovoSearchViewBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup root, final boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * component is passed through as the DataBindingComponent. Prefer the overloads without it.
     */
    @Deprecated
    @NonNull
    public static NovoSearchViewBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup root, final boolean attachToRoot, @Nullable final Object component) {
        return ViewDataBinding.<NovoSearchViewBinding>inflateInternal(inflater, R.layout.novo_search_view, root, attachToRoot, component);
    }

    /**
     * No parent, not attached, default component.
     */
    @NonNull
    public static NovoSearchViewBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflates without a parent and without attaching. component is the DataBindingComponent.
     */
    @Deprecated
    @NonNull
    public static NovoSearchViewBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final Object component) {
        return ViewDataBinding.<NovoSearchViewBinding>inflateInternal(inflater, R.layout.novo_search_view, null, false, component);
    }

    /**
     * The view must be the root of novo_search_view carrying its layout tag, or this package's
     * mapper throws.
     */
    @NonNull
    public static NovoSearchViewBinding bind(@NonNull final View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The cast relies on the mapper returning a NovoSearchViewBinding for this layout id.
     */
    @Deprecated
    @NonNull
    public static NovoSearchViewBinding bind(@NonNull final View view, @Nullable final Object component) {
        return (NovoSearchViewBinding) ViewDataBinding.bind(component, view, R.layout.novo_search_view);
    }
}
