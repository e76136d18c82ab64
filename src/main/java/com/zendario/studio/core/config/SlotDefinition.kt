/*
 * Describes one configurable slot: its role, permitted providers, default provider and model,
 * badge and priority.
 */
package com.zendario.studio.core.config

data class SlotDefinition(
    val slotIndex: Int,
    val role: SlotRole,
    val allowedProviders: List<ProviderOption>,
    val defaultProviderName: String,
    val defaultModelId: String,
    val tierBadge: TierBadge,
    val priorityOrder: Int
)
