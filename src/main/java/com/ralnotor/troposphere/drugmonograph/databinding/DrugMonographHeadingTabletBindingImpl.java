/*
 * Binds the tablet heading from a JSON data object and a DrugMonographController. Whether data has
 * a url decides which views are focusable and clickable, and the handler supplies the click
 * targets. The setters mark dirty bits and request a rebind; executeBindings reads and clears the
 * bits and redoes only the groups those bits touch. Config-driven resources are applied only on a
 * full rebind.
 */
package com.ralnotor.troposphere.drugmonograph.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.ralnotor.troposphere.drugmonograph.BR;
import com.ralnotor.troposphere.drugmonograph.DrugMonographController;
import com.ralnotor.troposphere.drugmonograph.R;
import com.ralnotor.troposphere.utils.BindingAdapters;

import org.jsonmap.JSONObject;

/**
 * The tablet heading, bound as the phone one with the controller named handler. Dirty bits:
 * 0x1 = data changed, 0x2 = handler changed, 0x4 = full rebind. Slots: 0 = root, 1 = drugInfo,
 * 2 = header, 3 = name, 4 = interactions, 5 = description; id-only 6 = divider, 7 = right.
 */
public class DrugMonographHeadingTabletBindingImpl extends DrugMonographHeadingTabletBinding {
  /**
   * Views that have an id but no binding expression get slots 6 and 7, so mapBindings fills them
   * for the base class's fields.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  private final View mboundView0;
  /**
   * Starts at 0; the constructor's invalidateAll sets 0x4, so the first pass does everything.
   */
  private long mDirtyFlags;

  static {
    sViewsWithIds.put(R.id.divider, 6);
    sViewsWithIds.put(R.id.right, 7);
  }

  public DrugMonographHeadingTabletBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Eight slots: the root, five bound views and the two id-only views.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 8, null, sViewsWithIds));
  }

  private DrugMonographHeadingTabletBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The slots go to the base constructor in its parameter order, not in slot-number order.
    super(bindingComponent, root, 0, (TextView) bindings[5], (View) bindings[6], (RelativeLayout) bindings[1],
        (LinearLayout) bindings[2], (ImageView) bindings[4], (TextView) bindings[3], (TextView) bindings[7]);
    this.mboundView0 = (View) bindings[0];
    this.mboundView0.setTag(null);
    this.description.setTag(null);
    this.drugInfo.setTag(null);
    this.header.setTag(null);
    this.interactions.setTag(null);
    this.name.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      mDirtyFlags = 0x4L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Any other id returns false and changes nothing.
    if (BR.data == variableId) {
      setData((JSONObject) variable);
    } else if (BR.handler == variableId) {
      setHandler((DrugMonographController) variable);
    } else {
      return false;
    }
    return true;
  }

  @Override
  public void setData(@Nullable JSONObject data) {
    // The field is stored before the bit is set, so the pass this call triggers reads the new
    // value.
    this.mData = data;
    synchronized (this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.data);
    super.requestRebind();
  }

  @Override
  public void setHandler(@Nullable DrugMonographController handler) {
    this.mHandler = handler;
    synchronized (this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(BR.handler);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    synchronized (this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    final JSONObject data = mData;
    // Each field is read once, so the whole pass works from one pair of values.
    final DrugMonographController handler = mHandler;
    final Object url = data == null ? null : data.get("url");
    final boolean hasUrl = url != null;
    // Views tagged with data.url open it; the interactions button works only without one.
    if ((dirtyFlags & 0x5L) != 0) {
      for (View view : new View[]{description, drugInfo, header, name}) {
        view.setFocusable(hasUrl);
        view.setTag(url);
      }
      drugInfo.setAddStatesFromChildren(hasUrl);
      interactions.setFocusable(!hasUrl);
      BindingAdapters.setBackgroundColor(mboundView0, "field_heading.background_color",
          data == null ? null : (String) data.get("background_color"));
    }
    // The listeners depend on both variables, so any of the three bits rebuilds them. setOnClick
    // also sets clickability from its third argument, so the url views are clickable only when
    // there is a url and interactions only when there is none.
    if ((dirtyFlags & 0x7L) != 0) {
      // With no handler, the listener is null. A later setHandler marks 0x2, and the listeners are
      // rebuilt on the next pass.
      View.OnClickListener toUrl = handler == null ? null : handler::jumpToUrl;
      for (View view : new View[]{description, drugInfo, header, name}) {
        ViewBindingAdapter.setOnClick(view, toUrl, hasUrl);
      }
      ViewBindingAdapter.setOnClick(interactions, handler == null ? null : handler::jumpToInteractions, !hasUrl);
    }
    // The config margin and the icon depend on neither variable, so only a full rebind applies
    // them.
    if ((dirtyFlags & 0x4L) != 0) {
      BindingAdapters.setConfigTopMargin(header, "graphic_defines.heading_deatails_offset");
      BindingAdapters.setBackgroundFromFriendlyName(interactions, "interactions_icon", false);
    }
  }
}
