/*
 * Supplies ThumbnailEditorViewModel instances to Dagger from three providers: the context, the API
 * router and the canvas renderer. create wraps the providers, and get resolves all three and
 * passes them to the static newInstance. Callers that already hold the dependencies can call
 * newInstance directly.
 */
package com.zendario.studio.ui.thumbnail;

import android.content.Context;

import com.zendario.studio.core.network.SmartApiRouter;
import com.zendario.studio.domain.thumbnail.ThumbnailCanvasRenderer;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ThumbnailEditorViewModel_Factory implements Factory<ThumbnailEditorViewModel> {
  /**
   * The fields hold providers, not values, so each dependency is resolved only when get runs.
   */
  private final Provider<Context> contextProvider;

  private final Provider<SmartApiRouter> routerProvider;

  private final Provider<ThumbnailCanvasRenderer> canvasProvider;

  private ThumbnailEditorViewModel_Factory(Provider<Context> contextProvider,
      Provider<SmartApiRouter> routerProvider, Provider<ThumbnailCanvasRenderer> canvasProvider) {
    this.contextProvider = contextProvider;
    this.routerProvider = routerProvider;
    this.canvasProvider = canvasProvider;
  }

  @Override
  public ThumbnailEditorViewModel get() {
    // A new view model is built on every call, because the factory stores no instance.
    return newInstance(contextProvider.get(), routerProvider.get(), canvasProvider.get());
  }

  public static ThumbnailEditorViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SmartApiRouter> routerProvider, Provider<ThumbnailCanvasRenderer> canvasProvider) {
    return new ThumbnailEditorViewModel_Factory(contextProvider, routerProvider, canvasProvider);
  }

  public static ThumbnailEditorViewModel newInstance(Context context, SmartApiRouter router,
      ThumbnailCanvasRenderer canvas) {
    return new ThumbnailEditorViewModel(context, router, canvas);
  }
}
