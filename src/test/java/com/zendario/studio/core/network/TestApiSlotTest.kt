/*
 * Checks that testing an API slot through the router returns a status and message for each of five
 * slots, and writes that status back to the slot row. It starts StandInServer, resets the stores
 * and waits for the seeded slots. It then sets up each case through the vault and the DAO, and
 * probes slots 1, 2, 3, 9 and 10 in that order.
 */
package com.zendario.studio.core.network

import com.zendario.studio.app
import com.zendario.studio.awaitSeededSlots
import com.zendario.studio.core.security.ApiKeyVault
import com.zendario.studio.graph
import com.zendario.studio.resetStores
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class TestApiSlotTest {
    @Test fun missingKeyAcceptedKeyRejectedKeyAndEdgeSynthesis() = runBlocking {
        StandInServer.ensureStarted()
        resetStores()
        awaitSeededSlots()
        val dao = app.apiSlotDao
        val vault = graph<ApiKeyVault>("apiKeyVault")
        // Slot 2 gets a key but is first marked INVALID. Its expected ACTIVE result shows that a
        // probe overwrites the earlier status.
        vault.saveKey(2, "gemini-key"); dao.updateStatus(2, "INVALID", 0L)
        vault.saveKey(3, "openai-http401")
        // Slot 9 is put in cooldown until Long.MAX_VALUE, yet the expected result is ACTIVE/OK. So
        // the probe still runs for a cooling slot and replaces that status.
        dao.updateStatus(9, "COOLDOWN", Long.MAX_VALUE)
        // Reads the slot fresh from the DAO flow on each call, so the final assertion sees the
        // statuses the probes wrote.
        suspend fun slot(i: Int) = dao.observeAll().first().first { it.slotIndex == i }
        // The probe has no check for the on-device engine.
        slot(10).run { dao.updateSlot(10, "Android Native TTS", "", "", tierBadge, extraConfigJson, true) }

        val router = graph<SmartApiRouter>("smartApiRouter")
        val results = listOf(1, 2, 3, 9, 10).map { router.testApiSlot(slot(it)) }

        assertEquals(
            listOf("INVALID" to "API key missing", "ACTIVE" to "OK", "INVALID" to "HTTP 401", "ACTIVE" to "OK", "ACTIVE" to "HTTP 404"),
            results.map { it.status to it.message },
        )
        assertEquals(listOf("INVALID", "ACTIVE", "INVALID", "ACTIVE", "ACTIVE"), listOf(1, 2, 3, 9, 10).map { slot(it).status })
    }
}
