/*
 * Maps this package's layouts and binding variable ids to binding classes and names. No layouts
 * are registered here, so both getDataBinder methods return null and getLayoutId returns 0. Name
 * lookups come from InnerBrLookup. collectDependencies lists twelve further mappers: one from the
 * androidx base adapters library and eleven from com.ralnotor.troposphere packages.
 */
package com.ralnotor.troposphere.clinad;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Created empty, so get returns SparseIntArray's default 0 for every layout id and the tag
   * checks below cannot throw.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    if (INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0 && view.getTag() == null) {
      throw new RuntimeException("view must have a tag");
    }
    // A null result means this mapper has no binding for layoutId.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // The null and length checks keep views[0] from being read on a null or empty array.
    if (views != null && views.length != 0 && INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0
        && views[0].getTag() == null) {
      throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag yields 0 at once, the same value returned for any tag missing from the map.
    if (tag == null) {
      return 0;
    }
    // sKeys starts empty and nothing here adds to it, so every non-null tag also ends at 0.
    Integer layoutId = InnerLayoutIdLookup.sKeys.get(tag);
    return layoutId != null ? layoutId.intValue() : 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get gives the name for a known id, for example 2 gives "data", and null for any
    // id outside 0 to 4.
    return InnerBrLookup.sKeys.get(localId);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 12 matches the twelve mappers added below.
    ArrayList<DataBinderMapper> result = new ArrayList<>(12);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.actionbar.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.drugmonograph.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.haymarketheaderview.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.html.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.modaltropo.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.novosearchprovider.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.thoughtindustries.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.thoughtindustrieslogin.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.thoughtindustriesstore.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.tropo.DataBinderMapperImpl());
    return result;
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<>(0);
  }

  private static class InnerBrLookup {
    /**
     * Mirrors the constants in BR, id to name, so the two tables must change together.
     */
    static final SparseArray<String> sKeys = new SparseArray<>(5);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "controller");
      sKeys.put(2, "data");
      sKeys.put(3, "env");
      sKeys.put(4, "handler");
    }
  }
}
