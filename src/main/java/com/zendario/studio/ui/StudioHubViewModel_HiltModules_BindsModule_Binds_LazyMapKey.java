/*
 * Gives the BindsModule lazy map key the view model's class name as a string.
 */
package com.zendario.studio.ui;

public final class StudioHubViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static StudioHubViewModel keepFieldType;

  public static String lazyClassKeyName = "com.zendario.studio.ui.StudioHubViewModel";
}
