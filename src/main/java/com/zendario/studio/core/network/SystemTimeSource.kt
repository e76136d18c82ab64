/*
 * Supplies TimeSource.now from the system wall clock, in epoch milliseconds.
 */
package com.zendario.studio.core.network

import javax.inject.Inject

class SystemTimeSource @Inject constructor() : TimeSource {
    override fun now(): Long = System.currentTimeMillis()
}
