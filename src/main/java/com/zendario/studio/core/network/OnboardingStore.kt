/*
 * Persists one onboarding-completed flag in Preferences DataStore, exposes it as a Flow, and lets
 * callers set it.
 */
package com.zendario.studio.core.network

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class OnboardingStore @Inject constructor(
    private val dataStore: DataStore<Preferences>
) {
    private companion object { val KEY = booleanPreferencesKey("onboarding_done") }

    /**
     * A missing key is not equal to true, so a fresh store emits false.
     */
    val done: Flow<Boolean> = dataStore.data.map { it[KEY] == true }

    suspend fun markDone() {
        dataStore.edit { it[KEY] = true }
    }
}
