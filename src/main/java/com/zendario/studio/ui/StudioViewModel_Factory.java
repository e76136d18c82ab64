/*
 * Supplies StudioViewModel instances to Dagger from five providers: the context, the two DAOs, the
 * text-to-speech provider and the video renderer. get resolves all five on each call and passes
 * them to newInstance, which alone invokes the constructor. create is the only way to obtain a
 * factory, because the constructor is private.
 */
package com.zendario.studio.ui;

import android.content.Context;

import com.zendario.studio.core.network.voice.EdgeTtsProvider;
import com.zendario.studio.data.local.ApiSlotDao;
import com.zendario.studio.data.local.VideoJobDao;
import com.zendario.studio.media.Media3VideoRenderer;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StudioViewModel_Factory implements Factory<StudioViewModel> {
  /**
   * Each field keeps a provider rather than a value, so no dependency is fetched until get is
   * called.
   */
  private final Provider<Context> contextProvider;

  private final Provider<VideoJobDao> videoJobDaoProvider;

  private final Provider<ApiSlotDao> apiSlotDaoProvider;

  private final Provider<EdgeTtsProvider> edgeTtsProvider;

  private final Provider<Media3VideoRenderer> rendererProvider;

  private StudioViewModel_Factory(Provider<Context> contextProvider,
      Provider<VideoJobDao> videoJobDaoProvider, Provider<ApiSlotDao> apiSlotDaoProvider,
      Provider<EdgeTtsProvider> edgeTtsProvider, Provider<Media3VideoRenderer> rendererProvider) {
    this.contextProvider = contextProvider;
    this.videoJobDaoProvider = videoJobDaoProvider;
    this.apiSlotDaoProvider = apiSlotDaoProvider;
    this.edgeTtsProvider = edgeTtsProvider;
    this.rendererProvider = rendererProvider;
  }

  @Override
  public StudioViewModel get() {
    // This factory keeps no view model, so each get call builds a new one from freshly resolved
    // dependencies.
    return newInstance(contextProvider.get(), videoJobDaoProvider.get(), apiSlotDaoProvider.get(), edgeTtsProvider.get(), rendererProvider.get());
  }

  public static StudioViewModel_Factory create(Provider<Context> contextProvider,
      Provider<VideoJobDao> videoJobDaoProvider, Provider<ApiSlotDao> apiSlotDaoProvider,
      Provider<EdgeTtsProvider> edgeTtsProvider, Provider<Media3VideoRenderer> rendererProvider) {
    return new StudioViewModel_Factory(contextProvider, videoJobDaoProvider, apiSlotDaoProvider, edgeTtsProvider, rendererProvider);
  }

  /**
   * Static, so callers that already hold the five dependencies can build the view model without
   * providers.
   */
  public static StudioViewModel newInstance(Context context, VideoJobDao videoJobDao,
      ApiSlotDao apiSlotDao, EdgeTtsProvider edgeTtsProvider, Media3VideoRenderer renderer) {
    return new StudioViewModel(context, videoJobDao, apiSlotDao, edgeTtsProvider, renderer);
  }
}
