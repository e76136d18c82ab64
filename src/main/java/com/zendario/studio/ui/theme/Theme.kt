/*
 * Wraps content in Material 3 theming with a single fixed dark color scheme built from AppConfig
 * color values, so every screen inside ZendaRioTheme gets the same colors.
 */
package com.zendario.studio.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zendario.studio.core.config.AppConfig

/**
 * onSurface reuses the onBackground value, so text on surfaces and on the background gets the same
 * color.
 */
private val DarkColors = darkColorScheme(
    primary = Color(AppConfig.COLOR_PRIMARY), onPrimary = Color(AppConfig.COLOR_ON_PRIMARY),
    secondary = Color(AppConfig.COLOR_SECONDARY), background = Color(AppConfig.COLOR_BACKGROUND),
    onBackground = Color(AppConfig.COLOR_ON_BACKGROUND), surface = Color(AppConfig.COLOR_SURFACE),
    onSurface = Color(AppConfig.COLOR_ON_BACKGROUND), error = Color(AppConfig.COLOR_ERROR),
)

@Composable
fun ZendaRioTheme(content: @Composable () -> Unit) { MaterialTheme(colorScheme = DarkColors, content = content) }
