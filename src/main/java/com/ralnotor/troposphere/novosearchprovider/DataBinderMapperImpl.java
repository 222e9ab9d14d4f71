/*
 * Resolves this package's two layouts, novo_search_label and novo_search_view, to their binding
 * classes. getDataBinder converts a layout id to a local number through INTERNAL_LAYOUT_ID_LOOKUP,
 * checks the root view's tag against the exact tag string for that layout, and constructs the
 * matching Impl. getLayoutId runs the reverse path, from tag string to layout id, through
 * InnerLayoutIdLookup. convertBrIdToString names BR ids through InnerBrLookup, and
 * collectDependencies returns two further mappers for layouts outside this package. Every table is
 * filled once in a static initialiser and only read afterwards.
 */
package com.ralnotor.troposphere.novosearchprovider;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.novosearchprovider.databinding.NovoSearchLabelBindingImpl;
import com.ralnotor.troposphere.novosearchprovider.databinding.NovoSearchViewBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper
{
    /**
     * Local numbers start at 1 because SparseIntArray.get yields 0 for a missing key, so 0 is
     * reserved for a layout id this mapper does not know.
     */
    private static final int LAYOUT_NOVOSEARCHLABEL = 1;
    private static final int LAYOUT_NOVOSEARCHVIEW = 2;
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP;

    static
    {
        INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.novo_search_label, LAYOUT_NOVOSEARCHLABEL);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.novo_search_view, LAYOUT_NOVOSEARCHVIEW);
    }

    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Any layout id not in the table maps to 0, so foreign layouts skip the tag check and fall
        // through to null.
        final int localizedLayoutId = DataBinderMapperImpl.INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case LAYOUT_NOVOSEARCHLABEL: {
                    // The tag must match exactly. A known layout with a wrong tag throws instead
                    // of returning null, so the caller never silently gets no binding.
                    if ("layout/novo_search_label_0".equals(tag)) {
                        return new NovoSearchLabelBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for novo_search_label is invalid. Received: " + tag);
                }
                case LAYOUT_NOVOSEARCHVIEW: {
                    if ("layout/novo_search_view_0".equals(tag)) {
                        return new NovoSearchViewBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for novo_search_view is invalid. Received: " + tag);
                }
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * In the array form, a known layout only has its first view's tag checked for null, and every
     * path ends in null.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        if (views == null || views.length == 0) {
            return null;
        }
        if (DataBinderMapperImpl.INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0) {
            final Object tag = views[0].getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    public int getLayoutId(final String tag) {
        if (tag == null) {
            return 0;
        }
        // The first call triggers InnerLayoutIdLookup's static initialiser. Unknown tags, like
        // null, give 0.
        final Integer layoutId = InnerLayoutIdLookup.sKeys.get(tag);
        if (layoutId != null) {
            return layoutId;
        }
        return 0;
    }

    public String convertBrIdToString(final int localId) {
        // Only _all and controller are in the table, so ids such as BR.data (2) come back as null.
        return InnerBrLookup.sKeys.get(localId);
    }

    public List<DataBinderMapper> collectDependencies() {
        // Two entries, in this order: the library base adapters' mapper, then the parent package's
        // mapper.
        final ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        result.add(new com.ralnotor.troposphere.DataBinderMapperImpl());
        return result;
    }

    private static class InnerLayoutIdLookup
    {
        static final HashMap<String, Integer> sKeys;

        static {
            (sKeys = new HashMap<String, Integer>(2)).put("layout/novo_search_label_0", R.layout.novo_search_label);
            InnerLayoutIdLookup.sKeys.put("layout/novo_search_view_0", R.layout.novo_search_view);
        }
    }

    private static class InnerBrLookup
    {
        static final SparseArray<String> sKeys;

        static {
            (sKeys = new SparseArray<String>(2)).put(BR._all, "_all");
            InnerBrLookup.sKeys.put(BR.controller, "controller");
        }
    }
}
