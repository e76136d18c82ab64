/*
 * Puts a suspending millisecond delay behind an interface, so any implementation can supply the
 * wait.
 */
package com.zendario.studio.core.network

interface BackoffSleeper {
    suspend fun sleep(ms: Long)
}
