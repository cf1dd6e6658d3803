/*
 * Wraps the activity_user_call_me_back layout, whose NestedScrollView root holds a header,
 * description and empty-state texts, a list title, an online section, a RecyclerView and two
 * ToggleButtons. The inflate overloads build the view tree and hand it to bind. bind looks up all
 * nine children in declaration order and only then calls the private constructor. Every field is
 * final and non-null, so holders of the binding can use the views directly. A layout change that
 * drops or renames one of these ids makes bind throw instead.
 */
package com.lanlelor.android.basirly.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.widgets.DinarOneBoldTextView;
import com.lanlelor.android.widgets.DinarOneTextView;

public final class ActivityUserCallMeBackBinding implements ViewBinding {
  /**
   * The scroll container is the root, so getRoot returns the NestedScrollView itself.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final DinarOneBoldTextView description;

  @NonNull
  public final DinarOneTextView emptyText;

  @NonNull
  public final RelativeLayout header;

  @NonNull
  public final DinarOneTextView listTitle;

  @NonNull
  public final RelativeLayout onlineParent;

  @NonNull
  public final DinarOneTextView onlineText;

  /**
   * This class sets no adapter or layout manager on the list; whoever owns the binding must supply
   * them.
   */
  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ToggleButton settingsCallMeOnlineOffline;

  @NonNull
  public final ToggleButton settingsCallMeToggle;

  /**
   * Only bind calls this, so each argument has already been checked against null.
   */
  private ActivityUserCallMeBackBinding(@NonNull NestedScrollView rootView,
      @NonNull DinarOneBoldTextView description, @NonNull DinarOneTextView emptyText,
      @NonNull RelativeLayout header, @NonNull DinarOneTextView listTitle,
      @NonNull RelativeLayout onlineParent, @NonNull DinarOneTextView onlineText,
      @NonNull RecyclerView recyclerView, @NonNull ToggleButton settingsCallMeOnlineOffline,
      @NonNull ToggleButton settingsCallMeToggle) {
    this.rootView = rootView;
    this.description = description;
    this.emptyText = emptyText;
    this.header = header;
    this.listTitle = listTitle;
    this.onlineParent = onlineParent;
    this.onlineText = onlineText;
    this.recyclerView = recyclerView;
    this.settingsCallMeOnlineOffline = settingsCallMeOnlineOffline;
    this.settingsCallMeToggle = settingsCallMeToggle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUserCallMeBackBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: there is no parent to take layout params from, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserCallMeBackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false gives the root layout params suited to that parent
    // without adding it; the addView below is the only attach step.
    View root = inflater.inflate(R.layout.activity_user_call_me_back, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUserCallMeBackBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    missingId: {
      id = R.id.description;
      DinarOneBoldTextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.empty_text;
      DinarOneTextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.header;
      RelativeLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.list_title;
      DinarOneTextView listTitle = ViewBindings.findChildViewById(rootView, id);
      if (listTitle == null) {
        break missingId;
      }

      id = R.id.online_parent;
      RelativeLayout onlineParent = ViewBindings.findChildViewById(rootView, id);
      if (onlineParent == null) {
        break missingId;
      }

      id = R.id.online_text;
      DinarOneTextView onlineText = ViewBindings.findChildViewById(rootView, id);
      if (onlineText == null) {
        break missingId;
      }

      // This id is camel case while the others use underscores, so the R.id name must match
      // exactly as written.
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.settings_call_me_online_offline;
      ToggleButton settingsCallMeOnlineOffline = ViewBindings.findChildViewById(rootView, id);
      if (settingsCallMeOnlineOffline == null) {
        break missingId;
      }

      id = R.id.settings_call_me_toggle;
      ToggleButton settingsCallMeToggle = ViewBindings.findChildViewById(rootView, id);
      if (settingsCallMeToggle == null) {
        break missingId;
      }

      // If the layout root is not a NestedScrollView, this cast throws ClassCastException even
      // after all nine lookups succeed.
      return new ActivityUserCallMeBackBinding((NestedScrollView) rootView, description, emptyText,
          header, listTitle, onlineParent, onlineText, recyclerView, settingsCallMeOnlineOffline,
          settingsCallMeToggle);
    }
    // The name reported is the first missing id in lookup order, because id is not reassigned
    // after the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
