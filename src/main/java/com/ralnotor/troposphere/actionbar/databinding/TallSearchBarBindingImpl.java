/*
 * Concrete binding for the tall search bar. The constructor collects the root LinearLayout and the
 * five id-tagged views into an array, hands them to the base class, and then marks everything
 * dirty. A single long of dirty flags, guarded by synchronized(this), tracks whether bindings are
 * pending; executing them only clears the flags.
 */
package com.ralnotor.troposphere.actionbar.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.actionbar.R;

public class TallSearchBarBindingImpl extends TallSearchBarBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    // Maps each view id to its slot in the bindings array; slot 0 is kept for the root, which
    // gives six slots in all.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.search_icon, 1);
    sViewsWithIds.put(R.id.search_back_button, 2);
    sViewsWithIds.put(R.id.hint, 3);
    sViewsWithIds.put(R.id.search_view, 4);
    sViewsWithIds.put(R.id.search_close_button_tall, 5);
  }
  // views
  @NonNull
  private final LinearLayout mboundView0;

  public TallSearchBarBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // mapBindings walks root and fills a six-entry array by the indices above; the private
    // constructor then unpacks that array.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }
  private TallSearchBarBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Zero local fields are passed, which matches onFieldChange: it observes nothing and returns
    // false.
    super(bindingComponent, root, 0
        , (TextView) bindings[3]
        , (AppCompatImageView) bindings[2]
        , (ImageView) bindings[5]
        , (AppCompatImageView) bindings[1]
        , (EditText) bindings[4]
        );
    this.mboundView0 = (LinearLayout) bindings[0];
    // The root's tag is cleared first, and setRootTag then records this binding on root.
    this.mboundView0.setTag(null);
    setRootTag(root);
    // Sets the dirty flag and requests a rebind, so executeBindings runs after construction.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x1 is the only flag used; it replaces the all-ones starting value.
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      // True from invalidateAll until the next executeBindings, which resets the flags to 0.
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // Reports success for any id without storing the value.
    boolean variableSet = true;
      return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
