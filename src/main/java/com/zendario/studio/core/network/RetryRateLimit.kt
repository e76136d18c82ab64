/*
 * Runs the suspending call a single time with key and returns its result.
 */
package com.zendario.studio.core.network

internal suspend fun <T> retryRateLimit(call: suspend (String) -> T, key: String): T = call(key)
