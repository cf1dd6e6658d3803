/*
 * Binds the sort options layout in a variant where the reset text sits in slot 5 and the back
 * button in slot 6. The constructor maps eight slots, clears binding tags and builds four Runnable
 * callbacks with ids 1 to 4. The first binding pass, driven by the 0x2 flag from invalidateAll,
 * attaches them to the radio buttons through FilterProfSortFragment.setOnSortOptionClick. When a
 * callback runs, onCallbackRun forwards the matching radio button to the current view model. A
 * view model set later is picked up at tap time without reattaching anything.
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

public class FragmentFilterProfSortBindingArImpl extends FragmentFilterProfSortBinding implements com.lanlelor.android.basirly.generated.callback.Runnable.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Only the three id-addressed views are listed here. Slots 1 to 4 go to the radio buttons,
        // whose binding tags the constructor clears.
        sViewsWithIds.put(R.id.reset_filter, 5);
        sViewsWithIds.put(R.id.back_button, 6);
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

    public FragmentFilterProfSortBindingArImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 8 slots: the root at 0, the four radio buttons at 1 to 4, and the three listed views at
        // 5 to 7.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private FragmentFilterProfSortBindingArImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // In this variant slot 6 becomes backButton and slot 5 becomes resetFilter. Swapping these
        // indices would put each view into the other's field and fail on the casts.
        super(bindingComponent, root, 0
            , (ImageView) bindings[6]
            , (RadioButton) bindings[4]
            , (RadioButton) bindings[2]
            , (RadioButton) bindings[1]
            , (RadioButton) bindings[3]
            , (FrutigerLtArabic55RomanTextView) bindings[5]
            , (RadioGroup) bindings[7]
            );
        // These four radio buttons are the views that carried binding tags. Clearing the tags
        // after mapping leaves them free for other use.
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
                // 0x2 is the only bit executeBindings checks, so listeners are attached only after
                // a full invalidation, not after setViewModel.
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
        // Variable id 1 is the view model. Any other id is rejected with false.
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
            // Sets bit 0x1. executeBindings does not act on it, so listeners are not reattached,
            // and taps read mViewModel when they happen.
            mDirtyFlags |= 0x1L;
        }
        // Notifies any callbacks registered on this binding that property 1 changed before the
        // rebind is scheduled.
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
            // Takes a snapshot and clears the flags in one locked step. A flag set while the views
            // are being bound then triggers a fresh pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // For example, right after construction the flags are 0x2 and all four listeners are
        // attached. If only setViewModel has run since the last pass, the flags are 0x1 and this
        // block is skipped.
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
                // The field is read once into a local. If no view model has been set, the tap is
                // dropped.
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
