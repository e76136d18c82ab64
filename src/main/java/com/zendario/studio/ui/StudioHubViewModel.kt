/*
 * Backs the studio hub screens by turning Room queries for jobs, queued count and API slots into
 * StateFlows, alongside mutable flows for routing mode, messages, slot test results, cache size
 * and stored keys. Each user action launches a coroutine in viewModelScope that writes through a
 * DAO, the key vault, the router, the batch queue or the onboarding store, then updates the
 * matching flow. Slot edits follow one sequence: update the slot row, store a trimmed non-blank
 * key in both the vault and the keys map, and, when testing, reread the slot from the database
 * before passing it to the router.
 */
package com.zendario.studio.ui

import android.content.Context
import android.os.PowerManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.zendario.studio.core.model.JobStatus
import com.zendario.studio.core.network.OnboardingStore
import com.zendario.studio.core.network.RoutingMode
import com.zendario.studio.core.network.SlotExtra
import com.zendario.studio.core.network.SmartApiRouter
import com.zendario.studio.core.network.encodeSlotExtra
import com.zendario.studio.core.network.parseSlotExtra
import com.zendario.studio.core.security.ApiKeyVault
import com.zendario.studio.data.local.ApiSlotDao
import com.zendario.studio.data.local.ApiSlotEntity
import com.zendario.studio.data.local.VideoJobDao
import com.zendario.studio.data.local.VideoJobEntity
import com.zendario.studio.domain.queue.BatchQueueManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class StudioHubViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val jobsDao: VideoJobDao,
    private val slotsDao: ApiSlotDao,
    private val vault: ApiKeyVault,
    private val router: SmartApiRouter,
    private val queue: BatchQueueManager,
    private val onboarding: OnboardingStore,
) : ViewModel() {
    /** null while resolving, then the stored onboarding flag. */
    val onboardingDone = onboarding.done.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    /**
     * Upstream collection stops 5 seconds after the last subscriber leaves, and the list reads
     * empty until the first database emission.
     */
    val jobs = jobsDao.observeAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Opens its own observeAll query rather than reusing jobs and counts only QUEUED rows, so
     * statuses QUEUED, COMPLETED, QUEUED give 2.
     */
    val queuedCount = jobsDao.observeAll()
        .map { jobs -> jobs.count { it.status == JobStatus.QUEUED } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)
    val slots = slotsDao.observeAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Shows FREE_FIRST until the init block replaces it with the router's stored mode.
     */
    val routingMode = MutableStateFlow(RoutingMode.FREE_FIRST)
    val createMessage = MutableStateFlow("")
    /**
     * Maps a slot index to its last test line, formatted as latency, status and message.
     */
    val slotTests = MutableStateFlow<Map<Int, String>>(emptyMap())
    /**
     * The empty state reads "0 KB" here and after clearing, even though formatBytes would report 0
     * bytes as "0 B".
     */
    val cacheLabel = MutableStateFlow("0 KB")
    val settingsMessage = MutableStateFlow("")
    /**
     * Holds plaintext keys by slot index and is filled only by refreshKeys and the save and paste
     * methods.
     */
    val keys = MutableStateFlow<Map<Int, String>>(emptyMap())

    init {
        viewModelScope.launch { routingMode.value = router.currentMode() }
        refreshCacheLabel()
    }

    fun refreshKeys() {
        viewModelScope.launch {
            // Takes a one-shot snapshot of the slot rows, and a slot with no stored key maps to an
            // empty string, so every row gets an entry.
            keys.value = slotsDao.observeAll().first().associate { it.slotIndex to (vault.readKey(it.slotIndex).orEmpty()) }
        }
    }

    /**
     * Any exception from addJobs becomes the createMessage text, with the fallback used only when
     * the exception has no message.
     */
    fun enqueue(prompts: List<String>, aspectRatio: String, language: String, visualStyle: String, bgmEnabled: Boolean) {
        viewModelScope.launch {
            try {
                queue.addJobs(prompts, aspectRatio, language, visualStyle, bgmEnabled)
                createMessage.value = "Added to the batch queue"
            } catch (e: Exception) {
                createMessage.value = e.message ?: "Could not queue those prompts"
            }
        }
    }

    /** Cancel a waiting or running video. */
    fun cancelJob(job: VideoJobEntity) {
        viewModelScope.launch {
            // Only these three statuses count as work in progress. All others, QUEUED included,
            // take the markFailed branch.
            val live = job.status == JobStatus.GENERATING_SCRIPT ||
                job.status == JobStatus.GENERATING_MEDIA ||
                job.status == JobStatus.RENDERING_VIDEO
            // Cancelling the unique work stops the whole batch worker, not just this job, and this
            // branch leaves the job row unchanged.
            if (live) {
                // Stop the batch queue worker that is running this job.
                WorkManager.getInstance(context)
                    .cancelUniqueWork(BatchQueueManager.UNIQUE_WORK)
            } else {
                jobsDao.markFailed(job.jobId, "Cancelled")
            }
        }
    }

    fun retry(jobId: String) {
        viewModelScope.launch {
            // The row is requeued before the worker is ensured, so a newly started worker can find
            // it.
            jobsDao.requeue(jobId)
            queue.ensureWorkerRunning()
        }
    }

    fun saveSlot(
        slot: ApiSlotEntity,
        providerName: String,
        modelId: String,
        endpointUrl: String,
        tierBadge: String,
        extra: SlotExtra,
        enabled: Boolean,
        apiKey: String,
    ) {
        viewModelScope.launch {
            slotsDao.updateSlot(
                slotIndex = slot.slotIndex,
                providerName = providerName,
                modelId = modelId,
                endpointUrl = endpointUrl,
                tierBadge = tierBadge,
                extraConfigJson = encodeSlotExtra(extra),
                isEnabled = enabled,
            )
            // A blank key leaves the vault untouched, so editing slot settings never erases an
            // existing key.
            if (apiKey.isNotBlank()) {
                vault.saveKey(slot.slotIndex, apiKey.trim())
                keys.value = keys.value + (slot.slotIndex to apiKey.trim())
            }
        }
    }

    fun saveAndTest(
        slot: ApiSlotEntity,
        providerName: String,
        modelId: String,
        endpointUrl: String,
        tierBadge: String,
        extra: SlotExtra,
        enabled: Boolean,
        apiKey: String,
    ) {
        viewModelScope.launch {
            slotsDao.updateSlot(
                slotIndex = slot.slotIndex,
                providerName = providerName,
                modelId = modelId,
                endpointUrl = endpointUrl,
                tierBadge = tierBadge,
                extraConfigJson = encodeSlotExtra(extra),
                isEnabled = enabled,
            )
            if (apiKey.isNotBlank()) {
                vault.saveKey(slot.slotIndex, apiKey.trim())
                keys.value = keys.value + (slot.slotIndex to apiKey.trim())
            }
            // Rereads the row so the router tests the saved settings rather than the stale entity
            // passed in. first throws if no row has this index.
            val updated = slotsDao.observeAll().first().first { it.slotIndex == slot.slotIndex }
            val result = router.testApiSlot(updated)
            // A 320 ms result is shown as "320 ms · status · message", using a middle dot as the
            // separator.
            slotTests.value = slotTests.value + (slot.slotIndex to "${result.latencyMs} ms \u00b7 ${result.status} \u00b7 ${result.message}")
        }
    }

    /**
     * Stores the pasted key, saves an optional account id into the slot settings,
     * then tests the slot through the router.
     */
    suspend fun pasteAndTestSlot(slotIndex: Int, apiKey: String, accountId: String): String {
        val trimmed = apiKey.trim()
        // An empty key returns before anything is stored.
        if (trimmed.isEmpty()) return "Paste a key first"
        // The key is saved and added to keys even when the slot row is missing and the next step
        // returns early.
        vault.saveKey(slotIndex, trimmed)
        keys.value = keys.value + (slotIndex to trimmed)
        val current = slotsDao.observeAll().first().firstOrNull { it.slotIndex == slotIndex }
            ?: return "That slot is not ready yet"
        // A blank account id keeps the slot's existing extra config. Otherwise only accountId is
        // replaced, and every other column is written back unchanged.
        if (accountId.isNotBlank()) {
            val extra = parseSlotExtra(current.extraConfigJson)
                .copy(accountId = accountId.trim())
            slotsDao.updateSlot(
                slotIndex = current.slotIndex,
                providerName = current.providerName,
                modelId = current.modelId,
                endpointUrl = current.endpointUrl,
                tierBadge = current.tierBadge,
                extraConfigJson = encodeSlotExtra(extra),
                isEnabled = current.isEnabled,
            )
        }
        // Reads the slot again so the test sees any account id written just above.
        val updated = slotsDao.observeAll().first().first { it.slotIndex == slotIndex }
        val result = router.testApiSlot(updated)
        return "${result.latencyMs} ms \u00b7 ${result.status} \u00b7 ${result.message}"
    }

    fun setRouting(mode: RoutingMode) {
        viewModelScope.launch {
            // The router stores the mode before the flow shows it, so the screen never displays a
            // mode that was not applied.
            router.setMode(mode)
            routingMode.value = mode
        }
    }

    fun refreshCacheLabel() {
        viewModelScope.launch { cacheLabel.value = formatBytes(cacheBytes()) }
    }

    private fun cacheRoots(): List<File> = listOf(
        File(context.cacheDir, "temp_jobs"),
        File(context.cacheDir, "thumb_bg"),
        File(context.cacheDir, "provider_media"),
    )

    /**
     * Skips roots that do not exist and sums the lengths of every file found by walking each
     * folder recursively.
     */
    private fun cacheBytes(): Long =
        cacheRoots().filter { it.exists() }
            .sumOf { root -> root.walkTopDown().filter { it.isFile }.sumOf { it.length() } }

    /**
     * Integer division rounds down, so 1,572,864 bytes shows "1 MB", 1,536 shows "1 KB" and 1,023
     * shows "1023 B".
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1024 * 1024 -> "${bytes / (1024 * 1024)} MB"
        bytes >= 1024 -> "${bytes / 1024} KB"
        else -> "$bytes B"
    }

    /** Deletes the temp cache folders now. */
    fun clearTempCache() {
        viewModelScope.launch {
            cacheRoots().forEach { if (it.exists()) it.deleteRecursively() }
            // Sets the label directly instead of measuring the folders again.
            cacheLabel.value = "0 KB"
            settingsMessage.value = "Temp cache cleared"
        }
    }

    fun ignoringBatteryOptimizations(): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Queries PowerManager synchronously on each call, so the result reflects the current
        // system setting.
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** Re-queue the first completed job in the list so it is rebuilt without retyping its prompt. */
    fun regenerateLatest() {
        viewModelScope.launch {
            // Read from the database: jobs stays empty while no screen collects it (Settings doesn't).
            val done = jobsDao.observeAll().first().firstOrNull { it.status == JobStatus.COMPLETED }
            // Reports instead of failing when no job has COMPLETED status.
            if (done == null) {
                settingsMessage.value = "No completed video to regenerate"
            } else {
                jobsDao.requeue(done.jobId)
                queue.ensureWorkerRunning()
                // Falls back to the topic prompt when the job title is blank.
                settingsMessage.value = "Regenerating ${done.title.ifBlank { done.topicPrompt }}"
            }
        }
    }

    /** Marks the first-run wizard as done. */
    fun finishOnboarding() {
        viewModelScope.launch { onboarding.markDone() }
    }

    /** Switches to free-first routing and marks onboarding as done. */
    fun skipZeroKey() {
        viewModelScope.launch {
            // Free-first routing is stored before onboarding is marked done, so routing is already
            // set when onboarding reads as finished.
            router.setMode(RoutingMode.FREE_FIRST)
            routingMode.value = RoutingMode.FREE_FIRST
            onboarding.markDone()
        }
    }
}
