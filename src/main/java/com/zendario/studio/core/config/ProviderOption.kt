package com.zendario.studio.core.config

/** A single concrete provider/model pairing a slot may use. */
data class ProviderOption(
    val name: String,
    val defaultModelId: String,
    val tierBadge: TierBadge,
    val capability: String,
    val endpointUrl: String,
)
