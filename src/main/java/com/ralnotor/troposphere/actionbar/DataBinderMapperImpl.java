package com.ralnotor.troposphere.actionbar;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.actionbar.databinding.TallSearchBarBindingImpl;

/**
 * Maps this module's one binding layout, tall_search_bar, and its root tag to its binding class.
 * The layout has no variables.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    private static final String TAG = "layout/tall_search_bar_0";

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId != R.layout.tall_search_bar) return null;
        Object tag = view.getTag();
        if (tag == null) throw new RuntimeException("view must have a tag");
        if (TAG.equals(tag)) return new TallSearchBarBindingImpl(component, view);
        throw new IllegalArgumentException("The tag for tall_search_bar is invalid. Received: " + tag);
    }

    /** The layout has one root view, so this never returns a binding; it only enforces the tag rule. */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        if (views != null && views.length != 0 && layoutId == R.layout.tall_search_bar && views[0].getTag() == null) {
            throw new RuntimeException("view must have a tag");
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return TAG.equals(tag) ? R.layout.tall_search_bar : 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        return localId == 0 ? "_all" : null;
    }
}
