package com.zendario.studio.core.network

import com.zendario.studio.core.model.SlotStatus
import com.zendario.studio.data.local.ApiSlotEntity

/**
 * Picks whether orderSlots puts paid or free slots first.
 */
enum class RoutingMode { PAID_FIRST, FREE_FIRST }

/**
 * Order usable slots for routing. A COOLDOWN slot is selectable again only once its cooldown
 * has elapsed at [nowMs].
 */
fun orderSlots(slots: List<ApiSlotEntity>, mode: RoutingMode, nowMs: Long): List<ApiSlotEntity> {
    // A cooldown ending exactly at nowMs already counts as elapsed.
    val usable = slots.filter { slot ->
        slot.isEnabled &&
            slot.status != SlotStatus.INVALID &&
            !(slot.status == SlotStatus.COOLDOWN && slot.cooldownUntilTimestamp > nowMs)
    }
    // Slots with any other tier badge are left out of the result.
    val free = usable.filter { it.tierBadge == "FREE" }.sortedBy { it.priorityOrder }
    val paid = usable.filter { it.tierBadge == "ONLY_PAID_WILL_WORK" }.sortedBy { it.priorityOrder }
    return when (mode) {
        // sortedBy is stable, so equal priorityOrder keeps input order.
        RoutingMode.PAID_FIRST -> paid + free
        RoutingMode.FREE_FIRST -> free + paid
    }
}
