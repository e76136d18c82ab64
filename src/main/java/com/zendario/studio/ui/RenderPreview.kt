package com.zendario.studio.ui

// State for render preview.
data class RenderPreview(val running: Boolean = false, val status: String = "")
