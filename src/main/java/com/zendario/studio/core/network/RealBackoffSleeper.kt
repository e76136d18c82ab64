/*
 * Implements BackoffSleeper by suspending the coroutine with delay instead of blocking the thread.
 */
package com.zendario.studio.core.network

import javax.inject.Inject
import kotlinx.coroutines.delay

class RealBackoffSleeper @Inject constructor() : BackoffSleeper {
    override suspend fun sleep(ms: Long) = delay(ms)
}
