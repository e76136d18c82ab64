package com.zendario.studio.data.local

import com.zendario.studio.core.config.AppConfig
import com.zendario.studio.core.model.SlotStatus

/** Builds the default slot entities from the slot definitions in AppConfig. */
fun defaultApiSlots(): List<ApiSlotEntity> = AppConfig.defaultSlots.map { def ->
    ApiSlotEntity(
        slotIndex = def.slotIndex,
        role = def.role.name,
        providerName = def.defaultProviderName,
        modelId = def.defaultModelId,
        endpointUrl = def.allowedProviders.first { it.name == def.defaultProviderName }.endpointUrl,
        extraConfigJson = "{}",
        tierBadge = def.tierBadge.name,
        isEnabled = true,
        priorityOrder = def.priorityOrder,
        status = SlotStatus.ACTIVE,
        cooldownUntilTimestamp = 0L
    )
}
