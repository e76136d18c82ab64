/*
 * Declares the assisted factory type that builds a BatchQueueWorker from a context and
 * WorkerParameters.
 */
package com.zendario.studio.worker;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface BatchQueueWorker_AssistedFactory extends WorkerAssistedFactory<BatchQueueWorker> {
}
