package com.zendario.studio.core.network

/**
 * Picks whether orderSlots puts paid or free slots first.
 */
enum class RoutingMode { PAID_FIRST, FREE_FIRST }
