/*
 * Binds the sort options layout in the variant where the back button takes slot 5 and the reset
 * text slot 6. The constructor maps eight slots, clears binding tags and creates four Runnable
 * callbacks numbered 1 to 4. On the first binding pass, triggered by the 0x2 bit that
 * invalidateAll sets, executeBindings hands each callback to
 * FilterProfSortFragment.setOnSortOptionClick with its radio button. When a callback fires,
 * onCallbackRun passes the matching radio button to whatever view model is set at that moment.
 */
package com.lanlelor.android.basirly.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.model.SelectProfViewModel;
import com.lanlelor.android.widgets.FrutigerLtArabic55RomanTextView;

public class FragmentFilterProfSortBindingImpl extends FragmentFilterProfSortBinding implements com.lanlelor.android.basirly.generated.callback.Runnable.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Only back_button, reset_filter and sort_group are found by id. Slots 1 to 4 hold the
        // radio buttons, whose binding tags are cleared in the constructor.
        sViewsWithIds.put(R.id.back_button, 5);
        sViewsWithIds.put(R.id.reset_filter, 6);
        sViewsWithIds.put(R.id.sort_group, 7);
    }
    // views
    @NonNull
    private final androidx.appcompat.widget.LinearLayoutCompat rootLayout;
    // listeners
    private final java.lang.Runnable optionThreeListener;
    private final java.lang.Runnable optionFourListener;
    private final java.lang.Runnable optionOneListener;
    private final java.lang.Runnable optionTwoListener;

    public FragmentFilterProfSortBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The eight slots are the root at 0, four radio buttons at 1 to 4, and the three listed
        // views at 5 to 7.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private FragmentFilterProfSortBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Here slot 5 is cast to the back button's ImageView and slot 6 to the reset text. The
        // casts must follow the base constructor's parameter order and the sViewsWithIds indices
        // above.
        super(bindingComponent, root, 0
            , (ImageView) bindings[5]
            , (RadioButton) bindings[4]
            , (RadioButton) bindings[2]
            , (RadioButton) bindings[1]
            , (RadioButton) bindings[3]
            , (FrutigerLtArabic55RomanTextView) bindings[6]
            , (RadioGroup) bindings[7]
            );
        // Removes the binding tags from the four mapped radio buttons once their references are
        // held in fields.
        this.sortOptionFour.setTag(null);
        this.sortOptionTwo.setTag(null);
        this.sortOptionOne.setTag(null);
        this.sortOptionThree.setTag(null);
        this.rootLayout = (androidx.appcompat.widget.LinearLayoutCompat) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // listeners
        optionThreeListener = new com.lanlelor.android.basirly.generated.callback.Runnable(this, 3);
        optionFourListener = new com.lanlelor.android.basirly.generated.callback.Runnable(this, 4);
        optionOneListener = new com.lanlelor.android.basirly.generated.callback.Runnable(this, 1);
        optionTwoListener = new com.lanlelor.android.basirly.generated.callback.Runnable(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only bit 0x2, the bit executeBindings tests before attaching the option
                // listeners.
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
        // Id 1 is the view model variable. Other ids leave the binding unchanged and return false.
        if (1 == variableId) {
            setViewModel((com.lanlelor.android.model.SelectProfViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.lanlelor.android.model.SelectProfViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x1 records the view model change. It does not cause listeners to be reattached,
            // because taps read mViewModel when they fire.
            mDirtyFlags |= 0x1L;
        }
        // Tells callbacks registered on this binding that property 1 changed, then schedules a
        // rebind.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copies and zeroes the flags under the lock. A flag set during this pass then
            // schedules another pass instead of being cleared unseen.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // For example, flags of 0x2 after construction attach all four listeners. Flags of 0x3,
        // after invalidateAll followed by setViewModel, do the same, while 0x1 alone does nothing.
        if ((dirtyFlags & 0x2L) != 0) {
                com.lanlelor.android.fragments.FilterProfSortFragment.setOnSortOptionClick(this.sortOptionFour, optionFourListener);
                com.lanlelor.android.fragments.FilterProfSortFragment.setOnSortOptionClick(this.sortOptionTwo, optionTwoListener);
                com.lanlelor.android.fragments.FilterProfSortFragment.setOnSortOptionClick(this.sortOptionOne, optionOneListener);
                com.lanlelor.android.fragments.FilterProfSortFragment.setOnSortOptionClick(this.sortOptionThree, optionThreeListener);
        }
    }

    // forwards a tapped sort option, identified by its callback id, to the view model
    @Override
    public final void onCallbackRun(int sourceId) {
        switch (sourceId) {
            case 1: {
                // Copying to a local keeps the null check and the call on the same object. With no
                // view model set, the tap has no effect.
                SelectProfViewModel viewModel = this.mViewModel;
                if (viewModel != null) {
                    viewModel.selectSortOption(this.sortOptionOne);
                }
                break;
            }
            case 2: {
                SelectProfViewModel viewModel = this.mViewModel;
                if (viewModel != null) {
                    viewModel.selectSortOption(this.sortOptionTwo);
                }
                break;
            }
            case 3: {
                SelectProfViewModel viewModel = this.mViewModel;
                if (viewModel != null) {
                    viewModel.selectSortOption(this.sortOptionThree);
                }
                break;
            }
            case 4: {
                SelectProfViewModel viewModel = this.mViewModel;
                if (viewModel != null) {
                    viewModel.selectSortOption(this.sortOptionFour);
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
