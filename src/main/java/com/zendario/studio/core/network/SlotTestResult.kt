package com.zendario.studio.core.network

/** Result of a slot test: measured latency, a status and a message. */
data class SlotTestResult(val latencyMs: Long, val status: String, val message: String)
