package com.ralnotor.troposphere.haymarketheaderview.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.core.controllers.HaymarketHeaderViewController;
import com.ralnotor.troposphere.haymarketheaderview.R;
import com.ralnotor.troposphere.utils.Environment;

/**
 * Binding for haymarket_basement_menu_header_view: the drawer header with the logo, the login
 * state and the login and e-mail links. The Impl subclass does the binding work.
 */
public abstract class HaymarketBasementMenuHeaderViewBinding extends ViewDataBinding
{
    @NonNull
    public final ImageView logo;
    @Bindable
    protected HaymarketHeaderViewController mController;
    @Bindable
    protected Environment mEnv;

    protected HaymarketBasementMenuHeaderViewBinding(final Object _bindingComponent, final View _root, final int _localFieldCount, final ImageView logo) {
        super(_bindingComponent, _root, _localFieldCount);
        this.logo = logo;
    }

    public abstract void setController(@Nullable final HaymarketHeaderViewController controller);

    public abstract void setEnv(@Nullable final Environment env);

    /**
     * Inflates without a parent and without attaching, with the default DataBindingComponent.
     */
    @NonNull
    public static HaymarketBasementMenuHeaderViewBinding inflate(@NonNull final LayoutInflater inflater) {
        return ViewDataBinding.<HaymarketBasementMenuHeaderViewBinding>inflateInternal(inflater, R.layout.haymarket_basement_menu_header_view, null, false, DataBindingUtil.getDefaultComponent());
    }
}
