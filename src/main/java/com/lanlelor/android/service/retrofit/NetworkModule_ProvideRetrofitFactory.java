/*
 * Dagger factory support for the shared Retrofit instance: the static method takes it from the
 * NetworkModule singleton, and checkNotNullFromProvides throws if the module returns null.
 */
package com.lanlelor.android.service.retrofit;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import retrofit2.Retrofit;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public abstract class NetworkModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  public static Retrofit provideRetrofit() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideRetrofit());
  }
}
