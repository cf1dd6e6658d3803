/*
 * Wraps the activity_email_signup layout: a LinearLayout root, three DinarOneEditText inputs and
 * one DinarOneTextView. Both inflate overloads end in bind, and callers can also pass an already
 * inflated view to bind directly. bind looks up every child once, so the final public fields hold
 * the same view instances the screen shows for the object's whole life.
 */
package com.lanlelor.android.basirly.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.widgets.DinarOneEditText;
import com.lanlelor.android.widgets.DinarOneTextView;

public final class ActivityEmailSignupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final DinarOneEditText confirmPassword;

  @NonNull
  public final DinarOneEditText email;

  @NonNull
  public final DinarOneEditText password;

  @NonNull
  public final DinarOneTextView signUp;

  /**
   * Private, so bind is the only way to create an instance, and bind has already checked that
   * every view exists.
   */
  private ActivityEmailSignupBinding(@NonNull LinearLayout rootView,
      @NonNull DinarOneEditText confirmPassword, @NonNull DinarOneEditText email,
      @NonNull DinarOneEditText password, @NonNull DinarOneTextView signUp) {
    this.rootView = rootView;
    this.confirmPassword = confirmPassword;
    this.email = email;
    this.password = password;
    this.signUp = signUp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEmailSignupBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmailSignupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when the caller asked to attach, so parent only supplies layout
    // params here; the addView below does the attaching.
    View root = inflater.inflate(R.layout.activity_email_signup, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmailSignupBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    missingId: {
      id = R.id.confirm_password;
      DinarOneEditText confirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (confirmPassword == null) {
        break missingId;
      }

      id = R.id.email;
      DinarOneEditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.password;
      DinarOneEditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.sign_up;
      DinarOneTextView signUp = ViewBindings.findChildViewById(rootView, id);
      if (signUp == null) {
        break missingId;
      }

      // Assumes the layout's root is a LinearLayout; any other root type throws ClassCastException
      // here.
      return new ActivityEmailSignupBinding((LinearLayout) rootView, confirmPassword, email,
          password, signUp);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
