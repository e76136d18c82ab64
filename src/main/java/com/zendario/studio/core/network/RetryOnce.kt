/*
 * Invokes the given suspending call exactly once with key and returns its result.
 */
package com.zendario.studio.core.network

internal suspend fun <T> retryOnce(call: suspend (String) -> T, key: String): T = call(key)
