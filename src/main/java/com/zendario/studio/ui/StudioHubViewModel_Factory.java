/*
 * Supplies StudioHubViewModel instances to Dagger by holding one provider for each of the seven
 * constructor dependencies. create wraps the providers once. get then resolves every provider and
 * hands the results to newInstance, which is the only place the constructor is invoked. Because
 * newInstance is static, code that already holds the dependencies can build the view model without
 * any providers.
 */
package com.zendario.studio.ui;

import android.content.Context;

import com.zendario.studio.core.network.OnboardingStore;
import com.zendario.studio.core.network.SmartApiRouter;
import com.zendario.studio.core.security.ApiKeyVault;
import com.zendario.studio.data.local.ApiSlotDao;
import com.zendario.studio.data.local.VideoJobDao;
import com.zendario.studio.domain.queue.BatchQueueManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StudioHubViewModel_Factory implements Factory<StudioHubViewModel> {
  /**
   * Providers are stored rather than their values, so each dependency is looked up again every
   * time get runs and nothing is fetched at construction.
   */
  private final Provider<Context> contextProvider;

  private final Provider<VideoJobDao> jobsDaoProvider;

  private final Provider<ApiSlotDao> slotsDaoProvider;

  private final Provider<ApiKeyVault> vaultProvider;

  private final Provider<SmartApiRouter> routerProvider;

  private final Provider<BatchQueueManager> queueProvider;

  private final Provider<OnboardingStore> onboardingProvider;

  /**
   * Private, so instances come only through create.
   */
  private StudioHubViewModel_Factory(Provider<Context> contextProvider,
      Provider<VideoJobDao> jobsDaoProvider, Provider<ApiSlotDao> slotsDaoProvider,
      Provider<ApiKeyVault> vaultProvider, Provider<SmartApiRouter> routerProvider,
      Provider<BatchQueueManager> queueProvider, Provider<OnboardingStore> onboardingProvider) {
    this.contextProvider = contextProvider;
    this.jobsDaoProvider = jobsDaoProvider;
    this.slotsDaoProvider = slotsDaoProvider;
    this.vaultProvider = vaultProvider;
    this.routerProvider = routerProvider;
    this.queueProvider = queueProvider;
    this.onboardingProvider = onboardingProvider;
  }

  @Override
  public StudioHubViewModel get() {
    // Resolves the providers in the order the constructor expects. The seven parameter types all
    // differ, so passing values in the wrong order would fail to compile.
    return newInstance(contextProvider.get(), jobsDaoProvider.get(), slotsDaoProvider.get(), vaultProvider.get(), routerProvider.get(), queueProvider.get(), onboardingProvider.get());
  }

  public static StudioHubViewModel_Factory create(Provider<Context> contextProvider,
      Provider<VideoJobDao> jobsDaoProvider, Provider<ApiSlotDao> slotsDaoProvider,
      Provider<ApiKeyVault> vaultProvider, Provider<SmartApiRouter> routerProvider,
      Provider<BatchQueueManager> queueProvider, Provider<OnboardingStore> onboardingProvider) {
    return new StudioHubViewModel_Factory(contextProvider, jobsDaoProvider, slotsDaoProvider, vaultProvider, routerProvider, queueProvider, onboardingProvider);
  }

  /**
   * Calls the constructor directly with no null checks, so any null argument reaches
   * StudioHubViewModel unchanged.
   */
  public static StudioHubViewModel newInstance(Context context, VideoJobDao jobsDao,
      ApiSlotDao slotsDao, ApiKeyVault vault, SmartApiRouter router, BatchQueueManager queue,
      OnboardingStore onboarding) {
    return new StudioHubViewModel(context, jobsDao, slotsDao, vault, router, queue, onboarding);
  }
}
