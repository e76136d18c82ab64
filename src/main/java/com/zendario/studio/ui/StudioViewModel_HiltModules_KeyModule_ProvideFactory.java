/*
 * Wraps KeyModule.provide in a Dagger Factory of Boolean. create hands out a single instance from
 * InstanceHolder, which is initialized lazily on first use, and get returns provide's result
 * boxed.
 */
package com.zendario.studio.ui;

import dagger.internal.Factory;

public final class StudioViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static StudioViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StudioViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final StudioViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StudioViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
