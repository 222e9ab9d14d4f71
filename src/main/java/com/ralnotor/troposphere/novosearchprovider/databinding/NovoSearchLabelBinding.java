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

/**
 * Binding for novo_search_label. It exposes the search TextView and the controller variable. The
 * Impl subclass does the binding work.
 */
public abstract class NovoSearchLabelBinding extends ViewDataBinding
{
    @NonNull
    public final TextView search;
    @Bindable
    protected NovoSearchProviderController mController;

    /**
     * n is the number of observable fields the binding tracks. The Impl passes 1, for the
     * controller's text field.
     */
    protected NovoSearchLabelBinding(final Object o, final View view, final int n, final TextView search) {
        super(o, view, n);
        this.search = search;
    }

    @Nullable
    public NovoSearchProviderController getController() {
        return this.mController;
    }

    public abstract void setController(@Nullable final NovoSearchProviderController p0);

    /**
     * Uses the default DataBindingComponent. b is attachToParent, as in LayoutInflater.inflate.
     */
    @NonNull
    public static NovoSearchLabelBinding inflate(@NonNull final LayoutInflater layoutInflater, @Nullable final ViewGroup viewGroup, final boolean b) {
        return inflate(layoutInflater, viewGroup, b, DataBindingUtil.getDefaultComponent());
    }

    /**
     * o is passed through as the DataBindingComponent. Prefer the overloads without it.
     */
    @Deprecated
    @NonNull
    public static NovoSearchLabelBinding inflate(@NonNull final LayoutInflater layoutInflater, @Nullable final ViewGroup viewGroup, final boolean b, @Nullable final Object o) {
        return ViewDataBinding.<NovoSearchLabelBinding>inflateInternal(layoutInflater, R.layout.novo_search_label, viewGroup, b, o);
    }

    @NonNull
    public static NovoSearchLabelBinding inflate(@NonNull final LayoutInflater layoutInflater) {
        return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflates without a parent and without attaching. o is the DataBindingComponent.
     */
    @Deprecated
    @NonNull
    public static NovoSearchLabelBinding inflate(@NonNull final LayoutInflater layoutInflater, @Nullable final Object o) {
        return ViewDataBinding.<NovoSearchLabelBinding>inflateInternal(layoutInflater, R.layout.novo_search_label, null, false, o);
    }

    /**
     * view must be the root of novo_search_label and still carry its layout tag, or binding fails.
     */
    @NonNull
    public static NovoSearchLabelBinding bind(@NonNull final View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static NovoSearchLabelBinding bind(@NonNull final View view, @Nullable final Object o) {
        return (NovoSearchLabelBinding) ViewDataBinding.bind(o, view, R.layout.novo_search_label);
    }
}
