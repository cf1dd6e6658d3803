/*
 * Wraps the activity_phone_signup layout, rooted at a LinearLayoutCompat and holding a
 * PhoneInputView, a continue control, three DinarOneBoldTextView login options, a KhayalTextView
 * and a terms text. Both inflate overloads pass into bind, which looks up all seven children in a
 * fixed order. It builds the binding only if every one is found. The fields never change after
 * construction, so screens can read them at any time without null checks.
 */
package com.lanlelor.android.basirly.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.widgets.DinarOneBoldTextView;
import com.lanlelor.android.widgets.DinarOneTextView;
import com.lanlelor.android.widgets.KhayalTextView;
import com.lanlelor.android.widgets.PhoneInputView;

public final class ActivityPhoneSignupBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final DinarOneBoldTextView appleLogin;

  @NonNull
  public final DinarOneBoldTextView emailLogin;

  @NonNull
  public final DinarOneBoldTextView googleLogin;

  @NonNull
  public final KhayalTextView loginParent;

  @NonNull
  public final PhoneInputView phoneInputView;

  @NonNull
  public final DinarOneBoldTextView phoneSignupContinue;

  @NonNull
  public final DinarOneTextView terms;

  /**
   * Only bind calls this, after checking each argument against null.
   */
  private ActivityPhoneSignupBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull DinarOneBoldTextView appleLogin, @NonNull DinarOneBoldTextView emailLogin,
      @NonNull DinarOneBoldTextView googleLogin, @NonNull KhayalTextView loginParent,
      @NonNull PhoneInputView phoneInputView, @NonNull DinarOneBoldTextView phoneSignupContinue,
      @NonNull DinarOneTextView terms) {
    this.rootView = rootView;
    this.appleLogin = appleLogin;
    this.emailLogin = emailLogin;
    this.googleLogin = googleLogin;
    this.loginParent = loginParent;
    this.phoneInputView = phoneInputView;
    this.phoneSignupContinue = phoneSignupContinue;
    this.terms = terms;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhoneSignupBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for detached inflation: no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhoneSignupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can build layout params for the root; the branch below
    // does the attaching and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_phone_signup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhoneSignupBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    missingId: {
      // Lookups run in this order: if both email_login and terms were absent, id would still hold
      // R.id.email_login when the block breaks, so only that name would appear in the message.
      id = R.id.apple_login;
      DinarOneBoldTextView appleLogin = ViewBindings.findChildViewById(rootView, id);
      if (appleLogin == null) {
        break missingId;
      }

      id = R.id.email_login;
      DinarOneBoldTextView emailLogin = ViewBindings.findChildViewById(rootView, id);
      if (emailLogin == null) {
        break missingId;
      }

      id = R.id.google_login;
      DinarOneBoldTextView googleLogin = ViewBindings.findChildViewById(rootView, id);
      if (googleLogin == null) {
        break missingId;
      }

      id = R.id.login_parent;
      KhayalTextView loginParent = ViewBindings.findChildViewById(rootView, id);
      if (loginParent == null) {
        break missingId;
      }

      id = R.id.phone_input_view;
      PhoneInputView phoneInputView = ViewBindings.findChildViewById(rootView, id);
      if (phoneInputView == null) {
        break missingId;
      }

      id = R.id.phone_signup_continue;
      DinarOneBoldTextView phoneSignupContinue = ViewBindings.findChildViewById(rootView, id);
      if (phoneSignupContinue == null) {
        break missingId;
      }

      id = R.id.terms;
      DinarOneTextView terms = ViewBindings.findChildViewById(rootView, id);
      if (terms == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's top view is not a LinearLayoutCompat.
      return new ActivityPhoneSignupBinding((LinearLayoutCompat) rootView, appleLogin, emailLogin,
          googleLogin, loginParent, phoneInputView, phoneSignupContinue, terms);
    }
    // id holds the lookup that failed, and getResourceName turns it into the package:type/entry
    // form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
