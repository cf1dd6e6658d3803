/*
 * Holds the views of the no-balance dialog: an image, a title, a description, a recharge text, a
 * progress bar and a layout labelled for using another prof. Both inflate methods inflate the
 * layout detached, optionally add it to a parent, and then call bind. bind checks the six views in
 * a fixed order, stops at the first one it cannot find, and reports that view by resource name in
 * a NullPointerException. Only when all six are present does it build the binding around the
 * FrameLayout root.
 */
package com.lanlelor.android.basirly.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.widgets.DinarOneBoldTextView;
import com.lanlelor.android.widgets.DinarOneTextView;

public final class WidgetNoBalanceDialogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView callsImage;

  @NonNull
  public final DinarOneTextView description;

  @NonNull
  public final DinarOneTextView recharge;

  @NonNull
  public final DinarOneBoldTextView title;

  @NonNull
  public final ProgressBar useLoader;

  @NonNull
  public final LinearLayout useOtherProf;

  private WidgetNoBalanceDialogBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView callsImage, @NonNull DinarOneTextView description,
      @NonNull DinarOneTextView recharge, @NonNull DinarOneBoldTextView title,
      @NonNull ProgressBar useLoader, @NonNull LinearLayout useOtherProf) {
    this.rootView = rootView;
    this.callsImage = callsImage;
    this.description = description;
    this.recharge = recharge;
    this.title = title;
    this.useLoader = useLoader;
    this.useOtherProf = useOtherProf;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetNoBalanceDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attach, the root gets no layout params from a parent, and the caller
    // decides where it goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetNoBalanceDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false lets a non-null parent supply layout params while the root stays
    // detached until the check below.
    View root = inflater.inflate(R.layout.widget_no_balance_dialog, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true; otherwise this throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetNoBalanceDialogBinding bind(@NonNull View rootView) {
    // looks up each required view; the first one missing is reported by its resource name
    int id;
    // The six lookups run in order: calls_image, description, recharge, title, use_loader, then
    // use_other_prof. The first null result breaks out of the block with id naming that view.
    missingId: {
      id = R.id.calls_image;
      ImageView callsImage = ViewBindings.findChildViewById(rootView, id);
      if (callsImage == null) {
        break missingId;
      }

      id = R.id.description;
      DinarOneTextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.recharge;
      DinarOneTextView recharge = ViewBindings.findChildViewById(rootView, id);
      if (recharge == null) {
        break missingId;
      }

      // If title is absent, this lookup fails and id stays R.id.title. use_loader and
      // use_other_prof are never searched, and the message names only title.
      id = R.id.title;
      DinarOneBoldTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.use_loader;
      ProgressBar useLoader = ViewBindings.findChildViewById(rootView, id);
      if (useLoader == null) {
        break missingId;
      }

      id = R.id.use_other_prof;
      LinearLayout useOtherProf = ViewBindings.findChildViewById(rootView, id);
      if (useOtherProf == null) {
        break missingId;
      }

      return new WidgetNoBalanceDialogBinding((FrameLayout) rootView, callsImage, description,
          recharge, title, useLoader, useOtherProf);
    }
    // Turns the failing id into its full resource name for the exception text, so only one missing
    // view is reported even when several are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
