/*
 * Maps layout resource ids to binding classes for three filter fragment layouts. It uses the tag
 * on the root view to choose between the Arabic (layout-ar) and the default binding.
 * INTERNAL_LAYOUT_ID_LOOKUP turns a resource id into a small local constant used by the switch in
 * getDataBinder. The two inner lookup classes answer the reverse questions: tag to layout id, and
 * binding id to property name. Layouts not listed here yield null, and collectDependencies names
 * the base-adapters mapper as an extra mapper.
 */
package com.lanlelor.android.basirly;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanlelor.android.basirly.databinding.FragmentDashboardFilterBindingImpl;
import com.lanlelor.android.basirly.databinding.FragmentFilterProfBindingArImpl;
import com.lanlelor.android.basirly.databinding.FragmentFilterProfBindingImpl;
import com.lanlelor.android.basirly.databinding.FragmentFilterProfSortBindingArImpl;
import com.lanlelor.android.basirly.databinding.FragmentFilterProfSortBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_FRAGMENTDASHBOARDFILTER = 1;

  private static final int LAYOUT_FRAGMENTFILTERPROF = 2;

  private static final int LAYOUT_FRAGMENTFILTERPROFSORT = 3;

  /**
   * SparseIntArray.get returns 0 for absent keys, so the local constants start at 1 and 0 means
   * "not one of our layouts".
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_dashboard_filter, LAYOUT_FRAGMENTDASHBOARDFILTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_filter_prof, LAYOUT_FRAGMENTFILTERPROF);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_filter_prof_sort, LAYOUT_FRAGMENTFILTERPROFSORT);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: fragment_filter_prof maps to 2, and a root tag of
    // "layout-ar/fragment_filter_prof_0" then selects FragmentFilterProfBindingArImpl.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A listed layout whose root lacks a tag is an error rather than a null result, since the
      // tag is the only way to pick a variant.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTDASHBOARDFILTER: {
          if ("layout/fragment_dashboard_filter_0".equals(tag)) {
            return new FragmentDashboardFilterBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_dashboard_filter is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTFILTERPROF: {
          if ("layout-ar/fragment_filter_prof_0".equals(tag)) {
            return new FragmentFilterProfBindingArImpl(component, view);
          }
          if ("layout/fragment_filter_prof_0".equals(tag)) {
            return new FragmentFilterProfBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_filter_prof is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTFILTERPROFSORT: {
          if ("layout-ar/fragment_filter_prof_sort_0".equals(tag)) {
            return new FragmentFilterProfSortBindingArImpl(component, view);
          }
          if ("layout/fragment_filter_prof_sort_0".equals(tag)) {
            return new FragmentFilterProfSortBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_filter_prof_sort is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    /**
     * Binding property ids: 0 is the catch-all entry and 1 is viewModel.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "viewModel");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Five tags: one for the dashboard filter, plus an Arabic and a default tag for each prof
     * filter layout.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(5);

    static {
      sKeys.put("layout/fragment_dashboard_filter_0", R.layout.fragment_dashboard_filter);
      sKeys.put("layout-ar/fragment_filter_prof_0", R.layout.fragment_filter_prof);
      sKeys.put("layout/fragment_filter_prof_0", R.layout.fragment_filter_prof);
      sKeys.put("layout-ar/fragment_filter_prof_sort_0", R.layout.fragment_filter_prof_sort);
      sKeys.put("layout/fragment_filter_prof_sort_0", R.layout.fragment_filter_prof_sort);
    }
  }
}
