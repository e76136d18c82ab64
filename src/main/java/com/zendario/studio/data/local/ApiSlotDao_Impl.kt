/*
 * Implements ApiSlotDao over the api_slots table by preparing SQLite statements on a connection
 * that the RoomDatabase lends to each call. Reads run through performSuspending as read-only and
 * outside a transaction, while writes run as writable inside one. observeAll instead hands its
 * query to createFlow, which re-runs it whenever api_slots changes. Each method binds its
 * arguments by 1-based position, steps the statement and maps rows column by column into
 * ApiSlotEntity. It closes the statement in a finally block, so the statement is released even
 * when binding or mapping throws.
 */
package com.zendario.studio.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ApiSlotDao_Impl(
  __db: RoomDatabase,
) : ApiSlotDao {
  private val __db: RoomDatabase

  /**
   * Holds the insert statement text and the binding for one entity; it is built once in init and
   * reused by every insertAll call.
   */
  private val __insertAdapterOfApiSlotEntity: EntityInsertAdapter<ApiSlotEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfApiSlotEntity = object : EntityInsertAdapter<ApiSlotEntity>() {
      // OR REPLACE makes a row whose slotIndex already exists get deleted and rewritten with all
      // eleven values, so an insert never fails on a key clash; the column order here fixes the
      // bind positions below.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `api_slots` (`slotIndex`,`role`,`providerName`,`modelId`,`endpointUrl`,`extraConfigJson`,`tierBadge`,`isEnabled`,`priorityOrder`,`status`,`cooldownUntilTimestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 11 must follow the column list exactly; swapping two text binds would store
      // values in the wrong columns without any error.
      protected override fun bind(statement: SQLiteStatement, entity: ApiSlotEntity) {
        statement.bindLong(1, entity.slotIndex.toLong())
        statement.bindText(2, entity.role)
        statement.bindText(3, entity.providerName)
        statement.bindText(4, entity.modelId)
        statement.bindText(5, entity.endpointUrl)
        statement.bindText(6, entity.extraConfigJson)
        statement.bindText(7, entity.tierBadge)
        // SQLite has no boolean type, so the flag is stored as 1 or 0; the readers below map any
        // nonzero value back to true.
        val _tmp: Int = if (entity.isEnabled) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindLong(9, entity.priorityOrder.toLong())
        statement.bindText(10, entity.status)
        statement.bindLong(11, entity.cooldownUntilTimestamp)
      }
    }
  }

  /**
   * Writes the whole list inside one transaction, so a failure partway leaves none of it applied.
   * If the list holds two slots with the same slotIndex, the later one replaces the earlier. An
   * empty list writes nothing.
   */
  public override suspend fun insertAll(slots: List<ApiSlotEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfApiSlotEntity.insert(_connection, slots)
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM api_slots"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // If step yields no row, the method reports 0 instead of failing.
        if (_stmt.step()) {
          val _tmp: Int
          // SQLite returns the count as a 64-bit value, and toInt keeps only its low 32 bits.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Not suspending: the query runs when the Flow is collected and again after each write that
   * touches api_slots, emitting a fresh list sorted by slotIndex each time.
   */
  public override fun observeAll(): Flow<List<ApiSlotEntity>> {
    val _sql: String = "SELECT * FROM api_slots ORDER BY slotIndex ASC"
    return createFlow(__db, false, arrayOf("api_slots")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name on each run, so SELECT * maps correctly whatever
        // the table's column order; a missing column throws before any row is read.
        val _columnIndexOfSlotIndex: Int = getColumnIndexOrThrow(_stmt, "slotIndex")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfProviderName: Int = getColumnIndexOrThrow(_stmt, "providerName")
        val _columnIndexOfModelId: Int = getColumnIndexOrThrow(_stmt, "modelId")
        val _columnIndexOfEndpointUrl: Int = getColumnIndexOrThrow(_stmt, "endpointUrl")
        val _columnIndexOfExtraConfigJson: Int = getColumnIndexOrThrow(_stmt, "extraConfigJson")
        val _columnIndexOfTierBadge: Int = getColumnIndexOrThrow(_stmt, "tierBadge")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _columnIndexOfPriorityOrder: Int = getColumnIndexOrThrow(_stmt, "priorityOrder")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCooldownUntilTimestamp: Int = getColumnIndexOrThrow(_stmt, "cooldownUntilTimestamp")
        val _result: MutableList<ApiSlotEntity> = mutableListOf()
        // Each step advances one row; an empty table yields an empty list, not null.
        while (_stmt.step()) {
          val _item: ApiSlotEntity
          val _tmpSlotIndex: Int
          // toInt truncates: a stored 4294967297 would come back as 1.
          _tmpSlotIndex = _stmt.getLong(_columnIndexOfSlotIndex).toInt()
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpProviderName: String
          _tmpProviderName = _stmt.getText(_columnIndexOfProviderName)
          val _tmpModelId: String
          _tmpModelId = _stmt.getText(_columnIndexOfModelId)
          val _tmpEndpointUrl: String
          _tmpEndpointUrl = _stmt.getText(_columnIndexOfEndpointUrl)
          val _tmpExtraConfigJson: String
          _tmpExtraConfigJson = _stmt.getText(_columnIndexOfExtraConfigJson)
          val _tmpTierBadge: String
          _tmpTierBadge = _stmt.getText(_columnIndexOfTierBadge)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          val _tmpIsEnabled: Boolean
          _tmpIsEnabled = _tmp != 0
          val _tmpPriorityOrder: Int
          _tmpPriorityOrder = _stmt.getLong(_columnIndexOfPriorityOrder).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCooldownUntilTimestamp: Long
          _tmpCooldownUntilTimestamp = _stmt.getLong(_columnIndexOfCooldownUntilTimestamp)
          // Arguments are positional and must follow ApiSlotEntity's constructor order.
          _item = ApiSlotEntity(_tmpSlotIndex,_tmpRole,_tmpProviderName,_tmpModelId,_tmpEndpointUrl,_tmpExtraConfigJson,_tmpTierBadge,_tmpIsEnabled,_tmpPriorityOrder,_tmpStatus,_tmpCooldownUntilTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches role by exact text comparison, case-sensitive under SQLite's default collation. Unlike
   * observeAll, this query sets no ORDER BY, so the order of the results is not fixed.
   */
  public override suspend fun getByRole(role: String): List<ApiSlotEntity> {
    val _sql: String = "SELECT * FROM api_slots WHERE role = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The role is bound as a parameter rather than spliced into the SQL text, so quotes in it
        // cannot change the query.
        _stmt.bindText(_argIndex, role)
        val _columnIndexOfSlotIndex: Int = getColumnIndexOrThrow(_stmt, "slotIndex")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfProviderName: Int = getColumnIndexOrThrow(_stmt, "providerName")
        val _columnIndexOfModelId: Int = getColumnIndexOrThrow(_stmt, "modelId")
        val _columnIndexOfEndpointUrl: Int = getColumnIndexOrThrow(_stmt, "endpointUrl")
        val _columnIndexOfExtraConfigJson: Int = getColumnIndexOrThrow(_stmt, "extraConfigJson")
        val _columnIndexOfTierBadge: Int = getColumnIndexOrThrow(_stmt, "tierBadge")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _columnIndexOfPriorityOrder: Int = getColumnIndexOrThrow(_stmt, "priorityOrder")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCooldownUntilTimestamp: Int = getColumnIndexOrThrow(_stmt, "cooldownUntilTimestamp")
        val _result: MutableList<ApiSlotEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ApiSlotEntity
          val _tmpSlotIndex: Int
          _tmpSlotIndex = _stmt.getLong(_columnIndexOfSlotIndex).toInt()
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpProviderName: String
          _tmpProviderName = _stmt.getText(_columnIndexOfProviderName)
          val _tmpModelId: String
          _tmpModelId = _stmt.getText(_columnIndexOfModelId)
          val _tmpEndpointUrl: String
          _tmpEndpointUrl = _stmt.getText(_columnIndexOfEndpointUrl)
          val _tmpExtraConfigJson: String
          _tmpExtraConfigJson = _stmt.getText(_columnIndexOfExtraConfigJson)
          val _tmpTierBadge: String
          _tmpTierBadge = _stmt.getText(_columnIndexOfTierBadge)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          val _tmpIsEnabled: Boolean
          _tmpIsEnabled = _tmp != 0
          val _tmpPriorityOrder: Int
          _tmpPriorityOrder = _stmt.getLong(_columnIndexOfPriorityOrder).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCooldownUntilTimestamp: Long
          _tmpCooldownUntilTimestamp = _stmt.getLong(_columnIndexOfCooldownUntilTimestamp)
          _item = ApiSlotEntity(_tmpSlotIndex,_tmpRole,_tmpProviderName,_tmpModelId,_tmpEndpointUrl,_tmpExtraConfigJson,_tmpTierBadge,_tmpIsEnabled,_tmpPriorityOrder,_tmpStatus,_tmpCooldownUntilTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateStatus(
    slotIndex: Int,
    status: String,
    cooldownUntil: Long,
  ) {
    // Leaves every other column untouched; a slotIndex with no row changes nothing and raises no
    // error.
    val _sql: String = "UPDATE api_slots SET status = ?, cooldownUntilTimestamp = ? WHERE slotIndex = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindLong(_argIndex, cooldownUntil)
        _argIndex = 3
        _stmt.bindLong(_argIndex, slotIndex.toLong())
        // One step runs the UPDATE; neither its result nor the count of affected rows reaches the
        // caller.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateSlot(
    slotIndex: Int,
    providerName: String,
    modelId: String,
    endpointUrl: String,
    tierBadge: String,
    extraConfigJson: String,
    isEnabled: Boolean,
  ) {
    // role, priorityOrder, status and cooldownUntilTimestamp are left as they are, so editing a
    // slot's provider does not reset its cooldown.
    val _sql: String = "UPDATE api_slots SET providerName = ?, modelId = ?, endpointUrl = ?, tierBadge = ?, extraConfigJson = ?, isEnabled = ? WHERE slotIndex = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, providerName)
        _argIndex = 2
        _stmt.bindText(_argIndex, modelId)
        _argIndex = 3
        _stmt.bindText(_argIndex, endpointUrl)
        _argIndex = 4
        _stmt.bindText(_argIndex, tierBadge)
        _argIndex = 5
        _stmt.bindText(_argIndex, extraConfigJson)
        _argIndex = 6
        // Stored as 1 or 0, matching what insertAll writes.
        val _tmp: Int = if (isEnabled) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 7
        _stmt.bindLong(_argIndex, slotIndex.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * An empty list tells Room this DAO needs no type converters, since every column binds
     * directly as text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
