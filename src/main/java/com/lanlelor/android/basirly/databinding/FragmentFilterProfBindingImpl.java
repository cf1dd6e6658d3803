/*
 * Connects the filter fragment's layout to typed view fields. Eleven views are listed with ids.
 * Together with the root they fill a 12-slot array, and the private constructor hands that array
 * to the base class. No layout expression reads any variable here, so executeBindings only clears
 * the dirty flags, and setViewModel just stores its argument. The dirty flags are read and written
 * only under the binding's own lock.
 */
package com.lanlelor.android.basirly.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanlelor.android.basirly.R;

public class FragmentFilterProfBindingImpl extends FragmentFilterProfBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Maps each view id to its slot in the array filled by mapBindings. Slot 0 is the root
        // layout, so the listed slots run from 1 to 11.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.reset_filter, 1);
        sViewsWithIds.put(R.id.filter_prof_available, 2);
        sViewsWithIds.put(R.id.filter_prof_favourites, 3);
        sViewsWithIds.put(R.id.filter_prof_discounted, 4);
        sViewsWithIds.put(R.id.available_mins_parent, 5);
        sViewsWithIds.put(R.id.filter_available_mins, 6);
        sViewsWithIds.put(R.id.sort_by_parent_view, 7);
        sViewsWithIds.put(R.id.filter_sort_by, 8);
        sViewsWithIds.put(R.id.filter_sort_by_value, 9);
        sViewsWithIds.put(R.id.price_range_text, 10);
        sViewsWithIds.put(R.id.filter_range_slider, 11);
    }
    // views
    @NonNull
    private final androidx.appcompat.widget.LinearLayoutCompat rootLayout;

    public FragmentFilterProfBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 12 slots cover the root at index 0 plus the eleven views listed in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private FragmentFilterProfBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The cast order must follow the base constructor's parameter order, not the slot order.
        // For example, slot 5 (available_mins_parent) comes first and slot 1 (reset_filter) comes
        // tenth. A local field count of 0 means no observable fields are tracked, which is why
        // onFieldChange always returns false.
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[5]
            , (android.widget.ToggleButton) bindings[6]
            , (android.widget.ToggleButton) bindings[2]
            , (android.widget.ToggleButton) bindings[4]
            , (android.widget.ToggleButton) bindings[3]
            , (com.google.android.material.slider.RangeSlider) bindings[11]
            , (com.lanlelor.android.widgets.FrutigerLtArabic65BoldTextView) bindings[8]
            , (com.lanlelor.android.widgets.FrutigerLtArabic55RomanTextView) bindings[9]
            , (com.lanlelor.android.widgets.FrutigerLtArabic65BoldTextView) bindings[10]
            , (com.lanlelor.android.widgets.FrutigerLtArabic55RomanTextView) bindings[1]
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[7]
            );
        this.rootLayout = (androidx.appcompat.widget.LinearLayoutCompat) bindings[0];
        // Clears the tag the root carried for binding once the views have been mapped.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces any earlier bits with only the 0x2 bit. hasPendingBindings then reports
                // true until executeBindings resets the flags to 0.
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
        // Variable id 1 is the only one accepted. Any other id leaves the binding unchanged and
        // returns false.
        if (1 == variableId) {
            setViewModel((com.lanlelor.android.model.SelectProfViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.lanlelor.android.model.SelectProfViewModel ViewModel) {
        // Sets no dirty bit and requests no rebind, since no expression in this binding reads the
        // view model.
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // With nothing to bind, zeroing the flags is the whole pass; afterwards
            // hasPendingBindings returns false.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
