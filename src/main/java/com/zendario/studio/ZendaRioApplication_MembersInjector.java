/*
 * Fills ZendaRioApplication's three fields from Dagger providers. create stores the providers.
 * Each injectMembers call pulls one value from every provider and writes it through the static
 * inject methods, in the order workerFactory, apiSlotDao, batchQueue. The static methods can also
 * be called on their own with values obtained elsewhere.
 */
package com.zendario.studio;

import androidx.hilt.work.HiltWorkerFactory;

import com.zendario.studio.data.local.ApiSlotDao;
import com.zendario.studio.domain.queue.BatchQueueManager;

import dagger.MembersInjector;
import dagger.internal.Provider;

/**
 * Assigns fields directly, so the three fields on ZendaRioApplication must be visible in this
 * package.
 */
public final class ZendaRioApplication_MembersInjector implements MembersInjector<ZendaRioApplication> {
  /**
   * A provider is queried only when injectMembers runs, so whether repeated calls share one
   * instance depends on that binding's scope.
   */
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  private final Provider<ApiSlotDao> apiSlotDaoProvider;

  private final Provider<BatchQueueManager> batchQueueProvider;

  private ZendaRioApplication_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<ApiSlotDao> apiSlotDaoProvider, Provider<BatchQueueManager> batchQueueProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
    this.apiSlotDaoProvider = apiSlotDaoProvider;
    this.batchQueueProvider = batchQueueProvider;
  }

  @Override
  public void injectMembers(ZendaRioApplication instance) {
    // Each get runs just before its own assignment, so if a provider throws, earlier fields stay
    // set and later ones stay unassigned.
    injectWorkerFactory(instance, workerFactoryProvider.get());
    injectApiSlotDao(instance, apiSlotDaoProvider.get());
    injectBatchQueue(instance, batchQueueProvider.get());
  }

  public static MembersInjector<ZendaRioApplication> create(
      Provider<HiltWorkerFactory> workerFactoryProvider, Provider<ApiSlotDao> apiSlotDaoProvider,
      Provider<BatchQueueManager> batchQueueProvider) {
    return new ZendaRioApplication_MembersInjector(workerFactoryProvider, apiSlotDaoProvider, batchQueueProvider);
  }

  /**
   * Assigns whatever is passed, null included, with no check.
   */
  public static void injectApiSlotDao(ZendaRioApplication instance, ApiSlotDao apiSlotDao) {
    instance.apiSlotDao = apiSlotDao;
  }

  public static void injectBatchQueue(ZendaRioApplication instance, BatchQueueManager batchQueue) {
    instance.batchQueue = batchQueue;
  }

  public static void injectWorkerFactory(ZendaRioApplication instance,
      HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }
}
