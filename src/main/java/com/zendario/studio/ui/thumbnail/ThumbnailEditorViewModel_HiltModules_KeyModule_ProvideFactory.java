/*
 * Exposes KeyModule.provide as a Dagger Factory of Boolean. create returns the one instance held
 * in InstanceHolder, which is created lazily on first access. get boxes and returns the same value
 * as provide.
 */
package com.zendario.studio.ui.thumbnail;

import dagger.internal.Factory;

public final class ThumbnailEditorViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ThumbnailEditorViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ThumbnailEditorViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ThumbnailEditorViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ThumbnailEditorViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
