/*
 * Backs the Studio screen: it exposes the video job and API slot tables as state flows and runs
 * two test previews. renderTest writes three sample images and sine-tone WAVs into the cache,
 * renders them as portrait scenes and reports either the output path or the error message.
 * testEdgeTts synthesizes an Urdu and an English sentence through the Edge-TTS provider, lists
 * their word timings, then plays the two files in turn through one tracked MediaPlayer. While a
 * preview's running flag is set, a second call to start it returns at once, and the player is
 * released when the view model is cleared.
 */
package com.zendario.studio.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zendario.studio.core.model.AspectRatio
import com.zendario.studio.core.model.ScriptLanguage
import com.zendario.studio.core.model.SlotStatus
import com.zendario.studio.core.network.voice.EdgeTtsProvider
import com.zendario.studio.core.network.voice.EdgeTtsUnavailable
import com.zendario.studio.core.network.voice.VoiceOutcome
import com.zendario.studio.core.network.voice.VoiceRequest
import com.zendario.studio.data.local.ApiSlotDao
import com.zendario.studio.data.local.ApiSlotEntity
import com.zendario.studio.data.local.VideoJobDao
import com.zendario.studio.data.local.VideoJobEntity
import com.zendario.studio.media.Media3VideoRenderer
import com.zendario.studio.media.Scene
import com.zendario.studio.media.writeRenderSampleImage
import com.zendario.studio.media.writeSineWav
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Screen state for the Studio tabs, plus the Edge-TTS and render test previews. */
@HiltViewModel
class StudioViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    videoJobDao: VideoJobDao,
    apiSlotDao: ApiSlotDao,
    private val edgeTtsProvider: EdgeTtsProvider,
    private val renderer: Media3VideoRenderer,
) : ViewModel() {
    /**
     * Stays collected for 5 s after the last subscriber leaves, so a brief gap such as a rotation
     * does not restart the upstream query; it starts as an empty list.
     */
    val jobs: StateFlow<List<VideoJobEntity>> = videoJobDao.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val slots: StateFlow<List<ApiSlotEntity>> = apiSlotDao.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Edge-TTS preview: synthesizes and plays an Urdu and an English sentence.
    private val _edgeTts = MutableStateFlow(EdgeTtsPreview())
    val edgeTts: StateFlow<EdgeTtsPreview> = _edgeTts.asStateFlow()

    // Render preview: renders a three-scene sample project.
    private val _renderPreview = MutableStateFlow(RenderPreview())
    val renderPreview: StateFlow<RenderPreview> = _renderPreview.asStateFlow()

    /**
     * Passed straight through from the renderer rather than copied into view-model state.
     */
    val renderProgress = renderer.progress

    fun renderTest() {
        // The running flag is cleared only when a fresh RenderPreview is written on success or
        // failure.
        if (_renderPreview.value.running) return
        viewModelScope.launch {
            _renderPreview.value = RenderPreview(running = true, status = "Rendering")
            val dir = File(context.cacheDir, "render_test").apply { mkdirs() }
            try {
                val drafts = listOf(
                    ScriptLanguage.ENGLISH to "The weather is pleasant today.",
                    ScriptLanguage.URDU to "آج موسم خوشگوار ہے۔",
                    ScriptLanguage.ENGLISH to "A quiet street waits for dawn.",
                )
                val scenes = drafts.mapIndexed { index, (language, caption) ->
                    val image = File(dir, "scene-$index.jpg")
                    val audio = File(dir, "scene-$index.wav")
                    // Index 0, 1 and 2 give 2000, 2500 and 3000 ms of audio, and the tone below
                    // rises through 440, 550 and 660 Hz.
                    val durationMs = 2_000L + index * 500L
                    writeRenderSampleImage(image, index)
                    writeSineWav(audio, durationMs, 440.0 + index * 110.0)
                    Scene(image, audio, durationMs, caption, language = language)
                }
                val out = renderer.render(scenes, AspectRatio.PORTRAIT, File(dir, "render-test.mp4"))
                _renderPreview.value = RenderPreview(status = out.toString())
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _renderPreview.value = RenderPreview(status = error.message ?: "Render failed")
            }
        }
    }

    fun testEdgeTts() {
        if (_edgeTts.value.running) return
        viewModelScope.launch {
            _edgeTts.value = EdgeTtsPreview(running = true, status = "Synthesizing…")
            try {
                // Both sentences are synthesized before playback starts, so a failure in either
                // one skips playback entirely.
                val urdu = speak("آج موسم خوشگوار ہے۔", "ur-PK-UzmaNeural", "ur")
                val english = speak("The weather is pleasant today.", "en-US-AriaNeural", "en")
                _edgeTts.update {
                    it.copy(status = "Playing", lines = linesFor("Urdu", urdu) + linesFor("English", english))
                }
                play(listOf(urdu.file, english.file))
            } catch (error: EdgeTtsUnavailable) {
                _edgeTts.value = EdgeTtsPreview(status = error.message ?: "Edge-TTS unavailable")
            }
        }
    }

    /**
     * Narrows the provider result to Ready and turns MissingVoicePack into EdgeTtsUnavailable,
     * leaving callers a single failure path.
     */
    private suspend fun speak(
        text: String,
        voice: String,
        language: String,
    ): VoiceOutcome.Ready {
        // No API key is passed, and the voice name reaches the provider as the slot's modelId.
        val outcome = edgeTtsProvider.synthesize(
            VoiceRequest(text = text, language = language),
            voiceSlot(voice),
            apiKey = null,
        )
        return when (outcome) {
            is VoiceOutcome.Ready -> outcome
            VoiceOutcome.MissingVoicePack -> throw EdgeTtsUnavailable("Edge-TTS returned no audio")
        }
    }

    /**
     * Releases the player still in use; players that have finished release themselves in their
     * listeners.
     */
    override fun onCleared() {
        player?.release()
        player = null
    }

    private var player: MediaPlayer? = null

    // Plays the files one after another, starting at index.
    private fun play(files: List<File>, index: Int = 0) {
        // Past the last file the preview ends; with two files, index 2 lands here after both have
        // played.
        if (index >= files.size) {
            _edgeTts.update { it.copy(running = false, status = "Played both sentences") }
            return
        }
        val mediaPlayer = MediaPlayer()
        // Only the newest player is tracked, and each callback clears the field only if it still
        // points at that player, so a later player stays referenced.
        player = mediaPlayer
        mediaPlayer.setOnPreparedListener { prepared -> prepared.start() }
        mediaPlayer.setOnCompletionListener { finished ->
            finished.release()
            if (player === finished) player = null
            // Starts the next file from the completion callback, chaining playback without
            // blocking.
            play(files, index + 1)
        }
        mediaPlayer.setOnErrorListener { errored, _, _ ->
            errored.release()
            if (player === errored) player = null
            _edgeTts.update { it.copy(running = false, status = "Playback failed") }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        mediaPlayer.setDataSource(files[index].absolutePath)
        mediaPlayer.prepareAsync()
    }

    private fun linesFor(label: String, outcome: VoiceOutcome.Ready): List<String> {
        val timings = outcome.wordTimings
        // With null or empty timings, a single line reporting the duration is returned instead.
        if (timings.isNullOrEmpty()) {
            return listOf("$label: no word boundaries, duration ${outcome.durationMs} ms")
        }
        return timings.map { timing ->
            "$label: ${timing.text} @ ${timing.startMs} ms for ${timing.durationMs} ms"
        }
    }

    /**
     * Builds an in-memory slot only to carry the voice name to the provider; it is never written
     * to the DAO here.
     */
    private fun voiceSlot(model: String) = ApiSlotEntity(
        slotIndex = 9,
        role = "VOICE",
        providerName = "Edge-TTS",
        modelId = model,
        endpointUrl = "",
        extraConfigJson = "{}",
        tierBadge = "FREE",
        isEnabled = true,
        priorityOrder = 1,
        status = SlotStatus.ACTIVE,
        cooldownUntilTimestamp = 0L,
    )
}
