/*
 * Holds the views of the drug_monograph_heading_phone layout and two bindable variables: a
 * JSONObject of heading data and a DrugMonographController. The setters are abstract, and
 * DrugMonographHeadingPhoneBindingImpl fills them in. Each static inflate and bind overload ends
 * in ViewDataBinding, using either the given binding component or DataBindingUtil's default.
 */
package com.ralnotor.troposphere.drugmonograph.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.drugmonograph.DrugMonographController;
import com.ralnotor.troposphere.drugmonograph.R;

import org.jsonmap.JSONObject;

public abstract class DrugMonographHeadingPhoneBinding extends ViewDataBinding {
  @NonNull
  public final TextView description;

  @NonNull
  public final View divider;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final ImageView interactions;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView right;

  /**
   * Heading JSON whose url and background_color keys drive the bound views.
   */
  @Bindable
  protected JSONObject mData;

  /**
   * Receives click callbacks; while it is null, no click listener is set.
   */
  @Bindable
  protected DrugMonographController mController;

  /**
   * Stores the views found by the subclass; _localFieldCount is passed through to ViewDataBinding.
   */
  protected DrugMonographHeadingPhoneBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView description, View divider, LinearLayout header,
      ImageView interactions, TextView name, TextView right) {
    super(_bindingComponent, _root, _localFieldCount);
    this.description = description;
    this.divider = divider;
    this.header = header;
    this.interactions = interactions;
    this.name = name;
    this.right = right;
  }

  /**
   * The subclass stores the value and schedules a rebind.
   */
  public abstract void setData(@Nullable JSONObject data);

  @Nullable
  public JSONObject getData() {
    return mData;
  }

  public abstract void setController(@Nullable DrugMonographController controller);

  @Nullable
  public DrugMonographController getController() {
    return mController;
  }

  /**
   * Uses the default binding component; attachToRoot decides whether the inflated view is added to
   * root.
   */
  @NonNull
  public static DrugMonographHeadingPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static DrugMonographHeadingPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    return ViewDataBinding.<DrugMonographHeadingPhoneBinding>inflateInternal(inflater, R.layout.drug_monograph_heading_phone, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static DrugMonographHeadingPhoneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static DrugMonographHeadingPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // With no parent, the inflated view is not attached anywhere.
    return ViewDataBinding.<DrugMonographHeadingPhoneBinding>inflateInternal(inflater, R.layout.drug_monograph_heading_phone, null, false, bindingComponent);
  }

  @NonNull
  public static DrugMonographHeadingPhoneBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static DrugMonographHeadingPhoneBinding bind(@NonNull View view,
      @Nullable Object bindingComponent) {
    // Binds a view that already holds this layout; the cast assumes the view came from
    // drug_monograph_heading_phone.
    return (DrugMonographHeadingPhoneBinding)bind(bindingComponent, view, R.layout.drug_monograph_heading_phone);
  }
}
