/*
 * Binds heading data and a controller to the phone heading views. Each setter records a dirty bit
 * (0x1 data, 0x2 controller, 0x4 full refresh) and requests a rebind. executeBindings then takes
 * and clears the bits under the lock and updates only the views that depend on them. Whether data
 * has a url decides the behaviour: with a url, the name, description, header and inner layout
 * become focusable and call jumpToUrl when tapped; without one, only the interactions icon is
 * enabled, and it calls jumpToInteractions.
 */
package com.ralnotor.troposphere.drugmonograph.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.ralnotor.troposphere.drugmonograph.BR;
import com.ralnotor.troposphere.drugmonograph.DrugMonographController;
import com.ralnotor.troposphere.drugmonograph.R;
import com.ralnotor.troposphere.utils.BindingAdapters;

import org.jsonmap.JSONObject;

public class DrugMonographHeadingPhoneBindingImpl extends DrugMonographHeadingPhoneBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    // Views reached by id: divider goes to slot 6 and right to slot 7 of the eight-slot bindings
    // array.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.divider, 6);
    sViewsWithIds.put(R.id.right, 7);
  }

  // views
  @NonNull
  private final FrameLayout mboundView0;

  @NonNull
  private final LinearLayout mboundView1;

  // listeners
  private OnClickListenerImpl mControllerJumpToUrlAndroidViewViewOnClickListener;

  private OnClickListenerImpl1 mControllerJumpToInteractionsAndroidViewViewOnClickListener;

  // state
  private long mDirtyFlags = -1L;

  public DrugMonographHeadingPhoneBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // mapBindings fills eight slots from the root, and uses sViewsWithIds for the views listed
    // there.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
  }

  private DrugMonographHeadingPhoneBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0
        , (android.widget.TextView) bindings[5]
        , (android.view.View) bindings[6]
        , (android.widget.LinearLayout) bindings[2]
        , (android.widget.ImageView) bindings[4]
        , (android.widget.TextView) bindings[3]
        , (android.widget.TextView) bindings[7]
        );
    // Views in slots 0 to 5 have their tags cleared; executeBindings later sets the tag of the url
    // views to data.url.
    this.description.setTag(null);
    this.header.setTag(null);
    this.interactions.setTag(null);
    this.mboundView0 = (android.widget.FrameLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.mboundView1 = (android.widget.LinearLayout) bindings[1];
    this.mboundView1.setTag(null);
    this.name.setTag(null);
    setRootTag(root);
    // Marks everything dirty, so the first pass also applies the config-driven margin and icon.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // 0x4 replaces any pending bits; it still covers data and controller because executeBindings
      // tests with the masks 0x5 and 0x7.
      mDirtyFlags = 0x4L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Unknown ids return false, which tells the caller the variable does not belong to this
    // layout.
    if (BR.data == variableId) {
      setData((JSONObject) variable);
    }
    else if (BR.controller == variableId) {
      setController((DrugMonographController) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setData(@Nullable JSONObject Data) {
    this.mData = Data;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.data);
    super.requestRebind();
  }
  @Override
  public void setController(@Nullable DrugMonographController Controller) {
    this.mController = Controller;
    synchronized(this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(BR.controller);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are tracked, so field changes never trigger a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // The bits are taken and cleared under the lock, so a setter called during binding marks a
      // fresh pass instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    JSONObject data = mData;
    DrugMonographController controller = mController;

      java.lang.Object dataUrl = null;
      java.lang.Object dataBackgroundColor = null;
      boolean dataUrlNotNull = false;
      boolean dataUrlNull = false;
      OnClickListenerImpl controllerJumpToUrlAndroidViewViewOnClickListener = null;
      OnClickListenerImpl1 controllerJumpToInteractionsAndroidViewViewOnClickListener = null;

      // Any dirty bit re-reads data.url, because the click enable flags below depend on it even
      // when only the controller changed.
      if ((dirtyFlags & 0x7L) != 0) {
            if ((dirtyFlags & 0x5L) != 0) {
                if (data != null) {
                    // read data.background_color
                    dataBackgroundColor = data.get("background_color");
                }
            }

            if (data != null) {
                // read data.url
                dataUrl = data.get("url");
            }
            // data.url == null ? true : false
            dataUrlNull = (dataUrl) == (null);
            // data.url != null ? true : false
            dataUrlNotNull = !(dataUrlNull);

        // Each listener object is created once and reused, with only its controller swapped; a
        // null controller leaves both listeners null.
        if (controller != null) {
            // read controller::jumpToUrl(android.view.View)
            controllerJumpToUrlAndroidViewViewOnClickListener = (((mControllerJumpToUrlAndroidViewViewOnClickListener == null) ? (mControllerJumpToUrlAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mControllerJumpToUrlAndroidViewViewOnClickListener).setValue(controller));
            // read controller::jumpToInteractions(android.view.View)
            controllerJumpToInteractionsAndroidViewViewOnClickListener = (((mControllerJumpToInteractionsAndroidViewViewOnClickListener == null) ? (mControllerJumpToInteractionsAndroidViewViewOnClickListener = new OnClickListenerImpl1()) : mControllerJumpToInteractionsAndroidViewViewOnClickListener).setValue(controller));
        }
      }
      // Runs on a data change or a full refresh; background_color is cast to String and passed
      // with the field_heading.background_color config key.
      if ((dirtyFlags & 0x5L) != 0) {
          this.description.setFocusable((dataUrlNotNull));
          this.description.setTag((dataUrl));
          this.header.setFocusable((dataUrlNotNull));
          this.header.setTag((dataUrl));
          this.interactions.setFocusable((dataUrlNull));
          BindingAdapters.setBackgroundColor(this.mboundView0, "field_heading.background_color", ((String)(dataBackgroundColor)));
          this.mboundView1.setAddStatesFromChildren((dataUrlNotNull));
          this.mboundView1.setFocusable((dataUrlNotNull));
          this.mboundView1.setTag((dataUrl));
          this.name.setFocusable((dataUrlNotNull));
          this.name.setTag((dataUrl));
      }
      // Example: data with a url, plus a controller, makes the heading views clickable with
      // jumpToUrl and disables clicks on the interactions icon; with url absent the roles swap.
      if ((dirtyFlags & 0x7L) != 0) {
          ViewBindingAdapter.setOnClick(this.description, controllerJumpToUrlAndroidViewViewOnClickListener, (dataUrlNotNull));
          ViewBindingAdapter.setOnClick(this.header, controllerJumpToUrlAndroidViewViewOnClickListener, (dataUrlNotNull));
          ViewBindingAdapter.setOnClick(this.interactions, controllerJumpToInteractionsAndroidViewViewOnClickListener, (dataUrlNull));
          ViewBindingAdapter.setOnClick(this.mboundView1, controllerJumpToUrlAndroidViewViewOnClickListener, (dataUrlNotNull));
          ViewBindingAdapter.setOnClick(this.name, controllerJumpToUrlAndroidViewViewOnClickListener, (dataUrlNotNull));
      }
      // Config-driven values that depend on neither variable, so they are applied only on a full
      // refresh.
      if ((dirtyFlags & 0x4L) != 0) {
          BindingAdapters.setConfigTopMargin(this.header, "graphic_defines.heading_deatails_offset");
          BindingAdapters.setBackgroundFromFriendlyName(this.interactions, "interactions_icon", (boolean) false);
      }
  }
  // Listener Stub Implementations
  public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private DrugMonographController value;
        public OnClickListenerImpl setValue(DrugMonographController value) {
            this.value = value;
            // Returns null for a null controller, so setOnClick receives no listener.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // value is the controller from the last setValue call.
            value.jumpToUrl(arg0); 
        }
  }
  /**
   * Same pattern as OnClickListenerImpl, but it dispatches to jumpToInteractions.
   */
  public static class OnClickListenerImpl1 implements android.view.View.OnClickListener{
        private DrugMonographController value;
        public OnClickListenerImpl1 setValue(DrugMonographController value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            value.jumpToInteractions(arg0); 
        }
  }
}
