/*
 * Concrete binding for fragment_filter_prof. The static table gives each of eleven child ids a
 * slot. mapBindings scans the inflated tree into a twelve-slot array with the root at slot 0, and
 * the private constructor hands slots 1–11 to the parent type in the parent's parameter order,
 * which differs from slot order. State is a single dirty-flag long: invalidateAll marks it,
 * requestRebind schedules executeBindings, and executeBindings clears it because no layout
 * expressions are bound.
 */
package com.lanlelor.android.basirly.databinding;

import android.view.View;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanlelor.android.basirly.R;

public class FragmentFilterProfBindingArImpl extends FragmentFilterProfBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Each slot number here must match the index cast in the constructor below; if they are
        // swapped, a field gets the wrong view or the cast fails.
        sViewsWithIds.put(R.id.reset_filter, 1);
        sViewsWithIds.put(R.id.filter_prof_available, 2);
        sViewsWithIds.put(R.id.filter_prof_favourites, 3);
        sViewsWithIds.put(R.id.filter_prof_discounted, 4);
        sViewsWithIds.put(R.id.available_mins_parent, 5);
        sViewsWithIds.put(R.id.filter_available_mins, 6);
        sViewsWithIds.put(R.id.sort_by_parent_view, 7);
        sViewsWithIds.put(R.id.filter_sort_by_value, 8);
        sViewsWithIds.put(R.id.filter_sort_by, 9);
        sViewsWithIds.put(R.id.price_range_text, 10);
        sViewsWithIds.put(R.id.filter_range_slider, 11);
    }
    // views
    @NonNull
    private final androidx.appcompat.widget.LinearLayoutCompat mboundView0;

    public FragmentFilterProfBindingArImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 12 slots: the root at 0 plus the eleven ids registered above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private FragmentFilterProfBindingArImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the parent constructor's order, not slot order: available_mins_parent
        // is slot 5 and comes first, while reset_filter, slot 1, is the tenth argument.
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[5]
            , (ToggleButton) bindings[6]
            , (ToggleButton) bindings[2]
            , (ToggleButton) bindings[4]
            , (ToggleButton) bindings[3]
            , (com.google.android.material.slider.RangeSlider) bindings[11]
            , (com.lanlelor.android.widgets.FrutigerLtArabic65BoldTextView) bindings[9]
            , (com.lanlelor.android.widgets.FrutigerLtArabic55RomanTextView) bindings[8]
            , (com.lanlelor.android.widgets.FrutigerLtArabic65BoldTextView) bindings[10]
            , (com.lanlelor.android.widgets.FrutigerLtArabic55RomanTextView) bindings[1]
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[7]
            );
        this.mboundView0 = (androidx.appcompat.widget.LinearLayoutCompat) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Requests one pass of executeBindings after construction, which here only resets the
        // flags.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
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
        // Only variable id 1 is accepted and routed to setViewModel; every other id returns false.
        if (1 == variableId) {
            setViewModel((com.lanlelor.android.model.SelectProfViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.lanlelor.android.model.SelectProfViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, since _localFieldCount is 0, so no field change can
        // trigger a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
