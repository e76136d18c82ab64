package com.zendario.studio.core.security

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Stores one API key per slot index in the vault DataStore.
 */
@Singleton
class ApiKeyVault @Inject constructor(
    private val dataStore: DataStore<Preferences>,
) : ApiKeySource {

    /** Null when no key was saved for the slot. */
    override suspend fun readKey(slotIndex: Int): String? =
        dataStore.data.map { it[keyOf(slotIndex)] }.first()

    suspend fun saveKey(slotIndex: Int, key: String) {
        dataStore.edit { it[keyOf(slotIndex)] = key }
    }

    private fun keyOf(slotIndex: Int) = stringPreferencesKey("slot_key_$slotIndex")
}
