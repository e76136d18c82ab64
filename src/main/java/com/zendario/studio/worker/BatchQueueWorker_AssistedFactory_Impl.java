/*
 * Adapts BatchQueueWorker_Factory to the assisted-factory interface: create passes the context and
 * WorkerParameters straight to the delegate, which supplies the processor from its own provider.
 */
package com.zendario.studio.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class BatchQueueWorker_AssistedFactory_Impl implements BatchQueueWorker_AssistedFactory {
  private final BatchQueueWorker_Factory delegateFactory;

  BatchQueueWorker_AssistedFactory_Impl(BatchQueueWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public BatchQueueWorker create(Context appContext, WorkerParameters workerParams) {
    return delegateFactory.get(appContext, workerParams);
  }

  public static Provider<BatchQueueWorker_AssistedFactory> create(
      BatchQueueWorker_Factory delegateFactory) {
    return InstanceFactory.create(new BatchQueueWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Wraps an instance the same way as create, but typed as dagger.internal.Provider; each call
   * builds a new Impl, and the returned provider then hands back that single instance every time.
   */
  public static dagger.internal.Provider<BatchQueueWorker_AssistedFactory> createFactoryProvider(
      BatchQueueWorker_Factory delegateFactory) {
    return InstanceFactory.create(new BatchQueueWorker_AssistedFactory_Impl(delegateFactory));
  }
}
