package com.zendario.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zendario.studio.core.config.AppConfig
import com.zendario.studio.core.model.AspectRatio
import com.zendario.studio.core.model.ScriptLanguage

/** The most prompts one batch takes, matching the limit BatchQueueManager.addJobs enforces. */
private const val MAX_PROMPTS = 5

/**
 * Batch form: up to five topic prompts sharing one aspect ratio, language, visual style and music
 * choice, queued together. The debug tools follow the form.
 */
@Composable
fun CreateStudioScreen(hub: StudioHubViewModel, debugTools: @Composable () -> Unit) {
    val message by hub.createMessage.collectAsState()
    val queued by hub.queuedCount.collectAsState()
    // Saveable, so the form survives a tab switch, since the bottom bar restores saved state.
    var prompts by rememberSaveable { mutableStateOf(listOf("")) }
    var aspectRatio by rememberSaveable { mutableStateOf(AspectRatio.PORTRAIT) }
    var language by rememberSaveable { mutableStateOf(ScriptLanguage.ENGLISH) }
    var visualStyle by rememberSaveable { mutableStateOf(AppConfig.visualStyles.first()) }
    var bgmEnabled by rememberSaveable { mutableStateOf(true) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Create", style = MaterialTheme.typography.titleLarge)

        // Blank prompts are dropped by addJobs, so an unused field costs nothing.
        prompts.forEachIndexed { index, prompt ->
            OutlinedTextField(
                value = prompt,
                onValueChange = { value -> prompts = prompts.toMutableList().also { it[index] = value } },
                label = { Text("Prompt ${index + 1}") },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (prompts.size < MAX_PROMPTS) {
            TextButton(onClick = { prompts = prompts + "" }) {
                Text("Add prompt")
            }
        }

        Text("Aspect ratio", style = MaterialTheme.typography.bodyMedium)
        ChoiceRow(listOf(AspectRatio.PORTRAIT, AspectRatio.LANDSCAPE), aspectRatio, { it }) { aspectRatio = it }

        Text("Language", style = MaterialTheme.typography.bodyMedium)
        ChoiceRow(
            listOf(ScriptLanguage.ENGLISH, ScriptLanguage.URDU),
            language,
            { if (it == ScriptLanguage.URDU) "Urdu" else "English" },
        ) { language = it }

        Text("Visual style", style = MaterialTheme.typography.bodyMedium)
        ChoiceRow(AppConfig.visualStyles, visualStyle, { it }) { visualStyle = it }

        SwitchRow("Background music", bgmEnabled) { bgmEnabled = it }

        Button(onClick = { hub.enqueue(prompts, aspectRatio, language, visualStyle, bgmEnabled) }) {
            Text("Add to queue")
        }
        if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodyMedium)
        Text("Queued: $queued", style = MaterialTheme.typography.bodySmall)

        debugTools()
    }
}

