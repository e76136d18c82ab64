package com.zendario.studio

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.zendario.studio.core.config.AppConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartupTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallSeedsTheTenDefaultSlotsAndOpensOnboarding() {
        val app = ApplicationProvider.getApplicationContext<ZendaRioApplication>()
        compose.waitUntil(10_000) { runBlocking { app.apiSlotDao.count() } == 10 }
        val slots = runBlocking { app.apiSlotDao.observeAll().first() }
        assertEquals(
            AppConfig.defaultSlots.map { it.slotIndex to it.defaultProviderName },
            slots.map { it.slotIndex to it.providerName },
        )
        compose.waitUntil(10_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasText("Start with free providers")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Test key").assertExists()
    }
}
