/*
 * Starts MainActivity on a fresh install under Robolectric and checks first-run behaviour. The
 * rules run in order: stores are emptied, then the activity launches. The test checks that the ten
 * default slots are seeded in AppConfig order with their default providers, that onboarding is
 * shown, and that the packaged resources and database schema version match.
 */
package com.zendario.studio

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.zendario.studio.core.config.AppConfig
import com.zendario.studio.data.local.AppDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartupTest {
    /** The DataStores outlive earlier tests' applications: empty them, as on a fresh install. */
    @get:Rule(order = 0) val fresh = object : ExternalResource() {
        // Order 0 runs before the compose rule launches the activity, so a done-onboarding flag
        // left by an earlier test cannot skip the wizard.
        override fun before() { resetStores() }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallSeedsTheTenDefaultSlotsAndOpensOnboarding() {
        // Seeding runs asynchronously at start-up, so the DAO count is polled until it reaches
        // exactly 10 or 10 seconds pass.
        compose.waitUntil(10_000) { runBlocking { app.apiSlotDao.count() } == 10 }
        val slots = runBlocking { app.apiSlotDao.observeAll().first() }
        // Comparing lists of pairs checks order as well as content, so a slot with the wrong index
        // or provider fails.
        assertEquals(
            AppConfig.defaultSlots.map { it.slotIndex to it.defaultProviderName },
            slots.map { it.slotIndex to it.providerName },
        )
        compose.shows("Start with free providers")
        // Not waited for, because it is on the same wizard screen that the wait above already
        // found.
        compose.onNodeWithText("Test key").assertExists()
        // The committed R ids name the packaged resources.
        assertEquals(176_444, app.resources.openRawResource(R.raw.bgm_ambient).use { it.readBytes().size })
        assertEquals("AI Content Creator Studio", app.getString(R.string.app_name))
        // The database file carries the schema version that AppDatabase declares.
        assertEquals(8, graph<AppDatabase>("database").openHelper.readableDatabase.version)
    }
}
