package com.lanlelor.android.basirly

import android.os.Bundle

import com.lanlelor.android.raw.AddImageEnum

/**
 * Base for activities that select media. It keeps the chosen image type and a shared list of
 * selections for subclasses.
 */
abstract class MediaSelectionParentActivity : GeneralActivity() {
  /**
   * The [AddImageEnum] of the current selection, set from outside.
   */
  var selectedImageType: AddImageEnum? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }

  /**
   * Untyped list created with the activity and never cleared here; subclasses decide what it
   * holds.
   */
  val mediaList: ArrayList<Any> = ArrayList()

  /**
   * Hook for subclasses; does nothing by default.
   */
  open fun onMediaSelectionStarted() { /*no-op*/
  }

  /**
   * Hook for subclasses; does nothing by default.
   */
  open fun onMediaSelectionFinished() { /*no-op*/
  }
}
