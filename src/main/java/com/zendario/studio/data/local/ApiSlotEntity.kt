package com.zendario.studio.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 动态API槽位表：角色 (Role) 与 第三方厂商映射的持久化，
 * 同时保存槽位状态与冷却时间。
 */
@Entity(tableName = "api_slots")
data class ApiSlotEntity(
    @PrimaryKey val slotIndex: Int,                  // 槽位位置ID
    val role: String,                                // 角色
    val providerName: String,                        // 选定供应商
    val modelId: String,                             // 选定模型型号
    val endpointUrl: String,                         // 远程终端点
    val extraConfigJson: String,                      // 额外个性化设置 (JSON)
    val tierBadge: String,                           // 梯队标记
    val isEnabled: Boolean,                          // 是否启用
    val priorityOrder: Int,                          // 优先顺序
    val status: String,                              // 槽位状态
    val cooldownUntilTimestamp: Long                  // 冷却结束时间戳
)
