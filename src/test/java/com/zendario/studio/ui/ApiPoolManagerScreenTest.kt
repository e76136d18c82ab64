/*
 * Drives the API Pool tab of MainActivity. Before each test it waits for the seeded slots, opens
 * the tab, and waits until the Slot 10 card shows so that all cards are composed. Edits go through
 * the fields of a slot's card, and results are read back from the ApiSlotDao and the ApiKeyVault.
 */
package com.zendario.studio.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.zendario.studio.MainActivity
import com.zendario.studio.PastOnboarding
import com.zendario.studio.awaitSeededSlots
import com.zendario.studio.core.security.ApiKeyVault
import com.zendario.studio.data.local.ApiSlotDao
import com.zendario.studio.graph
import com.zendario.studio.shows
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiPoolManagerScreenTest {
    /**
     * Order 0 makes whatever PastOnboarding prepares take effect before the compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val pastOnboarding = PastOnboarding()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val vault get() = graph<ApiKeyVault>("apiKeyVault")

    /**
     * Reads one snapshot of all slots and fails unless exactly one has this index.
     */
    private fun slot(index: Int) = runBlocking { graph<ApiSlotDao>("apiSlotDao").observeAll().first() }.single { it.slotIndex == index }

    /** [label]'s node in the card of the [nth] slot (cards are in slot order). */
    private fun inCard(label: String, nth: Int) = compose.onAllNodesWithText(label)[nth].performScrollTo()

    @Before
    fun openPool() {
        awaitSeededSlots()
        compose.shows("API Pool")
        compose.onNodeWithText("API Pool").performClick()
        compose.shows("Slot 10 · VOICE")
        compose.waitForIdle()
    }

    @Test
    fun anEditedSlotIsSavedAndTestsActiveAgainstTheStandIn() {
        inCard("Model id", 0).performTextClearance()
        inCard("Model id", 0).performTextInput("llama-test")
        // The key is typed with spaces around it and must be stored trimmed, since the wait below
        // expects gsk-good.
        inCard("API key", 0).performTextInput(" gsk-good ")
        inCard("Save", 0).performClick()
        // Idle first: the DataStore edit runs its transform on the main thread.
        compose.waitUntil(10_000) { compose.waitForIdle(); runBlocking { vault.readKey(1) } == "gsk-good" }
        assertEquals("llama-test", slot(1).modelId)

        inCard("Save & test", 0).performClick()
        compose.shows("ms · ACTIVE · OK", substring = true)
        assertEquals("ACTIVE", slot(1).status)
    }

    @Test
    fun aSlotWithoutAKeyTestsInvalid() {
        // Slot 2's card has no key entered, so its test reports the missing key and the vault
        // stays empty for index 2.
        inCard("Save & test", 1).performClick()
        compose.shows("INVALID · API key missing", substring = true)
        assertEquals("INVALID", slot(2).status)
        assertEquals(null, runBlocking { vault.readKey(2) })
    }
}
