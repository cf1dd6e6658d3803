/*
 * Forwards each with() overload to the matching Glide.with overload and returns Glide's
 * RequestManager unchanged. Callers get exactly what Glide gives for that context, activity,
 * fragment or view.
 */
package com.lanlelor.android.images;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * The entry point Glide's annotation processor generates from MyGlideModule (the module has no
 * extensions, so the requests are Glide's own): each with() delegates to Glide, which applies
 * MyGlideModule's options when it first starts.
 */
public final class GlideApp {
  /**
   * The private constructor keeps this a static-only holder.
   */
  private GlideApp() {
  }

  @NonNull
  public static RequestManager with(@NonNull Context context) {
    return Glide.with(context);
  }

  @NonNull
  public static RequestManager with(@NonNull Activity activity) {
    return Glide.with(activity);
  }

  @NonNull
  public static RequestManager with(@NonNull FragmentActivity activity) {
    return Glide.with(activity);
  }

  @NonNull
  public static RequestManager with(@NonNull Fragment fragment) {
    // Glide ties requests made through a fragment or activity to its lifecycle, so passing the
    // narrowest owner stops loads when that owner goes away.
    return Glide.with(fragment);
  }

  @NonNull
  public static RequestManager with(@NonNull View view) {
    return Glide.with(view);
  }
}
