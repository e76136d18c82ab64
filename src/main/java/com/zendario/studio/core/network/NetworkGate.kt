/*
 * Limits how many suspending blocks run at once to four through one semaphore shared by the
 * singleton.
 */
package com.zendario.studio.core.network

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Semaphore

@Singleton
class NetworkGate @Inject constructor() {
    private val semaphore = Semaphore(PERMITS)

    suspend fun <T> withPermit(block: suspend () -> T): T {
        semaphore.acquire()
        // The finally block returns the permit even if block throws, so permits never leak.
        return try { block() } finally { semaphore.release() }
    }

    private companion object { const val PERMITS = 4 }
}
