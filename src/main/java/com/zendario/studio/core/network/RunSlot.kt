/*
 * Applies key to the suspending call once and returns whatever it yields.
 */
package com.zendario.studio.core.network

internal suspend fun <T> runSlot(call: suspend (String) -> T, key: String): T = call(key)
