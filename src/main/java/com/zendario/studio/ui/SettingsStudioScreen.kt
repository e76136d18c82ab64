/*
 * Collects three hub flows (routing mode, cache label, message) and wires each control straight to
 * a hub call: setRouting, clearTempCache and regenerateLatest. Battery status comes from the hub,
 * while the guide text and the settings shortcut come from BatteryOptimizationHelper. Results of
 * these actions show up only through the collected flows, such as the message line at the bottom.
 */
package com.zendario.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zendario.studio.core.network.RoutingMode
import com.zendario.studio.domain.queue.BatteryOptimizationHelper

/**
 * Routing mode, temp cache, battery optimisation guidance and regenerating the latest video.
 */
@Composable
fun SettingsStudioScreen(hub: StudioHubViewModel) {
    // Captured during composition because the click lambda below runs outside it and openSettings
    // needs a Context.
    val context = LocalContext.current
    val mode by hub.routingMode.collectAsState()
    val cache by hub.cacheLabel.collectAsState()
    val message by hub.settingsMessage.collectAsState()
    // The cache grows while videos render, so it is measured again each time the screen opens.
    LaunchedEffect(Unit) { hub.refreshCacheLabel() }
    // Read on every composition rather than remembered, so reopening the tab shows a change made
    // in the system settings.
    val ignoring = hub.ignoringBatteryOptimizations()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Settings", style = MaterialTheme.typography.titleLarge)

        Text("Routing", style = MaterialTheme.typography.titleMedium)
        // Only two modes are offered; the label lambda names anything that is not FREE_FIRST "Paid
        // first".
        ChoiceRow(
            listOf(RoutingMode.FREE_FIRST, RoutingMode.PAID_FIRST),
            mode,
            { if (it == RoutingMode.FREE_FIRST) "Free first" else "Paid first" },
            hub::setRouting,
        )

        HorizontalDivider()
        // The label is text the hub computes; it changes after refreshCacheLabel or clearTempCache
        // only when the hub emits a new value.
        Text("Temp cache: $cache", style = MaterialTheme.typography.bodyMedium)
        Button(onClick = hub::clearTempCache) {
            Text("Clear")
        }

        HorizontalDivider()
        Text(
            if (ignoring) "Battery optimisation: ignored" else "Battery optimisation: active",
            style = MaterialTheme.typography.bodyMedium,
        )
        // The guide text is the same on every composition, whether optimisation is ignored or
        // active.
        Text(BatteryOptimizationHelper.guide(), style = MaterialTheme.typography.bodySmall)
        Button(onClick = { BatteryOptimizationHelper.openSettings(context) }) {
            Text("Open battery settings")
        }

        HorizontalDivider()
        Button(onClick = hub::regenerateLatest) {
            Text("Regenerate latest")
        }
        // A blank message hides the line, so an empty settingsMessage shows nothing.
        if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodyMedium)
    }
}
