package com.zendario.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zendario.studio.core.config.AppConfig
import com.zendario.studio.core.config.TierBadge
import com.zendario.studio.core.network.SlotExtra
import com.zendario.studio.core.network.parseSlotExtra
import com.zendario.studio.data.local.ApiSlotEntity
import java.text.DateFormat
import java.util.Date

/**
 * Every slot as an editable card: provider, model, endpoint, tier, extra settings, enabled and
 * key, saved alone or saved and tested.
 */
@Composable
fun ApiPoolManagerScreen(hub: StudioHubViewModel) {
    val slots by hub.slots.collectAsState()
    val keys by hub.keys.collectAsState()
    val tests by hub.slotTests.collectAsState()
    // Keys live in the vault, not in the slot rows, so they are loaded each time the screen opens.
    LaunchedEffect(Unit) { hub.refreshKeys() }

    // A scrolling Column rather than a LazyColumn keeps every card composed, so edits in a card
    // scrolled out of view are kept.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("API Pool", style = MaterialTheme.typography.titleLarge)
        slots.forEach { slot ->
            // Keyed by slot number, so each card keeps its edits when the rows are re-emitted,
            // such as after a status or cooldown change.
            key(slot.slotIndex) {
                SlotCard(
                    slot = slot,
                    storedKey = keys[slot.slotIndex].orEmpty(),
                    testResult = tests[slot.slotIndex].orEmpty(),
                    onSave = hub::saveSlot,
                    onSaveAndTest = hub::saveAndTest,
                )
            }
        }
    }
}

/** Parameters match StudioHubViewModel.saveSlot and saveAndTest. */
private typealias SlotSaver = (ApiSlotEntity, String, String, String, String, SlotExtra, Boolean, String) -> Unit

@Composable
private fun SlotCard(
    slot: ApiSlotEntity,
    storedKey: String,
    testResult: String,
    onSave: SlotSaver,
    onSaveAndTest: SlotSaver,
) {
    val allowed = AppConfig.defaultSlots.firstOrNull { it.slotIndex == slot.slotIndex }?.allowedProviders.orEmpty()
    val extra = remember { parseSlotExtra(slot.extraConfigJson) }
    var provider by remember { mutableStateOf(slot.providerName) }
    var modelId by remember { mutableStateOf(slot.modelId) }
    var endpointUrl by remember { mutableStateOf(slot.endpointUrl) }
    var tierBadge by remember { mutableStateOf(slot.tierBadge) }
    var accountId by remember { mutableStateOf(extra.accountId) }
    var voiceId by remember { mutableStateOf(extra.voiceId) }
    var voiceName by remember { mutableStateOf(extra.voiceName) }
    var enabled by remember { mutableStateOf(slot.isEnabled) }
    // Reset whenever the stored key changes, such as when refreshKeys finishes loading.
    var apiKey by remember(storedKey) { mutableStateOf(storedKey) }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Slot ${slot.slotIndex} \u00b7 ${slot.role}", style = MaterialTheme.typography.titleMedium)
            Text("Status: ${slot.status}", style = MaterialTheme.typography.bodyMedium)
            // A cooldown time in the past has already elapsed, so it is not shown.
            if (slot.cooldownUntilTimestamp > System.currentTimeMillis()) {
                Text(
                    "Cooldown until ${DateFormat.getTimeInstance().format(Date(slot.cooldownUntilTimestamp))}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Text("Provider", style = MaterialTheme.typography.bodyMedium)
            allowed.forEach { option ->
                // Picking a provider fills in its default model, endpoint and tier, which stay
                // editable below.
                FilterChip(
                    selected = option.name == provider,
                    onClick = {
                        provider = option.name
                        modelId = option.defaultModelId
                        endpointUrl = option.endpointUrl
                        tierBadge = option.tierBadge.name
                    },
                    label = { Text(option.name) },
                )
                Text(option.capability, style = MaterialTheme.typography.bodySmall)
            }

            LineField("Model id", modelId) { modelId = it }
            LineField("Endpoint URL", endpointUrl) { endpointUrl = it }

            Text("Tier", style = MaterialTheme.typography.bodyMedium)
            ChoiceRow(TierBadge.entries.map { it.name }, tierBadge, { it }) { tierBadge = it }

            LineField("Account id", accountId) { accountId = it }
            LineField("Voice id", voiceId) { voiceId = it }
            LineField("Voice name", voiceName) { voiceName = it }

            SwitchRow("Enabled", enabled) { enabled = it }

            // A blank key leaves the stored one unchanged when saving.
            LineField("API key", apiKey) { apiKey = it }

            val extraNow = SlotExtra(accountId = accountId, voiceId = voiceId, voiceName = voiceName)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { onSave(slot, provider, modelId, endpointUrl, tierBadge, extraNow, enabled, apiKey) }) {
                    Text("Save")
                }
                Button(onClick = { onSaveAndTest(slot, provider, modelId, endpointUrl, tierBadge, extraNow, enabled, apiKey) }) {
                    Text("Save & test")
                }
            }
            if (testResult.isNotBlank()) Text(testResult, style = MaterialTheme.typography.bodySmall)
        }
    }
}
