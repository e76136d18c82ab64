/*
 * Declares a single clock read, now, returning a Long, which SystemTimeSource implements with
 * epoch milliseconds.
 */
package com.zendario.studio.core.network

interface TimeSource {
    fun now(): Long
}
