/*
 * Runs onboarding from a fresh start: a rule resets the stores and starts StandInServer before the
 * compose rule launches MainActivity. One test checks a key, stores it and finishes. The other
 * skips to free providers. Both must end on the create screen with OnboardingStore.done true.
 */
package com.zendario.studio.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.zendario.studio.MainActivity
import com.zendario.studio.app
import com.zendario.studio.core.network.OnboardingStore
import com.zendario.studio.core.network.RoutingMode
import com.zendario.studio.core.network.RoutingModeStore
import com.zendario.studio.core.security.ApiKeyVault
import com.zendario.studio.graph
import com.zendario.studio.resetStores
import com.zendario.studio.shows
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingScreenTest {
    /**
     * Order 0 puts the reset and the server start before the activity reads any store.
     */
    @get:Rule(order = 0) val fresh = object : ExternalResource() {
        override fun before() {
            resetStores()
            stubs.StandInServer.ensureStarted()
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun onboardingDone() = runBlocking { graph<OnboardingStore>("onboardingStore").done.first() }

    @Test
    fun aTestedKeyIsStoredAndFinishOpensTheTabs() {
        compose.shows("Test key")
        compose.onNodeWithText("Test key").performClick()
        // Testing with an empty field shows this message instead of probing.
        compose.shows("Paste a key first")

        // The padded key must be stored trimmed as gsk-good under slot index 1.
        compose.onNodeWithText("API key").performTextInput("  gsk-good  ")
        compose.onNodeWithText("Test key").performClick()
        compose.shows("ACTIVE · OK", substring = true)
        assertEquals("gsk-good", runBlocking { graph<ApiKeyVault>("apiKeyVault").readKey(1) })

        compose.onNodeWithText("Finish").performScrollTo().performClick()
        // The create screen's Add to queue button shows that the tabs opened.
        compose.shows("Add to queue")
        assertEquals(true, onboardingDone())
    }

    @Test
    fun skippingStartsFreeFirstWithTheTabs() {
        val modes = graph<RoutingModeStore>("routingModeStore")
        // PAID_FIRST is set beforehand so the skip is seen to switch the mode to FREE_FIRST,
        // rather than leaving it at a default.
        runBlocking { modes.set(RoutingMode.PAID_FIRST) }
        compose.shows("Start with free providers")
        compose.onNodeWithText("Start with free providers").performScrollTo().performClick()
        compose.shows("Add to queue")
        assertEquals(true, onboardingDone())
        assertEquals(RoutingMode.FREE_FIRST, runBlocking { modes.current() })
    }
}
