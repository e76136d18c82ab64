/*
 * Declares the Room operations on the api_slots table: a bulk upsert of slots, a row count, a live
 * list ordered by slotIndex, a lookup by role, and two partial updates keyed by slotIndex. One
 * partial update covers status and cooldown, and the other covers provider settings.
 */
package com.zendario.studio.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ApiSlotDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(slots: List<ApiSlotEntity>)

    @Query("SELECT COUNT(*) FROM api_slots")
    suspend fun count(): Int

    @Query("SELECT * FROM api_slots ORDER BY slotIndex ASC")
    fun observeAll(): Flow<List<ApiSlotEntity>>

    @Query("SELECT * FROM api_slots WHERE role = :role")
    suspend fun getByRole(role: String): List<ApiSlotEntity>

    /**
     * Status and cooldown are always written together, so a caller changing only one must pass the
     * current value of the other.
     */
    @Query("UPDATE api_slots SET status = :status, cooldownUntilTimestamp = :cooldownUntil WHERE slotIndex = :slotIndex")
    suspend fun updateStatus(slotIndex: Int, status: String, cooldownUntil: Long)

    @Query("UPDATE api_slots SET providerName = :providerName, modelId = :modelId, endpointUrl = :endpointUrl, tierBadge = :tierBadge, extraConfigJson = :extraConfigJson, isEnabled = :isEnabled WHERE slotIndex = :slotIndex")
    suspend fun updateSlot(
        slotIndex: Int,
        providerName: String,
        modelId: String,
        endpointUrl: String,
        tierBadge: String,
        extraConfigJson: String,
        isEnabled: Boolean
    )
}
