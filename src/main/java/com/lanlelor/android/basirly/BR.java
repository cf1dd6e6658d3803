/*
 * Data binding variable ids: 0 stands for all variables and 1 for the viewModel variable.
 */
package com.lanlelor.android.basirly;

/**
 * The data binding variable ids, as the data binding compiler generates them: the ids the
 * binding classes' setVariable and DataBinderMapperImpl's BR lookup use.
 */
public class BR {
  public static final int _all = 0;

  public static final int viewModel = 1;
}
