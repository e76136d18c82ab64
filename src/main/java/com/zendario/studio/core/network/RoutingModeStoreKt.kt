@file:JvmName("RoutingModeStoreKt")

package com.zendario.studio.core.network

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * A single Preferences DataStore for app settings (e.g. routing mode).
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "studio_settings")

/**
 * Exposes the private delegate so every caller shares the single DataStore for this file.
 */
fun settingsDataStore(context: Context): DataStore<Preferences> = context.settingsDataStore
