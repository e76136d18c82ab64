/*
 * Two badge values a slot definition carries to mark its tier.
 */
package com.zendario.studio.core.config

enum class TierBadge { FREE, ONLY_PAID_WILL_WORK }
