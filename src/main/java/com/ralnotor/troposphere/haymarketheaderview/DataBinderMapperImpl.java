/*
 * Creates the drawer header binding for haymarket_basement_menu_header_view once the root's tag
 * confirms that the view came from that layout. It also translates the tag and binding variable
 * ids for the databinding runtime. With a single layout, one constant tag serves both the tag
 * check and getLayoutId.
 */
package com.ralnotor.troposphere.haymarketheaderview;

import android.util.SparseArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.haymarketheaderview.databinding.HaymarketBasementMenuHeaderViewBindingImpl;

/**
 * Maps this module's one binding layout, haymarket_basement_menu_header_view, and its root tag to
 * its binding class.
 */
public class DataBinderMapperImpl extends DataBinderMapper
{
    private static final String TAG = "layout/haymarket_basement_menu_header_view_0";

    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Any other layout id gets null, not an exception.
        if (layoutId != R.layout.haymarket_basement_menu_header_view) {
            return null;
        }
        final Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        // A tag that names another layout throws instead of binding the wrong view.
        if (TAG.equals(tag)) {
            return new HaymarketBasementMenuHeaderViewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for haymarket_basement_menu_header_view is invalid. Received: " + tag);
    }

    /** The layout has one root view, so this never returns a binding; it only enforces the tag rule. */
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Only the first view's tag is checked, and only for this layout.
        if (views != null && views.length != 0 && layoutId == R.layout.haymarket_basement_menu_header_view
                && views[0].getTag() == null) {
            throw new RuntimeException("view must have a tag");
        }
        return null;
    }

    public int getLayoutId(final String tag) {
        // A null tag gives 0, because equals on the constant accepts null.
        return TAG.equals(tag) ? R.layout.haymarket_basement_menu_header_view : 0;
    }

    public String convertBrIdToString(final int localId) {
        // Ids missing from the table give null. BR has no id 2, so convertBrIdToString(2) returns
        // null.
        return InnerBrLookup.sKeys.get(localId);
    }

    /**
     * As a nested holder class, it fills the table on the first lookup rather than when the mapper
     * loads.
     */
    private static class InnerBrLookup
    {
        static final SparseArray<String> sKeys = new SparseArray<String>(3);

        static {
            sKeys.put(BR._all, "_all");
            sKeys.put(BR.controller, "controller");
            sKeys.put(BR.env, "env");
        }
    }
}
