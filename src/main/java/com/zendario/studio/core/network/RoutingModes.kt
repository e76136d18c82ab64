package com.zendario.studio.core.network

/**
 * Persists the user's routing-mode preference. Free-first is the default.
 */
interface RoutingModes {
    suspend fun current(): RoutingMode
    /**
     * Persists the mode; later current() calls return it.
     */
    suspend fun set(mode: RoutingMode)
}
