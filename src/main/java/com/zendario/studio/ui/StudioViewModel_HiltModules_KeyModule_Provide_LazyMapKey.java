/*
 * Gives the KeyModule lazy map key the view model's class name as a string.
 */
package com.zendario.studio.ui;

public final class StudioViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static StudioViewModel keepFieldType;

  public static String lazyClassKeyName = "com.zendario.studio.ui.StudioViewModel";
}
