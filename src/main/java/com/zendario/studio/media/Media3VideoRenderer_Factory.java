/*
 * Builds a Media3VideoRenderer for Dagger from a Context provider. get asks the provider for a
 * Context on each call and passes it to newInstance, so each call yields a new renderer.
 */
package com.zendario.studio.media;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class Media3VideoRenderer_Factory implements Factory<Media3VideoRenderer> {
  private final Provider<Context> contextProvider;

  private Media3VideoRenderer_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Media3VideoRenderer get() {
    // The factory keeps no renderer of its own, so two get calls construct two separate objects.
    return newInstance(contextProvider.get());
  }

  public static Media3VideoRenderer_Factory create(Provider<Context> contextProvider) {
    return new Media3VideoRenderer_Factory(contextProvider);
  }

  public static Media3VideoRenderer newInstance(Context context) {
    return new Media3VideoRenderer(context);
  }
}
