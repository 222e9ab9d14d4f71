/*
 * Holds the views of the drug_monograph_heading_tablet layout and two bindable variables: a
 * JSONObject of heading data and a DrugMonographController named handler. It mirrors the phone
 * heading binding, but adds the drugInfo RelativeLayout and uses setHandler instead of
 * setController. Its setters are abstract, and the static inflate and bind overloads end in
 * ViewDataBinding with the given or the default binding component.
 */
package com.ralnotor.troposphere.drugmonograph.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.drugmonograph.DrugMonographController;
import com.ralnotor.troposphere.drugmonograph.R;

import org.jsonmap.JSONObject;

public abstract class DrugMonographHeadingTabletBinding extends ViewDataBinding {
  @NonNull
  public final TextView description;

  @NonNull
  public final View divider;

  /**
   * Present only in the tablet layout.
   */
  @NonNull
  public final RelativeLayout drugInfo;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final ImageView interactions;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView right;

  @Bindable
  protected JSONObject mData;

  /**
   * Same controller type as the phone binding's mController, but exposed through setHandler and
   * getHandler.
   */
  @Bindable
  protected DrugMonographController mHandler;

  /**
   * The view order differs from the phone binding, with drugInfo placed between divider and
   * header.
   */
  protected DrugMonographHeadingTabletBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView description, View divider, RelativeLayout drugInfo,
      LinearLayout header, ImageView interactions, TextView name, TextView right) {
    super(_bindingComponent, _root, _localFieldCount);
    this.description = description;
    this.divider = divider;
    this.drugInfo = drugInfo;
    this.header = header;
    this.interactions = interactions;
    this.name = name;
    this.right = right;
  }

  public abstract void setData(@Nullable JSONObject data);

  @Nullable
  public JSONObject getData() {
    return mData;
  }

  /**
   * Abstract like setData; getHandler only returns the protected mHandler field, so a subclass
   * setter must assign it.
   */
  public abstract void setHandler(@Nullable DrugMonographController handler);

  @Nullable
  public DrugMonographController getHandler() {
    return mHandler;
  }

  /**
   * Uses DataBindingUtil's default component; attachToRoot decides whether the inflated view is
   * added to root.
   */
  @NonNull
  public static DrugMonographHeadingTabletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Marked deprecated; inflates drug_monograph_heading_tablet through inflateInternal with the
   * supplied component.
   */
  @Deprecated
  @NonNull
  public static DrugMonographHeadingTabletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    return ViewDataBinding.<DrugMonographHeadingTabletBinding>inflateInternal(inflater, R.layout.drug_monograph_heading_tablet, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static DrugMonographHeadingTabletBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates without a parent, so the view is not attached.
   */
  @Deprecated
  @NonNull
  public static DrugMonographHeadingTabletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    return ViewDataBinding.<DrugMonographHeadingTabletBinding>inflateInternal(inflater, R.layout.drug_monograph_heading_tablet, null, false, bindingComponent);
  }

  @NonNull
  public static DrugMonographHeadingTabletBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The cast assumes the view was inflated from drug_monograph_heading_tablet.
   */
  @Deprecated
  @NonNull
  public static DrugMonographHeadingTabletBinding bind(@NonNull View view,
      @Nullable Object bindingComponent) {
    return (DrugMonographHeadingTabletBinding)bind(bindingComponent, view, R.layout.drug_monograph_heading_tablet);
  }
}
