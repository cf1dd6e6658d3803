/*
 * Declares a Hilt entry point, installed in the activity component, whose inject method supplies
 * dependencies to DeleteAccountActivity.
 */
package com.lanlelor.android.basirly;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn(ActivityComponent.class)
@OriginatingElement(
    topLevelClass = DeleteAccountActivity.class
)
@GeneratedEntryPoint
public interface DeleteAccountActivity_GeneratedInjector {
  void inject(DeleteAccountActivity deleteAccountActivity);
}
