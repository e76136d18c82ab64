/*
 * Hosts the app's top-level Compose UI, first gating on the onboarding flag from the hub view
 * model and then showing a bottom navigation bar over a NavHost with Create, Queue, ApiPool and
 * Settings destinations. The hub view model is passed to every screen, while the studio view
 * model's preview and progress flows feed a debug panel that appears only in debuggable builds on
 * the Create tab. A queue job chosen for editing is kept in local state and opens a thumbnail
 * editor bottom sheet until it is dismissed. An optional requested tab can switch the UI to Queue
 * from outside.
 */
package com.zendario.studio.ui

import android.content.pm.ApplicationInfo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.zendario.studio.data.local.VideoJobEntity
import com.zendario.studio.ui.thumbnail.ThumbnailEditorSheet

@Composable
fun ZendaRioApp(
    requestedTab: String? = null,
    viewModel: StudioViewModel = hiltViewModel(),
    hub: StudioHubViewModel = hiltViewModel()
) {
    val onboardingDone by hub.onboardingDone.collectAsState()
    // A null value means the onboarding state has not loaded yet, so nothing is drawn rather than
    // briefly showing onboarding or the tabs.
    if (onboardingDone == null) return
    if (onboardingDone == false) {
        OnboardingScreen(hub)
        return
    }
    val nav = rememberNavController()
    val back by nav.currentBackStackEntryAsState()
    // Before the back stack has an entry, Create counts as current so its bar item is highlighted.
    val current = back?.destination?.route ?: Tab.Create.route

    val edgePreview by viewModel.edgeTts.collectAsState()
    val renderPreview by viewModel.renderPreview.collectAsState()
    val renderProgress by viewModel.renderProgress.collectAsState()
    // The bitwise test is nonzero only when FLAG_DEBUGGABLE is set in the application flags.
    val debuggable = (LocalContext.current.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    // A non-null job shows the thumbnail sheet, and dismissing the sheet resets it to null.
    var editing by remember { mutableStateOf<VideoJobEntity?>(null) }

    // Keyed on requestedTab, so this runs on first composition and again whenever the value
    // changes. Only the Queue route is acted on, and any other value is ignored.
    LaunchedEffect(requestedTab) {
        if (requestedTab == Tab.Queue.route) {
            nav.navigate(Tab.Queue.route) {
                // These are the same options the tab clicks use, so an external switch leaves the
                // back stack in the same shape.
                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                Tab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = current == tab.route,
                        onClick = {
                            nav.navigate(tab.route) {
                                // Popping to the start destination with saveState keeps one entry
                                // above Create. For example, going Create, then Queue, then
                                // Settings leaves Create and Settings on the stack, and returning
                                // to Queue restores its saved state.
                                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(tab.icon, tab.label) },
                        label = { Text(tab.label) }
                    )
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        NavHost(navController = nav, startDestination = Tab.Create.route, modifier = Modifier.padding(padding)) {
            composable(Tab.Create.route) {
                CreateStudioScreen(hub) {
                    DebugTools(
                        debuggable,
                        edgePreview,
                        viewModel::testEdgeTts,
                        renderPreview,
                        renderProgress,
                        viewModel::renderTest
                    )
                }
            }
            // The gallery's callback stores the chosen job, which opens the editor sheet below.
            composable(Tab.Queue.route) { QueueGalleryScreen(hub, { editing = it }) }
            composable(Tab.ApiPool.route) { ApiPoolManagerScreen(hub) }
            composable(Tab.Settings.route) { SettingsStudioScreen(hub) }
        }
    }
    // This is placed after the Scaffold, so the sheet overlays whichever tab is showing.
    editing?.let { job ->
        ModalBottomSheet(onDismissRequest = { editing = null }) {
            ThumbnailEditorSheet(job)
        }
    }
}

@Composable
private fun DebugTools(
    debuggable: Boolean,
    preview: EdgeTtsPreview,
    onTestEdgeTts: () -> Unit,
    renderPreview: RenderPreview,
    renderProgress: Int,
    onRenderTest: () -> Unit
) {
    // Returns before any layout, so non-debuggable builds emit nothing here.
    if (!debuggable) return
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Button(onClick = onTestEdgeTts, enabled = !preview.running) {
            Text("Test Edge TTS MP3s")
        }
        if (preview.status.isNotBlank()) Text(preview.status, style = MaterialTheme.typography.bodyMedium)
        preview.lines.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        Button(onClick = onRenderTest, enabled = !renderPreview.running) { Text("Render Test 50s Short") }
        Text(
            "Ken Burns, hard cuts, low-volume BGM, English and Urdu captions",
            style = MaterialTheme.typography.bodySmall
        )
        if (renderPreview.status.isNotBlank()) {
            // The percentage is appended only while a render runs. For example, a renderProgress
            // of 42 adds " 42%" to the status text.
            val suffix = if (renderPreview.running) " ${renderProgress}%" else ""
            Text(renderPreview.status + suffix, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
