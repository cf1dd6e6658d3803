/*
 * Declares the data-binding type for the fragment_filter_prof layout. It holds four filter
 * ToggleButtons, a RangeSlider with its price label, a sort-by row with two texts, a reset text,
 * two LinearLayoutCompat containers and a SelectProfViewModel slot. The abstract class only stores
 * these references. inflate has the data binding library create the concrete binding for the
 * layout, and its constructor supplies each view. All view fields are final, so each is set
 * exactly once during that construction.
 */
package com.lanlelor.android.basirly.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.slider.RangeSlider;
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.model.SelectProfViewModel;
import com.lanlelor.android.widgets.FrutigerLtArabic55RomanTextView;
import com.lanlelor.android.widgets.FrutigerLtArabic65BoldTextView;

public abstract class FragmentFilterProfBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayoutCompat availableMinsParent;

  @NonNull
  public final ToggleButton filterAvailableMins;

  @NonNull
  public final ToggleButton filterProfAvailable;

  @NonNull
  public final ToggleButton filterProfDiscounted;

  @NonNull
  public final ToggleButton filterProfFavourites;

  @NonNull
  public final RangeSlider filterRangeSlider;

  @NonNull
  public final FrutigerLtArabic65BoldTextView filterSortBy;

  @NonNull
  public final FrutigerLtArabic55RomanTextView filterSortByValue;

  @NonNull
  public final FrutigerLtArabic65BoldTextView priceRangeText;

  @NonNull
  public final FrutigerLtArabic55RomanTextView resetFilter;

  @NonNull
  public final LinearLayoutCompat sortByParentView;

  /**
   * Holds the model passed to setViewModel or setVariable; it stays null until one of them is
   * called.
   */
  protected SelectProfViewModel mViewModel;

  protected FragmentFilterProfBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayoutCompat availableMinsParent, ToggleButton filterAvailableMins,
      ToggleButton filterProfAvailable, ToggleButton filterProfDiscounted,
      ToggleButton filterProfFavourites, RangeSlider filterRangeSlider,
      FrutigerLtArabic65BoldTextView filterSortBy, FrutigerLtArabic55RomanTextView filterSortByValue,
      FrutigerLtArabic65BoldTextView priceRangeText, FrutigerLtArabic55RomanTextView resetFilter,
      LinearLayoutCompat sortByParentView) {
    // The base class sizes its observed-field table from _localFieldCount; the concrete subclass
    // passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.availableMinsParent = availableMinsParent;
    this.filterAvailableMins = filterAvailableMins;
    this.filterProfAvailable = filterProfAvailable;
    this.filterProfDiscounted = filterProfDiscounted;
    this.filterProfFavourites = filterProfFavourites;
    this.filterRangeSlider = filterRangeSlider;
    this.filterSortBy = filterSortBy;
    this.filterSortByValue = filterSortByValue;
    this.priceRangeText = priceRangeText;
    this.resetFilter = resetFilter;
    this.sortByParentView = sortByParentView;
  }

  @NonNull
  public static FragmentFilterProfBinding inflate(@NonNull LayoutInflater inflater) {
    // Falls back to the app-wide default DataBindingComponent, which is null when none was set.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentFilterProfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attach, so callers must add the returned root to a container
    // themselves.
    return ViewDataBinding.<FragmentFilterProfBinding>inflateInternal(inflater, R.layout.fragment_filter_prof, null, false, component);
  }
}
