/*
 * Binds the image heading. With no variables to watch, its only pending state is the full rebind
 * set in the constructor, and executeBindings then sets the image's background once.
 */
package com.ralnotor.troposphere.drugmonograph.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.ralnotor.troposphere.utils.BindingAdapters;

/**
 * Dirty bits: 0x1 = full rebind, the only one, since the image depends on no variable. Slots:
 * 0 = root, 1 = the image.
 */
public class DrugMonographHeadingImageBindingImpl extends DrugMonographHeadingImageBinding {
  @NonNull
  private final ImageView mboundView1;

  /**
   * The constructor's invalidateAll replaces this with 0x1, so after construction only 0x1 or 0 is
   * ever seen.
   */
  private long mDirtyFlags = -1L;

  public DrugMonographHeadingImageBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // mapBindings fills two slots from the root's views, with no included layouts and no id-only
    // views.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, null));
  }

  private DrugMonographHeadingImageBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0);
    ((View) bindings[0]).setTag(null);
    this.mboundView1 = (ImageView) bindings[1];
    this.mboundView1.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // There are no variables, so every id is refused and setting controller or data on this
    // binding returns false.
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Nothing is observed, so no field change ever schedules a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    // The bits are read and reset under the lock, so a rebind requested meanwhile sets fresh bits
    // for the next pass.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // A page without the image (or whose image failed) shows none.
    if ((dirtyFlags & 0x1L) != 0) {
      BindingAdapters.setBackgroundFromFriendlyName(this.mboundView1, "heading_image", true);
    }
  }
}
