/*
 * Declares the binding for the image heading layout, which the mapper builds, and lets a caller
 * inflate that layout straight into it.
 */
package com.ralnotor.troposphere.drugmonograph.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.drugmonograph.R;

/**
 * Binding for the drug_monograph_heading_image layout: the page's heading image, from the
 * controller's "heading_image" resource. It has no variables.
 */
public abstract class DrugMonographHeadingImageBinding extends ViewDataBinding {
  /**
   * _localFieldCount is the number of observed fields; the Impl passes 0.
   */
  protected DrugMonographHeadingImageBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  @NonNull
  public static DrugMonographHeadingImageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the caller adds the root view itself.
    return ViewDataBinding.<DrugMonographHeadingImageBinding>inflateInternal(inflater,
        R.layout.drug_monograph_heading_image, null, false, DataBindingUtil.getDefaultComponent());
  }
}
