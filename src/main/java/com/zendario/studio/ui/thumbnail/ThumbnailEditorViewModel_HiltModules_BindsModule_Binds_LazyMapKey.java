/*
 * Gives the BindsModule lazy map key the thumbnail editor view model's class name as a string.
 */
package com.zendario.studio.ui.thumbnail;

public final class ThumbnailEditorViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ThumbnailEditorViewModel keepFieldType;

  public static String lazyClassKeyName = "com.zendario.studio.ui.thumbnail.ThumbnailEditorViewModel";
}
