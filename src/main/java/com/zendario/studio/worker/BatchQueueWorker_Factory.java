/*
 * Builds BatchQueueWorker instances, pairing the context and WorkerParameters passed in at
 * creation with a BatchQueueProcessor taken from an injected provider.
 */
package com.zendario.studio.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.zendario.studio.domain.queue.BatchQueueProcessor;

import dagger.internal.Provider;

public final class BatchQueueWorker_Factory {
  private final Provider<BatchQueueProcessor> processorProvider;

  private BatchQueueWorker_Factory(Provider<BatchQueueProcessor> processorProvider) {
    this.processorProvider = processorProvider;
  }

  public BatchQueueWorker get(Context appContext, WorkerParameters workerParams) {
    // Asks the provider for a processor on every call, so whether workers share one processor
    // depends on that provider's scope.
    return newInstance(appContext, workerParams, processorProvider.get());
  }

  public static BatchQueueWorker_Factory create(Provider<BatchQueueProcessor> processorProvider) {
    return new BatchQueueWorker_Factory(processorProvider);
  }

  /**
   * Constructs the worker with a processor supplied by the caller, bypassing the provider.
   */
  public static BatchQueueWorker newInstance(Context appContext, WorkerParameters workerParams,
      BatchQueueProcessor processor) {
    return new BatchQueueWorker(appContext, workerParams, processor);
  }
}
