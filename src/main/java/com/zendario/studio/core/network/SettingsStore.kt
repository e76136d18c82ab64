/*
 * Qualifier that marks the settings DataStore<Preferences> for injection, apart from other
 * bindings of that type.
 */
package com.zendario.studio.core.network

import javax.inject.Qualifier

@Qualifier
annotation class SettingsStore
