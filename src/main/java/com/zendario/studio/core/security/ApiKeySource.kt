/*
 * Looks up a key string by slot index as a suspending call, and the result may be null.
 */
package com.zendario.studio.core.security

interface ApiKeySource {
    suspend fun readKey(slotIndex: Int): String?
}
