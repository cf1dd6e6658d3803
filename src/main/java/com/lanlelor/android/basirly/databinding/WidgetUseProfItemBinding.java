/*
 * Holds typed references to a list row's child views, looked up once by id so callers need no
 * further lookups. Both inflate overloads inflate the layout and hand the root to bind. bind looks
 * up each child in a fixed order and either builds the binding or throws, naming the first id it
 * could not find. getRoot returns the view that bind was called with.
 */
package com.lanlelor.android.basirly.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanlelor.android.basirly.R;

/**
 * Binding for widget_use_prof_item, a row of the "use another professional" list. All seven child
 * views are required and stored non-null.
 */
public final class WidgetUseProfItemBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final View itemContainer;

  @NonNull
  public final ImageView profImage;

  @NonNull
  public final TextView profName;

  @NonNull
  public final TextView profPrice;

  @NonNull
  public final TextView profRating;

  @NonNull
  public final View selectionIndicator;

  @NonNull
  public final View separator;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded.
   */
  private WidgetUseProfItemBinding(@NonNull View rootView, @NonNull View itemContainer,
      @NonNull ImageView profImage, @NonNull TextView profName, @NonNull TextView profPrice,
      @NonNull TextView profRating, @NonNull View selectionIndicator, @NonNull View separator) {
    this.rootView = rootView;
    this.itemContainer = itemContainer;
    this.profImage = profImage;
    this.profName = profName;
    this.profPrice = profPrice;
    this.profRating = profRating;
    this.selectionIndicator = selectionIndicator;
    this.separator = separator;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetUseProfItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the root's layout params from the XML are
    // not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetUseProfItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachToRoot false and added by hand afterwards, so
    // inflate returns the layout's own root rather than the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.widget_use_prof_item, parent, false);
    // With attachToParent true the caller must pass a non-null parent, because addView is called
    // on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetUseProfItemBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // The labelled block lets each failed lookup jump past the return to the error path, with id
    // still holding the missing resource. For example, if prof_price is absent, id is
    // R.id.prof_price when the break lands.
    missingId: {
      id = R.id.item_container;
      View itemContainer = ViewBindings.findChildViewById(rootView, id);
      if (itemContainer == null) {
        break missingId;
      }

      id = R.id.prof_image;
      ImageView profImage = ViewBindings.findChildViewById(rootView, id);
      if (profImage == null) {
        break missingId;
      }

      id = R.id.prof_name;
      TextView profName = ViewBindings.findChildViewById(rootView, id);
      if (profName == null) {
        break missingId;
      }

      id = R.id.prof_price;
      TextView profPrice = ViewBindings.findChildViewById(rootView, id);
      if (profPrice == null) {
        break missingId;
      }

      id = R.id.prof_rating;
      TextView profRating = ViewBindings.findChildViewById(rootView, id);
      if (profRating == null) {
        break missingId;
      }

      id = R.id.selection_indicator;
      View selectionIndicator = ViewBindings.findChildViewById(rootView, id);
      if (selectionIndicator == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      // Reached only when all seven lookups found a view, so every field is non-null.
      return new WidgetUseProfItemBinding(rootView, itemContainer, profImage, profName, profPrice,
          profRating, selectionIndicator, separator);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
