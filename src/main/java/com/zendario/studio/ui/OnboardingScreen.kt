package com.zendario.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zendario.studio.core.config.AppConfig
import kotlinx.coroutines.launch

/** Provider name whose slot also needs an account id next to its token. */
private const val CLOUDFLARE = "Cloudflare Workers AI"

/**
 * First-run wizard: paste and test one slot's key, or start with the free providers only.
 * Finishing or skipping marks onboarding done, and ZendaRioApp then shows the tabs.
 */
@Composable
fun OnboardingScreen(hub: StudioHubViewModel) {
    val slots by hub.slots.collectAsState()
    val scope = rememberCoroutineScope()
    // Slot 1 is the first script slot, the one a free key is most useful for.
    var slotIndex by remember { mutableIntStateOf(AppConfig.defaultSlots.first().slotIndex) }
    var apiKey by remember { mutableStateOf("") }
    var accountId by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var testing by remember { mutableStateOf(false) }
    // The stored provider wins over the default one, and the default is used until slots load.
    fun providerOf(index: Int): String =
        slots.firstOrNull { it.slotIndex == index }?.providerName
            ?: AppConfig.defaultSlots.first { it.slotIndex == index }.defaultProviderName

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(AppConfig.APP_NAME, style = MaterialTheme.typography.titleLarge)
            Text(
                "Paste an API key for a slot and test it, or start with the free providers that need no key.",
                style = MaterialTheme.typography.bodyMedium,
            )

            Text("Slot", style = MaterialTheme.typography.bodyMedium)
            ChoiceRow(AppConfig.defaultSlots.map { it.slotIndex }, slotIndex, { "$it \u00b7 ${providerOf(it)}" }) {
                slotIndex = it
                message = ""
            }

            LineField("API key", apiKey) { apiKey = it }
            // A blank account id is ignored by pasteAndTestSlot, so the field only shows where it
            // is needed.
            val cloudflare = providerOf(slotIndex) == CLOUDFLARE
            if (cloudflare) {
                LineField("Account id", accountId) { accountId = it }
            }

            Button(
                onClick = {
                    testing = true
                    scope.launch {
                        try {
                            message = hub.pasteAndTestSlot(slotIndex, apiKey, if (cloudflare) accountId else "")
                        } finally {
                            testing = false
                        }
                    }
                },
                enabled = !testing,
            ) {
                Text("Test key")
            }
            if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodySmall)

            Button(onClick = hub::finishOnboarding) {
                Text("Finish")
            }
            TextButton(onClick = hub::skipZeroKey) {
                Text("Start with free providers")
            }
        }
    }
}
