/*
 * Holds the views of the call-me-back list screen: a text shown when there is nothing to list and
 * a RecyclerView. inflate always inflates the layout detached, adds it to the parent only when
 * asked, and then passes the root to bind. bind looks the views up in order and throws a
 * NullPointerException naming the first one it cannot find.
 */
package com.lanlelor.android.basirly.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.widgets.DinarOneTextView;

public final class FragmentProfCallMeBackBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final DinarOneTextView emptyText;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentProfCallMeBackBinding(@NonNull ConstraintLayout rootView,
      @NonNull DinarOneTextView emptyText, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.emptyText = emptyText;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfCallMeBackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach false lets the inflater use the parent's layout params while
    // attaching is done below.
    View root = inflater.inflate(R.layout.fragment_prof_call_me_back, parent, false);
    if (attachToParent) {
      // If attachToParent is true, parent must not be null, or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfCallMeBackBinding bind(@NonNull View rootView) {
    // looks up each required view; the first one missing is reported by its resource name
    int id;
    // Each failed lookup breaks out of this labelled block with id still holding that lookup's
    // resource id, which the code after the block uses for the message.
    missingId: {
      id = R.id.empty_text;
      DinarOneTextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new FragmentProfCallMeBackBinding((ConstraintLayout) rootView, emptyText,
          recyclerView);
    }
    // getResourceName turns the failed id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
