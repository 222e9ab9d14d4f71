/*
 * Binds the basement menu header's three text views to a controller's observable login state and
 * e-mail and to an environment. The setters and changes of the observed fields OR bits into
 * mDirtyFlags under the object's lock and ask for a rebind. executeBindings then takes and clears
 * those bits, re-registers the current controller's two observables, and sets texts, visibilities
 * and, when needed, the click listeners. The constructor ends with invalidateAll, so the first
 * pass is a full one.
 */
package com.ralnotor.troposphere.haymarketheaderview.databinding;

import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.ralnotor.troposphere.core.controllers.HaymarketHeaderViewController;
import com.ralnotor.troposphere.haymarketheaderview.BR;
import com.ralnotor.troposphere.haymarketheaderview.R;
import com.ralnotor.troposphere.utils.Environment;

/**
 * Dirty bits: 0x1 the login state changed, 0x2 the e-mail changed, 0x4 the controller was
 * replaced, 0x8 the environment was replaced, 0x10 a full rebind. Views: 1 = login state,
 * 2 = e-mail link (logged in), 3 = login link (logged out, when the environment has a login_url).
 */
public class HaymarketBasementMenuHeaderViewBindingImpl extends HaymarketBasementMenuHeaderViewBinding
{
    /**
     * Maps the logo's id to slot 4 of the bindings array, which the constructor hands to the
     * superclass as its ImageView.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Read and written only inside synchronized (this) blocks, so setters, field callbacks and
     * executeBindings never lose each other's bits.
     */
    private long mDirtyFlags;
    private final TextView mboundView1;
    private final TextView mboundView2;
    private final TextView mboundView3;

    static {
        sViewsWithIds.put(R.id.logo, 4);
    }

    public HaymarketBasementMenuHeaderViewBindingImpl(@Nullable final DataBindingComponent bindingComponent, @NonNull final View root) {
        // The 5 is the size of the bindings array: root at 0, the three text views at 1 to 3 and
        // the logo at 4.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }

    private HaymarketBasementMenuHeaderViewBindingImpl(@Nullable final DataBindingComponent bindingComponent, @NonNull final View root, @NonNull final Object[] bindings)
    {
        // Slot 0 observes the controller's login state, slot 1 its e-mail.
        super(bindingComponent, root, 2, (ImageView) bindings[4]);
        ((View) bindings[0]).setTag(null);
        (this.mboundView1 = (TextView) bindings[1]).setTag(null);
        (this.mboundView2 = (TextView) bindings[2]).setTag(null);
        (this.mboundView3 = (TextView) bindings[3]).setTag(null);
        this.setRootTag(root);
        // The 0x10 bit makes the first pass set the listeners too, since 0x10 & 0x14 is nonzero.
        this.invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, as a full rebind already does the work of every other bit.
            this.mDirtyFlags = 0x10L;
        }
        this.requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized (this) {
            // Stays true from any setter or field change until executeBindings zeroes the flags.
            return this.mDirtyFlags != 0L;
        }
    }

    /**
     * Returns false for any id other than controller and env, telling the caller this binding has
     * no such variable.
     */
    public boolean setVariable(final int variableId, @Nullable final Object variable) {
        if (BR.controller == variableId) {
            this.setController((HaymarketHeaderViewController) variable);
        } else if (BR.env == variableId) {
            this.setEnv((Environment) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void setController(@Nullable final HaymarketHeaderViewController mController) {
        this.mController = mController;
        synchronized (this) {
            this.mDirtyFlags |= 0x4L;
        }
        this.notifyPropertyChanged(BR.controller);
        super.requestRebind();
    }

    @Override
    public void setEnv(@Nullable final Environment mEnv) {
        this.mEnv = mEnv;
        synchronized (this) {
            this.mDirtyFlags |= 0x8L;
        }
        this.notifyPropertyChanged(BR.env);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, @Nullable final Object object, final int fieldId) {
        // Observable fields report their changes with id 0 (_all).
        if ((localFieldId == 0 || localFieldId == 1) && fieldId == BR._all) {
            synchronized (this) {
                // The shift turns slot 0 into 0x1 and slot 1 into 0x2, the login and e-mail bits.
                this.mDirtyFlags |= 1L << localFieldId;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            // Taking and clearing under the lock means a change arriving during this pass sets
            // fresh bits and causes another pass.
            this.mDirtyFlags = 0L;
        }
        final HaymarketHeaderViewController controller = this.mController;
        final Environment env = this.mEnv;
        final ObservableBoolean loggedIn = controller == null ? null : controller.isLoggedIn();
        final ObservableField<String> email = controller == null ? null : controller.getEmail();
        // Registering on every pass lets both slots follow a replaced controller's observables.
        this.updateRegistration(0, loggedIn);
        this.updateRegistration(1, email);
        // A null controller reads as logged out with no address.
        final boolean in = loggedIn != null && loggedIn.get();
        final String address = email == null ? null : email.get();
        // The listeners depend only on the controller.
        if ((dirtyFlags & 0x14L) != 0x0L) {
            // For example, flags 0x1 alone give 0x1 & 0x14 = 0, so the listeners stay as they are;
            // 0x4 or 0x10 sets them again.
            this.mboundView2.setOnClickListener(controller == null ? null : controller::onEmailClick);
            this.mboundView3.setOnClickListener(controller == null ? null : controller::onLoginClick);
        }
        this.mboundView1.setText(in ? R.string.haymarket_logged_in : R.string.haymarket_logged_out);
        TextViewBindingAdapter.setText(this.mboundView2, address);
        // Logged in with an empty or null address still hides the link.
        this.mboundView2.setVisibility(in && !TextUtils.isEmpty(address) ? View.VISIBLE : View.GONE);
        // A null environment, or one with an empty login_url, hides the login link even when
        // logged out.
        this.mboundView3.setVisibility(!in && env != null && !TextUtils.isEmpty(env.optString("login_url")) ? View.VISIBLE : View.GONE);
    }
}
