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

    protected HaymarketBasementMenuHeaderViewBinding(final Object o, final View view, final int n, final ImageView logo) {
        super(o, view, n);
        this.logo = logo;
    }

    public abstract void setController(@Nullable final HaymarketHeaderViewController p0);

    public abstract void setEnv(@Nullable final Environment p0);

    /**
     * Inflates without a parent and without attaching, with the default DataBindingComponent.
     */
    @NonNull
    public static HaymarketBasementMenuHeaderViewBinding inflate(@NonNull final LayoutInflater layoutInflater) {
        return ViewDataBinding.<HaymarketBasementMenuHeaderViewBinding>inflateInternal(layoutInflater, R.layout.haymarket_basement_menu_header_view, null, false, DataBindingUtil.getDefaultComponent());
    }
}
