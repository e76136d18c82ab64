/*
 * Makes ZendaRioApplication the owner of the app-wide Hilt component and injects its fields in
 * onCreate. The component manager holds a supplier that builds the SingletonC component around
 * this application's context. Injection runs before super.onCreate, guarded so it happens once.
 */
package com.zendario.studio;

import android.app.Application;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of ZendaRioApplication for @HiltAndroidApp: it owns the SingletonC component and
 * injects the application's fields in onCreate, before the subclass body runs.
 */
public abstract class Hilt_ZendaRioApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  /**
   * The manager calls this supplier to build the component, with this application wrapped as the
   * ApplicationContextModule.
   */
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerZendaRioApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_ZendaRioApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injection comes first, so the fields are ready when code after super.onCreate in the
    // subclass runs.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    // The flag keeps a second onCreate or a direct call from injecting twice.
    if (!injected) {
      injected = true;
      ((ZendaRioApplication_GeneratedInjector) generatedComponent()).injectZendaRioApplication(UnsafeCasts.<ZendaRioApplication>unsafeCast(this));
    }
  }
}
