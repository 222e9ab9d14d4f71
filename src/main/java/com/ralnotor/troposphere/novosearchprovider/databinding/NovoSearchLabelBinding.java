/*
 * Declares the binding for the novo_search_label layout: it exposes the search TextView and holds
 * the bound controller, while the concrete subclass decides how the controller reaches the views.
 * The inflate overloads create novo_search_label through ViewDataBinding.inflateInternal. The bind
 * overloads wrap an already inflated view through ViewDataBinding.bind. The forms without a
 * component argument supply DataBindingUtil's default component.
 */
package com.ralnotor.troposphere.novosearchprovider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.novosearchprovider.NovoSearchProviderController;
import com.ralnotor.troposphere.novosearchprovider.R;

public abstract class NovoSearchLabelBinding extends ViewDataBinding
{
    /**
     * Set once from the constructor. In NovoSearchLabelBindingImpl this is the view at binding
     * index 5, which shows the controller's text or, when that is empty, its hint.
     */
    @NonNull
    public final TextView search;
    /**
     * Written only by setController implementations and read when bindings execute; it is null
     * until a controller is set.
     */
    @Bindable
    protected NovoSearchProviderController mController;

    /**
     * _localFieldCount is the number of observable fields the binding tracks. The Impl passes 1, for the
     * controller's text field.
     */
    protected NovoSearchLabelBinding(final Object _bindingComponent, final View _root, final int _localFieldCount, final TextView search) {
        super(_bindingComponent, _root, _localFieldCount);
        this.search = search;
    }

    /**
     * Returns whatever setController last stored, possibly null.
     */
    @Nullable
    public NovoSearchProviderController getController() {
        return this.mController;
    }

    /**
     * Implementations must also mark the binding dirty and request a rebind; assigning mController
     * alone leaves the views unchanged.
     */
    public abstract void setController(@Nullable final NovoSearchProviderController controller);

    /**
     * Uses the default DataBindingComponent. attachToRoot works as in LayoutInflater.inflate.
     */
    @NonNull
    public static NovoSearchLabelBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup root, final boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * component is passed through as the DataBindingComponent. Prefer the overloads without it.
     */
    @Deprecated
    @NonNull
    public static NovoSearchLabelBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup root, final boolean attachToRoot, @Nullable final Object component) {
        return ViewDataBinding.<NovoSearchLabelBinding>inflateInternal(inflater, R.layout.novo_search_label, root, attachToRoot, component);
    }

    /**
     * Inflates with no parent and without attaching, using the default component.
     */
    @NonNull
    public static NovoSearchLabelBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflates without a parent and without attaching. component is the DataBindingComponent.
     */
    @Deprecated
    @NonNull
    public static NovoSearchLabelBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final Object component) {
        return ViewDataBinding.<NovoSearchLabelBinding>inflateInternal(inflater, R.layout.novo_search_label, null, false, component);
    }

    /**
     * The view must be the root of an inflated novo_search_label that carries its layout tag, or
     * this package's mapper throws.
     */
    @NonNull
    public static NovoSearchLabelBinding bind(@NonNull final View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The cast relies on the mapper returning a NovoSearchLabelBinding for this layout id.
     */
    @Deprecated
    @NonNull
    public static NovoSearchLabelBinding bind(@NonNull final View view, @Nullable final Object component) {
        return (NovoSearchLabelBinding) ViewDataBinding.bind(component, view, R.layout.novo_search_label);
    }
}
