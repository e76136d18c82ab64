/*
 * Registers StudioViewModel in Hilt's view-model map. BindsModule binds the class as a ViewModel
 * under its class key. KeyModule adds the same key to the key set with the value true, so the
 * class is reported as injectable through the view-model map.
 */
package com.zendario.studio.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class StudioViewModel_HiltModules {
  private StudioViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(StudioViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(StudioViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(StudioViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
