package com.zendario.studio.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Dynamic API slot table: persists each role's mapping to a third-party provider,
 * together with the slot's status and cooldown.
 */
@Entity(tableName = "api_slots")
data class ApiSlotEntity(
    @PrimaryKey val slotIndex: Int,                  // slot position
    val role: String,                                // role
    val providerName: String,                        // chosen provider
    val modelId: String,                             // chosen model
    val endpointUrl: String,                         // remote endpoint
    val extraConfigJson: String,                      // extra per-slot settings (JSON)
    val tierBadge: String,                           // tier badge
    val isEnabled: Boolean,                          // enabled or not
    val priorityOrder: Int,                          // priority order
    val status: String,                              // slot status
    val cooldownUntilTimestamp: Long                  // cooldown end timestamp
)
