/*
 * Concrete binding for fragment_dashboard_filter. The static table gives each child id a slot.
 * mapBindings walks the inflated tree once into a seven-slot array with the root at slot 0, and
 * the constructor passes slots 1–6 into the parent type's fields. No expressions are bound, so
 * executeBindings only clears the dirty bits that invalidateAll sets.
 */
package com.lanlelor.android.basirly.databinding;

import android.view.View;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanlelor.android.basirly.R;

public class FragmentDashboardFilterBindingImpl extends FragmentDashboardFilterBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Slot numbers must match the indexes read in the private constructor; for example,
        // filter_closed is stored at 5, and bindings[5] becomes filterClosed.
        sViewsWithIds.put(R.id.reset_filter, 1);
        sViewsWithIds.put(R.id.filter_general, 2);
        sViewsWithIds.put(R.id.filter_pending, 3);
        sViewsWithIds.put(R.id.filter_rejected, 4);
        sViewsWithIds.put(R.id.filter_closed, 5);
        sViewsWithIds.put(R.id.show_results, 6);
    }
    // views
    @NonNull
    private final androidx.appcompat.widget.LinearLayoutCompat mboundView0;

    public FragmentDashboardFilterBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 7 is the array length: the root at slot 0 plus the six ids registered above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentDashboardFilterBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ToggleButton) bindings[5]
            , (ToggleButton) bindings[2]
            , (ToggleButton) bindings[3]
            , (ToggleButton) bindings[4]
            , (com.lanlelor.android.widgets.FrutigerLtArabic55RomanTextView) bindings[1]
            , (com.lanlelor.android.widgets.FrutigerLtArabic65BoldTextView) bindings[6]
            );
        this.mboundView0 = (androidx.appcompat.widget.LinearLayoutCompat) bindings[0];
        // Clears any tag on the root view; setRootTag then stores this binding on the root so it
        // can be found from the view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any nonzero value makes hasPendingBindings report true until executeBindings
                // resets it to 0.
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
        // 1 is the only variable id accepted; any other id returns false and leaves the binding
        // unchanged.
        if (1 == variableId) {
            setViewModel((com.lanlelor.android.model.DashboardViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.lanlelor.android.model.DashboardViewModel ViewModel) {
        // Only stores the model: it sets no dirty bit and requests no rebind, and executeBindings
        // reads nothing from it.
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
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
