package com.zendario.studio.core.security

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * A single Preferences DataStore holding the API keys of the slots.
 */
private val Context.vaultDataStore: DataStore<Preferences> by preferencesDataStore(name = "api_key_vault")

/**
 * Exposes the private delegate so every caller shares the single DataStore for this file.
 */
fun vaultDataStore(context: Context): DataStore<Preferences> = context.vaultDataStore
