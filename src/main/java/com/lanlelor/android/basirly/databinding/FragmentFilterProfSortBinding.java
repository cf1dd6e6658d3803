/*
 * Abstract data-binding base for the sort options screen. It exposes the back button, four radio
 * options, the reset text and their radio group as final fields, and it holds the bindable view
 * model. Concrete subclasses pass the views in through the constructor and implement setViewModel.
 * The static inflate methods build an instance from the sort layout without a parent.
 */
package com.lanlelor.android.basirly.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.model.SelectProfViewModel;
import com.lanlelor.android.widgets.FrutigerLtArabic55RomanTextView;

public abstract class FragmentFilterProfSortBinding extends ViewDataBinding {
  @NonNull
  public final ImageView backButton;

  @NonNull
  public final RadioButton sortOptionFour;

  @NonNull
  public final RadioButton sortOptionTwo;

  @NonNull
  public final RadioButton sortOptionOne;

  @NonNull
  public final RadioButton sortOptionThree;

  @NonNull
  public final FrutigerLtArabic55RomanTextView resetFilter;

  @NonNull
  public final RadioGroup sortGroup;

  @Bindable
  protected SelectProfViewModel mViewModel;

  protected FragmentFilterProfSortBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView backButton, RadioButton sortOptionFour, RadioButton sortOptionTwo,
      RadioButton sortOptionOne, RadioButton sortOptionThree,
      FrutigerLtArabic55RomanTextView resetFilter, RadioGroup sortGroup) {
    // The local field count goes straight to ViewDataBinding; the subclasses shown pass 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.backButton = backButton;
    this.sortOptionFour = sortOptionFour;
    this.sortOptionTwo = sortOptionTwo;
    this.sortOptionOne = sortOptionOne;
    this.sortOptionThree = sortOptionThree;
    this.resetFilter = resetFilter;
    this.sortGroup = sortGroup;
  }

  /**
   * Implementations store the model and may schedule a rebind; the value may be null.
   */
  public abstract void setViewModel(@Nullable SelectProfViewModel viewModel);

  @NonNull
  public static FragmentFilterProfSortBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses the app-wide default DataBindingComponent from DataBindingUtil.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentFilterProfSortBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with a null parent and no attach, so the caller must add the returned binding's
    // root to a view hierarchy itself.
    return ViewDataBinding.<FragmentFilterProfSortBinding>inflateInternal(inflater, R.layout.fragment_filter_prof_sort, null, false, component);
  }
}
