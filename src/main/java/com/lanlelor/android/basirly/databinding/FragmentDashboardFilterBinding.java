/*
 * Declares the data-binding type for the fragment_dashboard_filter layout: four ToggleButtons, a
 * reset text, a show-results text and a DashboardViewModel slot. The class is abstract. inflate
 * asks the data binding library to build the concrete binding for the layout, and that binding's
 * constructor fills these fields.
 */
package com.lanlelor.android.basirly.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.model.DashboardViewModel;
import com.lanlelor.android.widgets.FrutigerLtArabic55RomanTextView;
import com.lanlelor.android.widgets.FrutigerLtArabic65BoldTextView;

public abstract class FragmentDashboardFilterBinding extends ViewDataBinding {
  @NonNull
  public final ToggleButton filterClosed;

  @NonNull
  public final ToggleButton filterGeneral;

  @NonNull
  public final ToggleButton filterPending;

  @NonNull
  public final ToggleButton filterRejected;

  @NonNull
  public final FrutigerLtArabic55RomanTextView resetFilter;

  @NonNull
  public final FrutigerLtArabic65BoldTextView showResults;

  /**
   * The subclass sets this through setViewModel or setVariable; it stays null until one of them is
   * called.
   */
  protected DashboardViewModel mViewModel;

  protected FragmentDashboardFilterBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ToggleButton filterClosed, ToggleButton filterGeneral, ToggleButton filterPending,
      ToggleButton filterRejected, FrutigerLtArabic55RomanTextView resetFilter,
      FrutigerLtArabic65BoldTextView showResults) {
    // The base class uses _localFieldCount to size its table of observed fields; the subclass
    // passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.filterClosed = filterClosed;
    this.filterGeneral = filterGeneral;
    this.filterPending = filterPending;
    this.filterRejected = filterRejected;
    this.resetFilter = resetFilter;
    this.showResults = showResults;
  }

  @NonNull
  public static FragmentDashboardFilterBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses the process-wide default DataBindingComponent, which is null unless the app set one.
    return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentDashboardFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Always inflates detached with no parent, so the root gets no container layout params and
    // callers must attach it themselves.
    return ViewDataBinding.<FragmentDashboardFilterBinding>inflateInternal(inflater, R.layout.fragment_dashboard_filter, null, false, component);
  }
}
