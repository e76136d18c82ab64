/*
 * Compose screen for editing a video job's thumbnail, backed by a ThumbnailEditorViewModel that
 * holds all state. When the sheet opens it asks the editor to open the job, then on each
 * recomposition it reads the editor's edit settings, preview bitmap, busy flag and message. Every
 * control sends its change back to an editor method. Dragging on the preview calls nudge with a
 * scale factor, and ColorRow draws the color swatches and returns the chosen color as an Int.
 */
package com.zendario.studio.ui.thumbnail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.zendario.studio.data.local.VideoJobEntity
import com.zendario.studio.domain.thumbnail.thumbnailSize

@Composable
fun ThumbnailEditorSheet(
    job: VideoJobEntity,
    editor: ThumbnailEditorViewModel = hiltViewModel(),
) {
    // Keyed on jobId, so open runs once per job id and runs again only if the sheet is given a job
    // with a different id.
    LaunchedEffect(job.jobId) { editor.open(job) }
    val edit = editor.edit
    // Starts at 1 and is clamped to at least 1 on resize, so the drag scale never divides by zero
    // before layout measures the box.
    var previewHeight by remember { mutableFloatStateOf(1f) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Edit Thumbnail", style = MaterialTheme.typography.titleLarge)

        // Preview + drag-to-move (gesture in preview space, scaled to real size)
        Box(
            Modifier
                .fillMaxWidth()
                .height(220.dp)
                .onSizeChanged { previewHeight = it.height.toFloat().coerceAtLeast(1f) }
                .pointerInput(job.jobId) {
                    detectDragGestures { change, drag ->
                        change.consume()
                        val (_, h) = thumbnailSize(job.aspectRatio)
                        // Converts preview pixels to thumbnail pixels using heights only. For
                        // example, if thumbnailSize gives a height of 720 and the box measures 440
                        // px, the scale is about 1.64, so a 10 px drag is sent as roughly 16 px.
                        val scale = h.toFloat() / previewHeight
                        editor.nudge(drag.x, drag.y, scale)
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Nothing is drawn until the editor has produced a bitmap, but the box still takes
            // drags.
            editor.preview?.let {
                Image(
                    bitmap = it,
                    contentDescription = "Thumbnail preview",
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.Fit,
                )
            }
        }

        // The field shows edit.headline, so the text shown always comes from the view model's
        // state.
        OutlinedTextField(
            value = edit.headline,
            onValueChange = editor::setHeadline,
            label = { Text("Headline") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        )

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { editor.setUrdu(false) }) {
                Text("English")
            }
            TextButton(onClick = { editor.setUrdu(true) }) {
                Text("Urdu")
            }
        }

        // The label cuts off the fraction, so 72.8 shows as "Size 72".
        Text("Size ${edit.textSize.toInt()}", style = MaterialTheme.typography.bodyMedium)
        Slider(value = edit.textSize, onValueChange = editor::setTextSize, valueRange = 36f..140f)

        Text("Text color", style = MaterialTheme.typography.bodyMedium)
        // The hex literals are Long values, and toInt keeps their ARGB bit pattern. The swatch
        // that is enlarged is the one whose Int equals the current color.
        ColorRow(listOf(0xFFFFFF00.toInt(), 0xFFFFFFFF.toInt(), 0xFF000000.toInt()), edit.textColor, editor::setTextColor)
        Text("Outline color", style = MaterialTheme.typography.bodyMedium)
        ColorRow(listOf(0xFF000000.toInt(), 0xFFFFFFFF.toInt(), 0xFF7F0000.toInt()), edit.outlineColor, editor::setOutlineColor)

        Button(onClick = { editor.regenerate() }, enabled = !editor.busy) {
            Text("Regenerate")
        }
        // Saving needs a preview and an idle editor.
        Button(onClick = { editor.save() }, enabled = !editor.busy && editor.preview != null) {
            Text("Save")
        }
        // The status line appears only when the message is not blank.
        if (editor.message.isNotBlank()) Text(editor.message, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * If selected matches none of the colors, every swatch stays at 28 dp.
 */
@Composable
private fun ColorRow(colors: List<Int>, selected: Int, onPick: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        colors.forEach { color ->
            Box(
                Modifier.size(if (color == selected) 36.dp else 28.dp).clip(CircleShape).background(Color(color)).clickable { onPick(color) },
            )
        }
    }
}
