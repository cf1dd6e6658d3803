/*
 * Holds the views of the progress dialog shown while a call is being triggered: remaining time
 * text, user image and user name. inflate inflates the layout detached, adds it to the parent only
 * when attachToParent is true, and then calls bind. bind finds the three views in a fixed order
 * and returns a binding only if all of them exist. Otherwise it throws a NullPointerException that
 * names the first missing view.
 */
package com.lanlelor.android.basirly.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.widgets.DinarOneTextView;

public final class ProfCallTriggerProgressDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final DinarOneTextView timeRemaining;

  @NonNull
  public final ImageView userImage;

  @NonNull
  public final TextView userName;

  private ProfCallTriggerProgressDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull DinarOneTextView timeRemaining, @NonNull ImageView userImage,
      @NonNull TextView userName) {
    this.rootView = rootView;
    this.timeRemaining = timeRemaining;
    this.userImage = userImage;
    this.userName = userName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfCallTriggerProgressDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false but a real parent gives the root layout params from the parent;
    // the parent is then added to only when requested.
    View root = inflater.inflate(R.layout.prof_call_trigger_progress_dialog, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent set to true makes this call throw a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfCallTriggerProgressDialogBinding bind(@NonNull View rootView) {
    // looks up each required view; the first one missing is reported by its resource name
    int id;
    // Each lookup sets id before searching, so breaking out of this block leaves id pointing at
    // the view that was not found. For example, a layout without user_name reaches the throw with
    // id equal to R.id.user_name.
    missingId: {
      id = R.id.time_remaining;
      DinarOneTextView timeRemaining = ViewBindings.findChildViewById(rootView, id);
      if (timeRemaining == null) {
        break missingId;
      }

      id = R.id.user_image;
      ImageView userImage = ViewBindings.findChildViewById(rootView, id);
      if (userImage == null) {
        break missingId;
      }

      id = R.id.user_name;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      return new ProfCallTriggerProgressDialogBinding((ConstraintLayout) rootView, timeRemaining,
          userImage, userName);
    }
    // Converts the failed id to its resource name so the exception names the missing view rather
    // than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
