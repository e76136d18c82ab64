/*
 * Routes script, image and voice generation across the stored API slots for each role, trying
 * slots in the order orderSlots gives for the current routing mode and moving on to the next slot
 * when one fails. Scripts and voice end in a keyless fallback (Pollinations text, on-device
 * speech), while images rethrow the last failure. Every slot call goes through runSlotCall, which
 * reads the slot's key and runs under the NetworkGate permit. On HTTP 401 it marks the slot
 * INVALID, on 402 it sets a one-day COOLDOWN, on 429 it backs off, and on other failures it
 * retries once. testApiSlot probes one slot and writes the same status outcomes.
 */
package com.zendario.studio.core.network

import com.zendario.studio.core.model.SlotStatus
import com.zendario.studio.core.network.image.ImageProvider
import com.zendario.studio.core.network.image.ImageRequest
import com.zendario.studio.core.network.script.PollinationsTextProvider
import com.zendario.studio.core.network.script.ScriptDocument
import com.zendario.studio.core.network.script.ScriptJson
import com.zendario.studio.core.network.script.ScriptProvider
import com.zendario.studio.core.network.script.ScriptRequest
import com.zendario.studio.core.network.voice.EdgeTtsUnavailable
import com.zendario.studio.core.network.voice.NativeSpeech
import com.zendario.studio.core.network.voice.VoiceOutcome
import com.zendario.studio.core.network.voice.VoiceProvider
import com.zendario.studio.core.network.voice.VoiceRequest
import com.zendario.studio.core.security.ApiKeySource
import com.zendario.studio.data.local.ApiSlotDao
import com.zendario.studio.data.local.ApiSlotEntity
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/** Orchestrates provider calls with fallback, timeouts, backoff, rate limiting and slot health tracking. */
@Singleton
class SmartApiRouter @Inject constructor(
    private val slotDao: ApiSlotDao,
    private val keys: ApiKeySource,
    private val scriptProviders: Map<String, @JvmSuppressWildcards ScriptProvider>,
    private val imageProviders: Map<String, @JvmSuppressWildcards ImageProvider>,
    private val voiceProviders: Map<String, @JvmSuppressWildcards VoiceProvider>,
    private val pollinationsText: PollinationsTextProvider,
    private val nativeSpeech: NativeSpeech,
    private val gate: NetworkGate,
    private val sleeper: BackoffSleeper,
    private val timeSource: TimeSource,
    private val routingModeStore: RoutingModes,
    private val probe: SlotProbe,
) {
    suspend fun currentMode(): RoutingMode = routingModeStore.current()
    suspend fun setMode(mode: RoutingMode) = routingModeStore.set(mode)

    /**
     * Any exception from a slot moves on, including a second parse failure. Errors from the final
     * Pollinations fallback propagate to the caller.
     */
    suspend fun generateScript(topic: String, language: String, visualStyle: String, aspectRatio: String): ScriptDocument {
        val request = ScriptRequest(topic, language, visualStyle, aspectRatio)
        for (slot in orderedSlots("SCRIPT")) {
            val provider = scriptProviders[slot.providerName] ?: continue
            try {
                // The parse retry wraps runSlotCall, so malformed JSON re-runs the whole slot
                // call, including its own HTTP retries and backoff.
                return parseWithSingleRetry { runSlotCall(slot) { key -> provider.complete(request, slot, key) } }
            } catch (e: Exception) {
                // Fall through to the next slot.
            }
        }
        return parseWithSingleRetry { pollinationsText.complete(request) }
    }

    suspend fun generateImage(prompt: String, aspectRatio: String): File {
        val request = ImageRequest(prompt, aspectRatio)
        // Only the most recent failure is kept. If there are no slots, or no slot has a registered
        // provider, the caller gets an IllegalStateException instead.
        var lastError: Exception? = null
        for (slot in orderedSlots("IMAGE")) {
            val provider = imageProviders[slot.providerName] ?: continue
            try { return runSlotCall(slot) { key -> provider.generate(request, slot, key) } }
            catch (e: Exception) { lastError = e }
        }
        throw lastError ?: IllegalStateException("no image provider available")
    }

    suspend fun synthesize(text: String, language: String): File {
        val request = VoiceRequest(text, language)
        for (slot in orderedSlots("VOICE")) {
            val provider = voiceProviders[slot.providerName] ?: continue
            try {
                return when (val outcome = runSlotCall(slot) { key -> provider.synthesize(request, slot, key) }) {
                    is VoiceOutcome.Ready -> outcome.file
                    // This throw happens inside the try, so the catch below swallows it and the
                    // next slot is tried. Only the native fallback's missing voice pack reaches
                    // the caller.
                    VoiceOutcome.MissingVoicePack -> throw MissingVoicePackException()
                }
            } catch (e: Exception) {
                // Fall through to the next slot, then to on-device speech.
            }
        }
        return when (val outcome = nativeSpeech.speak(request)) {
            is VoiceOutcome.Ready -> outcome.file
            VoiceOutcome.MissingVoicePack -> throw MissingVoicePackException()
        }
    }

    suspend fun testApiSlot(slot: ApiSlotEntity): SlotTestResult {
        // Edge-TTS is tested by a real synthesis of "ping" with a null key, so it skips the key
        // check and the probe. Only EdgeTtsUnavailable is caught; other exceptions propagate, and
        // a failure never marks the slot INVALID.
        if (slot.providerName == "Edge-TTS") {
            val provider = voiceProviders["Edge-TTS"]
                ?: return SlotTestResult(0L, slot.status, "Edge-TTS client missing")
            val started = System.nanoTime()
            return try {
                val outcome = gate.withPermit { provider.synthesize(VoiceRequest("ping", "id"), slot, null) }
                // Nanoseconds to milliseconds, for example 250_000_000 ns gives 250 ms.
                val latency = (System.nanoTime() - started) / 1_000_000L
                when (outcome) {
                    is VoiceOutcome.Ready -> { slotDao.updateStatus(slot.slotIndex, SlotStatus.ACTIVE, 0L); SlotTestResult(latency, SlotStatus.ACTIVE, "OK") }
                    VoiceOutcome.MissingVoicePack -> SlotTestResult(0L, slot.status, "voice pack missing")
                }
            } catch (e: EdgeTtsUnavailable) {
                SlotTestResult(0L, slot.status, e.message ?: "Edge-TTS unavailable")
            }
        }
        // Pollinations skips the key check entirely. Android Native TTS passes it even with a
        // blank key.
        if (slot.providerName != "Pollinations") {
            val key = keys.readKey(slot.slotIndex)
            if (key.isNullOrBlank() && slot.providerName != "Android Native TTS") {
                slotDao.updateStatus(slot.slotIndex, SlotStatus.INVALID, 0L)
                return SlotTestResult(0L, SlotStatus.INVALID, "API key missing")
            }
        }
        val started = System.nanoTime()
        return try {
            // The key is read again here rather than reused from the check above. For Pollinations
            // this is the first read.
            val code = gate.withPermit { probe.ping(slot, keys.readKey(slot.slotIndex)) }
            val latency = (System.nanoTime() - started) / 1_000_000L
            // Only 2xx, 401 and 402 change the stored status. Any other code, for example 500, is
            // reported as "HTTP 500" with the slot's current status kept.
            when {
                code in 200..299 -> { slotDao.updateStatus(slot.slotIndex, SlotStatus.ACTIVE, 0L); SlotTestResult(latency, SlotStatus.ACTIVE, "OK") }
                code == 401 -> { slotDao.updateStatus(slot.slotIndex, SlotStatus.INVALID, 0L); SlotTestResult(latency, SlotStatus.INVALID, "HTTP 401") }
                code == 402 -> { slotDao.updateStatus(slot.slotIndex, SlotStatus.COOLDOWN, timeSource.now() + DAY_MS); SlotTestResult(latency, SlotStatus.COOLDOWN, "HTTP 402") }
                else -> SlotTestResult(latency, slot.status, "HTTP $code")
            }
        } catch (e: ProviderTimeoutException) {
            // Failed probes report zero latency and leave the stored status unchanged.
            SlotTestResult(0L, slot.status, e.message ?: "timeout")
        } catch (e: ProviderHttpException) {
            // The probe throws 404 for a provider it has no check for, such as Android Native TTS.
            SlotTestResult(0L, slot.status, "HTTP ${e.code}")
        }
    }

    /**
     * The mode is read on every call, so a setMode takes effect on the next request.
     */
    private suspend fun orderedSlots(role: String): List<ApiSlotEntity> =
        orderSlots(slotDao.getByRole(role), routingModeStore.current(), timeSource.now())

    /** Retries the whole fetch+parse round once when the model returns malformed JSON. */
    private suspend fun parseWithSingleRetry(fetch: suspend () -> String): ScriptDocument {
        // Exceptions from the first fetch propagate. Only a ScriptParseException triggers the
        // second fetch, and a parse failure on that second result propagates.
        val first = fetch()
        return try {
            ScriptJson.parse(first)
        } catch (e: ScriptParseException) {
            ScriptJson.parse(fetch())
        }
    }

    /**
     * The key is read once and passed unchanged to every retry below.
     */
    private suspend fun <T> runSlotCall(slot: ApiSlotEntity, call: suspend (String?) -> T): T {
        val key = keys.readKey(slot.slotIndex)
        try { return gate.withPermit { call(key) } }
        catch (http: ProviderHttpException) {
            when (http.code) {
                401 -> { slotDao.updateStatus(slot.slotIndex, SlotStatus.INVALID, 0L); throw http }
                402 -> { slotDao.updateStatus(slot.slotIndex, SlotStatus.COOLDOWN, timeSource.now() + DAY_MS); throw http }
                // Only 429 enters backoff. Other HTTP codes, for example 500 or 503, and timeouts
                // get one immediate retry.
                429 -> return retryRateLimited(slot, key, call, http)
                else -> return retryOnce(slot, key, call)
            }
        } catch (timeout: ProviderTimeoutException) {
            return retryOnce(slot, key, call)
        }
    }

    /**
     * Sleeps 15 s, 45 s and then 120 s before each of up to three further attempts, at most 180 s
     * of waiting in total. If all three attempts return 429, the last 429 is thrown.
     */
    private suspend fun <T> retryRateLimited(slot: ApiSlotEntity, key: String?, call: suspend (String?) -> T, initial: ProviderHttpException): T {
        var last: Exception = initial
        for (delayMs in BACKOFF_MS) {
            sleeper.sleep(delayMs)
            try { return gate.withPermit { call(key) } }
            catch (http: ProviderHttpException) {
                last = http
                when (http.code) {
                    // Another 429 moves on to the next, longer delay. Any other failure leaves the
                    // backoff loop.
                    429 -> continue
                    401 -> { slotDao.updateStatus(slot.slotIndex, SlotStatus.INVALID, 0L); throw http }
                    402 -> { slotDao.updateStatus(slot.slotIndex, SlotStatus.COOLDOWN, timeSource.now() + DAY_MS); throw http }
                    else -> return retryOnce(slot, key, call)
                }
            } catch (timeout: ProviderTimeoutException) {
                return retryOnce(slot, key, call)
            }
        }
        throw last
    }

    /**
     * This is the last attempt and makes no further retries. A 401 or 402 still updates the slot
     * status, while a timeout propagates without any status change.
     */
    private suspend fun <T> retryOnce(slot: ApiSlotEntity, key: String?, call: suspend (String?) -> T): T =
        try { gate.withPermit { call(key) } }
        catch (http: ProviderHttpException) {
            when (http.code) {
                401 -> slotDao.updateStatus(slot.slotIndex, SlotStatus.INVALID, 0L)
                402 -> slotDao.updateStatus(slot.slotIndex, SlotStatus.COOLDOWN, timeSource.now() + DAY_MS)
            }
            throw http
        }

    private companion object {
        /**
         * One day in milliseconds, 24 × 60 × 60 × 1000, used as the cooldown length after HTTP
         * 402.
         */
        const val DAY_MS = 86_400_000L
        val BACKOFF_MS = longArrayOf(15_000L, 45_000L, 120_000L)
    }
}
