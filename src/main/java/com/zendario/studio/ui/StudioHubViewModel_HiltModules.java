/*
 * Registers StudioHubViewModel in Hilt's view-model map. BindsModule binds the concrete class as a
 * ViewModel under its class key. KeyModule puts that same key into the key set with the value
 * true, which marks the class as available for injection.
 */
package com.zendario.studio.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class StudioHubViewModel_HiltModules {
  private StudioHubViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(StudioHubViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(StudioHubViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(StudioHubViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
