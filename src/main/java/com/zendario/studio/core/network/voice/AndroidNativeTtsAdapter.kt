/*
 * Synthesizes narration to a WAV file with the device's built-in text-to-speech engine, turning
 * its callbacks into one suspend call. Each call creates its own engine, which starts up
 * asynchronously. Inside the init callback the code picks a locale, checks that it is installed,
 * registers a progress listener and starts writing to the file. The result is Ready with the file
 * when synthesis finishes, or MissingVoicePack when the engine or language is unavailable; a
 * synthesis error is thrown as an exception. Every exit path, and cancellation, shuts the engine
 * down.
 */
package com.zendario.studio.core.network.voice

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.zendario.studio.core.model.ScriptLanguage
import com.zendario.studio.core.network.MissingVoicePackException
import com.zendario.studio.core.network.image.MediaFiles
import com.zendario.studio.data.local.ApiSlotEntity
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class AndroidNativeTtsAdapter @Inject constructor(
    @ApplicationContext private val context: Context,
    private val files: MediaFiles,
) : VoiceProvider {
    override val providerName = "Android Native TTS"

    override suspend fun synthesize(
        request: VoiceRequest,
        slot: ApiSlotEntity,
        apiKey: String?,
    ): VoiceOutcome = suspendCancellableCoroutine { continuation ->
        lateinit var tts: TextToSpeech
        // lateinit lets the init callback shut down the very engine that is still being
        // constructed.
        tts = TextToSpeech(context) { status ->
            if (!continuation.isActive) {
                tts.shutdown()
                return@TextToSpeech
            }
            if (status != TextToSpeech.SUCCESS) {
                tts.shutdown()
                continuation.resume(VoiceOutcome.MissingVoicePack)
                return@TextToSpeech
            }

            // Only Urdu gets its own locale; every other language falls back to US English.
            val locale = if (request.language == ScriptLanguage.URDU) Locale.forLanguageTag("ur") else Locale.US
            val available = tts.isLanguageAvailable(locale)
            // Missing or unsupported languages return negative codes, and LANG_AVAILABLE is the
            // lowest success level, so a country or variant match also passes.
            if (available < TextToSpeech.LANG_AVAILABLE) {
                tts.shutdown()
                continuation.resume(VoiceOutcome.MissingVoicePack)
                return@TextToSpeech
            }
            tts.language = locale

            // A random name keeps concurrent syntheses from writing the same file.
            val output = files.newFile("tts-${UUID.randomUUID()}.wav")
            output.parentFile?.mkdirs()
            val utteranceId = UUID.randomUUID().toString()
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) = Unit
                // Both callbacks check isActive because cancellation may already have ended the
                // coroutine.
                override fun onDone(utteranceId: String?) {
                    tts.shutdown()
                    if (continuation.isActive) continuation.resume(VoiceOutcome.Ready(output))
                }
                @Deprecated("Deprecated in Android TTS")
                override fun onError(utteranceId: String?) {
                    tts.shutdown()
                    if (continuation.isActive) continuation.resumeWithException(MissingVoicePackException())
                }
            })
            // A request the engine refuses at once, e.g. text too long, gets no progress callback.
            if (tts.synthesizeToFile(request.text, Bundle(), output, utteranceId) != TextToSpeech.SUCCESS) {
                tts.shutdown()
                if (continuation.isActive) continuation.resumeWithException(MissingVoicePackException())
            }
        }
        // Registered right after construction, so a cancel before initialization completes still
        // shuts the engine down.
        continuation.invokeOnCancellation { tts.shutdown() }
    }
}
