/*
 * Saves the routing mode as its enum name under one string key in an injected Preferences
 * DataStore, and reads it back with FREE_FIRST as the fallback. The top-level delegate makes one
 * file-backed store per process, which settingsDataStore(context) exposes.
 */
package com.zendario.studio.core.network

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Singleton
class RoutingModeStore @Inject constructor(
    @SettingsStore private val dataStore: DataStore<Preferences>,
) : RoutingModes {

    override suspend fun current(): RoutingMode {
        // first() reads one snapshot instead of observing changes, and a missing key yields
        // FREE_FIRST.
        val raw = dataStore.data.map { it[KEY] }.first() ?: return RoutingMode.FREE_FIRST
        // valueOf throws for a stored name that matches no constant, and runCatching turns that
        // into FREE_FIRST.
        return runCatching { RoutingMode.valueOf(raw) }.getOrDefault(RoutingMode.FREE_FIRST)
    }

    override suspend fun set(mode: RoutingMode) {
        // Storing name lets current() reverse it with valueOf, so renaming a constant makes older
        // stored values fall back.
        dataStore.edit { it[KEY] = mode.name }
    }

    private companion object {
        val KEY = stringPreferencesKey("routing_mode")
    }
}

/**
 * A single Preferences DataStore for app settings (e.g. routing mode).
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "studio_settings")

fun settingsDataStore(context: Context): DataStore<Preferences> = context.settingsDataStore
