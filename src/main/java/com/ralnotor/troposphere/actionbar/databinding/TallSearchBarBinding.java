/*
 * Binds the tall_search_bar layout and exposes its hint text, back, search and close icons, and
 * its text entry field as final fields. Each inflate or bind overload without a component passes
 * DataBindingUtil.getDefaultComponent() to its deprecated counterpart. That counterpart does the
 * work through ViewDataBinding.inflateInternal or bind, using R.layout.tall_search_bar.
 */
package com.ralnotor.troposphere.actionbar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.actionbar.R;

/**
 * Abstract, so only a subclass such as TallSearchBarBindingImpl can be created; the view
 * references are assigned once in the constructor and never change after that.
 */
public abstract class TallSearchBarBinding extends ViewDataBinding {
  @NonNull
  public final TextView hint;

  @NonNull
  public final AppCompatImageView searchBackButton;

  @NonNull
  public final ImageView searchCloseButtonTall;

  @NonNull
  public final AppCompatImageView searchIcon;

  @NonNull
  public final EditText searchView;

  protected TallSearchBarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView hint, AppCompatImageView searchBackButton, ImageView searchCloseButtonTall,
      AppCompatImageView searchIcon, EditText searchView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.hint = hint;
    this.searchBackButton = searchBackButton;
    this.searchCloseButtonTall = searchCloseButtonTall;
    this.searchIcon = searchIcon;
    this.searchView = searchView;
  }

  @NonNull
  public static TallSearchBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static TallSearchBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.tall_search_bar under root, attaching it only when
    // attachToRoot is true, and returns the binding for that layout as this type.
    return ViewDataBinding.<TallSearchBarBinding>inflateInternal(inflater, R.layout.tall_search_bar, root, attachToRoot, component);
  }

  @NonNull
  public static TallSearchBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static TallSearchBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Same as the three-argument form, but with no parent and attachToRoot false, so the caller
    // must add the returned root view to a hierarchy itself.
    return ViewDataBinding.<TallSearchBarBinding>inflateInternal(inflater, R.layout.tall_search_bar, null, false, component);
  }

  @NonNull
  public static TallSearchBarBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static TallSearchBarBinding bind(@NonNull View view, @Nullable Object component) {
    // Looks up the binding for an already inflated view under R.layout.tall_search_bar and casts
    // the result to this type.
    return (TallSearchBarBinding)bind(component, view, R.layout.tall_search_bar);
  }
}
