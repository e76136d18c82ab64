package com.zendario.studio

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.zendario.studio.core.network.settingsDataStore
import com.zendario.studio.core.security.vaultDataStore
import kotlinx.coroutines.runBlocking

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
