package com.zendario.studio

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.zendario.studio.core.network.OnboardingStore
import com.zendario.studio.core.network.settingsDataStore
import com.zendario.studio.core.security.vaultDataStore
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/** The application Robolectric created from the manifest for the running test. */
val app: ZendaRioApplication get() = ApplicationProvider.getApplicationContext()

/**
 * A binding of the app's own Dagger graph, read from the generated component's provider field
 * (e.g. "smartApiRouter" for smartApiRouterProvider), so tests run what the program builds.
 */
@Suppress("UNCHECKED_CAST")
fun <T> graph(name: String): T {
    val component = app.generatedComponent()
    val field = component.javaClass.getDeclaredField(name + "Provider").apply { isAccessible = true }
    return (field.get(component) as javax.inject.Provider<T>).get()
}

/**
 * The two DataStores are process-wide singletons that outlive each test's application, so every
 * test starts by emptying them, as on a fresh install.
 */
fun resetStores() = runBlocking {
    settingsDataStore(app).edit { it.clear() }
    vaultDataStore(app).edit { it.clear() }
}

/** Waits until ZendaRioApplication's start-up coroutine has seeded the ten default slots. */
fun awaitSeededSlots() {
    val deadline = System.currentTimeMillis() + 10_000
    while (runBlocking { app.apiSlotDao.count() } < 10) {
        check(System.currentTimeMillis() < deadline) { "slots were not seeded" }
        Thread.sleep(20)
    }
}

/**
 * Rule for tests that start on the tabs: emptied stores with onboarding done, the stand-in started,
 * and WorkManager on the app's worker factory with an executor held till the end, so work is
 * enqueued but no worker runs.
 */
class PastOnboarding : ExternalResource() {
    private val held = ConcurrentLinkedQueue<Runnable>()

    override fun before() {
        resetStores()
        runBlocking { graph<OnboardingStore>("onboardingStore").markDone() }
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setWorkerFactory(app.workerFactory).setExecutor { held.add(it) }.build(),
        )
        stubs.StandInServer.ensureStarted()
    }

    // Cancelled first, the held worker starts end as cancelled without running doWork.
    override fun after() {
        WorkManager.getInstance(app).cancelAllWork().result.get()
        generateSequence { held.poll() }.forEach { it.run() }
    }
}

/** Waits until a node with [text] (or containing it, with [substring]) is composed. */
fun ComposeTestRule.shows(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) = waitUntil(timeoutMs) {
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
}
