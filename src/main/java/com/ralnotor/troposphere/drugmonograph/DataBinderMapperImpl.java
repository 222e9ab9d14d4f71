/*
 * Turns a layout id and an inflated root view into the matching heading binding, after checking
 * that the root's tag names that same layout; it also maps tags back to layout ids and binding
 * variable ids back to their names. LAYOUTS is the one table behind the layout check, the tag
 * check and getLayoutId. A layout added there also needs its own branch in getDataBinder, since
 * any id that passes the checks and matches no branch falls through to the image binding.
 */
package com.ralnotor.troposphere.drugmonograph;

import android.util.SparseArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.drugmonograph.databinding.DrugMonographHeadingImageBindingImpl;
import com.ralnotor.troposphere.drugmonograph.databinding.DrugMonographHeadingPhoneBindingImpl;
import com.ralnotor.troposphere.drugmonograph.databinding.DrugMonographHeadingTabletBindingImpl;

import java.util.HashMap;

/**
 * Maps this module's heading layouts (phone, tablet, image) and their root tags to their binding
 * classes.
 */
public class DataBinderMapperImpl extends DataBinderMapper
{
    /**
     * Maps each root tag to its layout id. The values are exactly the layouts this mapper answers
     * for.
     */
    private static final HashMap<String, Integer> LAYOUTS = new HashMap<>(3);
    /**
     * Variable id to name for convertBrIdToString; an id not put here gives null.
     */
    private static final SparseArray<String> BR_NAMES = new SparseArray<>(5);

    static {
        // Each key is the layout name with a "layout/" prefix and a "_0" suffix, and the inflated
        // root must carry that string as its tag.
        LAYOUTS.put("layout/drug_monograph_heading_phone_0", R.layout.drug_monograph_heading_phone);
        LAYOUTS.put("layout/drug_monograph_heading_tablet_0", R.layout.drug_monograph_heading_tablet);
        LAYOUTS.put("layout/drug_monograph_heading_image_0", R.layout.drug_monograph_heading_image);
        BR_NAMES.put(BR._all, "_all");
        BR_NAMES.put(BR.controller, "controller");
        BR_NAMES.put(BR.data, "data");
        BR_NAMES.put(BR.env, "env");
        BR_NAMES.put(BR.handler, "handler");
    }

    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // A layout id from outside this module gets null, not an exception.
        if (!LAYOUTS.containsValue(layoutId)) {
            return null;
        }
        final Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        // The tag must map back to the same id. A phone root passed with the tablet layout id
        // throws here instead of binding the wrong views.
        Integer tagged = LAYOUTS.get(tag);
        if (tagged == null || tagged != layoutId) {
            throw new IllegalArgumentException("The tag for layout " + layoutId + " is invalid. Received: " + tag);
        }
        if (layoutId == R.layout.drug_monograph_heading_phone) {
            return new DrugMonographHeadingPhoneBindingImpl(component, view);
        }
        if (layoutId == R.layout.drug_monograph_heading_tablet) {
            return new DrugMonographHeadingTabletBindingImpl(component, view);
        }
        // Once the checks above pass, only the image layout is left, so it needs no test of its
        // own.
        return new DrugMonographHeadingImageBindingImpl(component, view);
    }

    /** Each layout has one root view, so this never returns a binding; it only enforces the tag rule. */
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Only the first view's tag is checked, and only when the layout is one of this module's.
        if (views != null && views.length != 0 && LAYOUTS.containsValue(layoutId) && views[0].getTag() == null) {
            throw new RuntimeException("view must have a tag");
        }
        return null;
    }

    public int getLayoutId(final String tag) {
        // A null or unknown tag gives 0; for example, "layout/other_0" gives 0, while
        // "layout/drug_monograph_heading_image_0" gives the image layout id.
        Integer layout = tag == null ? null : LAYOUTS.get(tag);
        return layout == null ? 0 : layout;
    }

    public String convertBrIdToString(final int localId) {
        return BR_NAMES.get(localId);
    }
}
