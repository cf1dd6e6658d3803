/*
 * Wraps the activity_prof_home_page layout: a ConstraintLayout root, a BottomNavigationView and a
 * FrutigerLtArabic65BoldTextView. container is not looked up like the other children. It is the
 * root itself, so container and getRoot() return the same view. Inflation always passes through
 * bind, which throws a NullPointerException naming the first of the two looked-up ids it cannot
 * find.
 */
package com.lanlelor.android.basirly.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.widgets.FrutigerLtArabic65BoldTextView;

public final class ActivityProfHomePageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final BottomNavigationView navView;

  @NonNull
  public final FrutigerLtArabic65BoldTextView videoLayout;

  /**
   * bind passes the same object as rootView and container, so both fields refer to one view.
   */
  private ActivityProfHomePageBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull BottomNavigationView navView,
      @NonNull FrutigerLtArabic65BoldTextView videoLayout) {
    this.rootView = rootView;
    this.container = container;
    this.navView = navView;
    this.videoLayout = videoLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfHomePageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfHomePageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and, when attachToParent is true, adds the root to parent afterward;
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.activity_prof_home_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfHomePageBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    missingId: {
      // The root is cast before any lookup, so a root that is not a ConstraintLayout throws
      // ClassCastException even when all children exist.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.nav_view;
      BottomNavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.video_layout;
      FrutigerLtArabic65BoldTextView videoLayout = ViewBindings.findChildViewById(rootView, id);
      if (videoLayout == null) {
        break missingId;
      }

      return new ActivityProfHomePageBinding((ConstraintLayout) rootView, container, navView,
          videoLayout);
    }
    // For example, if nav_view is missing, id is still R.id.nav_view and video_layout is never
    // searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
