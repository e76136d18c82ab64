package com.zendario.studio.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val DarkColors = darkColorScheme(primary = Color(0xFFF5C518), onPrimary = Color(0xFF1A1400), secondary = Color(0xFF8EB4FF), background = Color(0xFF0E1116), onBackground = Color(0xFFF4F6F8), surface = Color(0xFF171C24), onSurface = Color(0xFFF4F6F8), error = Color(0xFFFF6B6B))

@Composable
fun ZendaRioTheme(content: @Composable () -> Unit) { MaterialTheme(colorScheme = DarkColors, content = content) }
