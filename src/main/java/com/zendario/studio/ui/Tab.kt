/*
 * Defines the main screen's four navigation tabs, each pairing a route string with a visible label
 * and a Material icon; the declaration order is the order returned by entries and values.
 */
package com.zendario.studio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** Navigation destinations of the main screen, each with route, label and icon. */
enum class Tab(val route: String, val label: String, val icon: ImageVector) {
    Create("create", "Create", Icons.Filled.Edit),
    Queue("queue", "Queue & Gallery", Icons.AutoMirrored.Filled.List),
    ApiPool("api_pool", "API Pool", Icons.Filled.Person),
    Settings("settings", "Settings", Icons.Filled.Settings),
}
