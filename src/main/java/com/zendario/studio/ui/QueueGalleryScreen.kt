/*
 * Lists every job from the hub's jobs flow as cards showing title, status, percentage, a progress
 * bar, the current step and any error, with buttons chosen by status. QueueGalleryScreen collects
 * the list and hands each job to JobRow with three callbacks already bound to it: cancelJob with
 * the whole job, retry with its jobId, or the caller's onEdit. Each emission of the flow
 * recomposes the column, so progress moves as the jobs are updated.
 */
package com.zendario.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zendario.studio.core.model.JobStatus
import com.zendario.studio.data.local.VideoJobEntity

/** Statuses a job can still be cancelled in: waiting, or somewhere in the pipeline. */
private val cancellable = setOf(
    JobStatus.QUEUED,
    JobStatus.GENERATING_SCRIPT,
    JobStatus.GENERATING_MEDIA,
    JobStatus.RENDERING_VIDEO,
)

/**
 * Every job, newest first as the DAO orders them, with its progress and the one action that fits
 * its status. [onEdit] opens the thumbnail editor for a completed job.
 */
@Composable
fun QueueGalleryScreen(hub: StudioHubViewModel, onEdit: (VideoJobEntity) -> Unit) {
    // Each new list emitted by hub.jobs recomposes the column.
    val jobs by hub.jobs.collectAsState()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header is always the first item, so the column is never empty.
        item { Text("Queue & Gallery", style = MaterialTheme.typography.titleLarge) }
        // The placeholder is an extra item after the header, shown only while the list has no
        // jobs.
        if (jobs.isEmpty()) {
            item { Text("No videos yet", style = MaterialTheme.typography.bodyMedium) }
        }
        // Keying by jobId keeps each row's state with its own job when a new job is inserted or
        // the order changes; Compose rejects duplicate keys, so jobIds must be unique in the list.
        items(jobs, key = { it.jobId }) { job ->
            JobRow(job, onCancel = { hub.cancelJob(job) }, onRetry = { hub.retry(job.jobId) }, onEdit = { onEdit(job) })
        }
    }
}

@Composable
private fun JobRow(job: VideoJobEntity, onCancel: () -> Unit, onRetry: () -> Unit, onEdit: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The title is blank until the script step has written one.
            Text(job.title.ifBlank { job.topicPrompt }, style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // status is a plain string, compared below with the JobStatus constants.
                Text(job.status, style = MaterialTheme.typography.bodyMedium)
                Text("${job.progressPercent}%", style = MaterialTheme.typography.bodyMedium)
            }
            // Clamped for the bar only: 42 gives 0.42f, 150 a full bar, -5 an empty one, while the
            // text above shows the raw value.
            LinearProgressIndicator(
                progress = { job.progressPercent.coerceIn(0, 100) / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
            if (job.currentStepText.isNotBlank()) Text(job.currentStepText, style = MaterialTheme.typography.bodySmall)
            // A null or blank error log shows nothing.
            job.errorLog?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The three conditions are disjoint, so a row gets at most one button, and a
                // status in none of them (for example a cancelled job) gets an empty row.
                if (job.status in cancellable) TextButton(onClick = onCancel) { Text("Cancel") }
                if (job.status == JobStatus.FAILED) TextButton(onClick = onRetry) { Text("Retry") }
                if (job.status == JobStatus.COMPLETED) TextButton(onClick = onEdit) { Text("Edit thumbnail") }
            }
        }
    }
}
