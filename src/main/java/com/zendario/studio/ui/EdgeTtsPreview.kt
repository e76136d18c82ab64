package com.zendario.studio.ui

// State for Edge-TTS preview.
data class EdgeTtsPreview(
  val running: Boolean = false,
  val status: String = "",
  val lines: List<String> = emptyList()
)
