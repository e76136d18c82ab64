/*
 * Binds the worker's assisted factory into a map keyed by the worker's fully qualified class name,
 * so a lookup by that name can create it.
 */
package com.zendario.studio.worker;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface BatchQueueWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.zendario.studio.worker.BatchQueueWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(BatchQueueWorker_AssistedFactory factory);
}
