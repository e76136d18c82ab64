/*
 * Wires the HTTP stack, the vault and settings preference stores, a cache-folder media sink, and
 * the script, image and voice providers into Hilt. Script, image and voice providers go into
 * separate string-keyed maps, so callers pick one by its display name. The providers built here
 * share one ProviderHttp over the single OkHttpClient, and image and voice ones also get
 * MediaFiles. The Pollinations text provider is bound directly, outside the script map.
 * NativeSpeech wraps the on-device adapter so it can be called without a real API slot.
 */
package com.zendario.studio.di

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.zendario.studio.core.model.SlotStatus
import com.zendario.studio.core.network.BackoffSleeper
import com.zendario.studio.core.network.ProviderHttp
import com.zendario.studio.core.network.RealBackoffSleeper
import com.zendario.studio.core.network.SettingsStore
import com.zendario.studio.core.network.settingsDataStore
import com.zendario.studio.core.network.SystemTimeSource
import com.zendario.studio.core.network.TimeSource
import com.zendario.studio.core.network.image.CloudflareImageProvider
import com.zendario.studio.core.network.image.FalImageProvider
import com.zendario.studio.core.network.image.HuggingFaceImageProvider
import com.zendario.studio.core.network.image.ImageProvider
import com.zendario.studio.core.network.image.MediaFiles
import com.zendario.studio.core.network.image.OpenAiImageProvider
import com.zendario.studio.core.network.image.PexelsImageProvider
import com.zendario.studio.core.network.image.PollinationsImageProvider
import com.zendario.studio.core.network.script.AnthropicScriptProvider
import com.zendario.studio.core.network.script.GeminiScriptProvider
import com.zendario.studio.core.network.script.OpenAiCompatibleScriptProvider
import com.zendario.studio.core.network.script.PollinationsTextProvider
import com.zendario.studio.core.network.script.ScriptProvider
import com.zendario.studio.core.network.voice.AndroidNativeTtsAdapter
import com.zendario.studio.core.network.voice.EdgeTtsProvider
import com.zendario.studio.core.network.voice.ElevenLabsVoiceProvider
import com.zendario.studio.core.network.voice.HuggingFaceVoiceProvider
import com.zendario.studio.core.network.voice.NativeSpeech
import com.zendario.studio.core.network.voice.OpenAiVoiceProvider
import com.zendario.studio.core.network.voice.VoiceOutcome
import com.zendario.studio.core.network.voice.VoiceProvider
import com.zendario.studio.core.network.voice.VoiceRequest
import com.zendario.studio.core.security.vaultDataStore
import com.zendario.studio.data.local.ApiSlotEntity
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoMap
import dagger.multibindings.StringKey
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * Connect, read and write limits apply per phase, and read is idle time between bytes. A body
     * that trickles a byte every 80 s never trips the 90 s read limit, but the 120 s call timeout
     * still ends it.
     */
    @Provides
    @Singleton
    fun okHttp(): OkHttpClient = OkHttpClient.Builder()
        // A bounded call timeout guarantees no request can hang forever.
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * One ProviderHttp over the singleton client, so every provider built here reuses the same
     * connection pool.
     */
    @Provides
    @Singleton
    fun providerHttp(client: OkHttpClient): ProviderHttp = ProviderHttp(client)

    @Provides
    @Singleton
    fun vaultStore(@ApplicationContext context: Context): DataStore<Preferences> =
        vaultDataStore(context)

    @Provides
    @Singleton
    @SettingsStore
    fun settingsStore(@ApplicationContext context: Context): DataStore<Preferences> =
        settingsDataStore(context)

    @Provides
    @Singleton
    fun mediaFiles(@ApplicationContext context: Context): MediaFiles =
        object : MediaFiles {
            // Each call resolves cacheDir/provider_media, creates the folder if it is missing, and
            // returns a File inside it without creating the file itself. For example,
            // newFile("a.png") gives cacheDir/provider_media/a.png. The system may clear cacheDir,
            // so these files are not durable.
            override fun newFile(name: String) =
                File(context.cacheDir, "provider_media").apply { mkdirs() }.let {
                    File(it, name)
                }
        }

    // ── Script providers ──

    @Provides
    @Singleton
    fun pollinationsText(http: ProviderHttp): PollinationsTextProvider =
        PollinationsTextProvider(http)

    @Provides @IntoMap @StringKey("Groq")
    fun groq(http: ProviderHttp): ScriptProvider =
        OpenAiCompatibleScriptProvider(
            "Groq", http, "https://api.groq.com/openai/v1/chat/completions",
        )

    @Provides @IntoMap @StringKey("OpenAI")
    fun openAi(http: ProviderHttp): ScriptProvider =
        OpenAiCompatibleScriptProvider(
            "OpenAI", http, "https://api.openai.com/v1/chat/completions",
        )

    @Provides @IntoMap @StringKey("Google Gemini")
    fun gemini(http: ProviderHttp): ScriptProvider = GeminiScriptProvider(http)

    @Provides @IntoMap @StringKey("Anthropic")
    fun anthropic(http: ProviderHttp): ScriptProvider = AnthropicScriptProvider(http)

    // ── Image providers ──

    @Provides @IntoMap @StringKey("Pollinations")
    fun pollinations(http: ProviderHttp, files: MediaFiles): ImageProvider =
        PollinationsImageProvider(http, files)

    /**
     * Image and voice providers get MediaFiles as well as ProviderHttp, so any file they ask for
     * lands under provider_media.
     */
    @Provides @IntoMap @StringKey("Cloudflare Workers AI")
    fun cloudflare(http: ProviderHttp, files: MediaFiles): ImageProvider =
        CloudflareImageProvider(http, files)

    @Provides @IntoMap @StringKey("Hugging Face")
    fun huggingFace(http: ProviderHttp, files: MediaFiles): ImageProvider =
        HuggingFaceImageProvider(http, files)

    @Provides @IntoMap @StringKey("Fal.ai")
    fun fal(http: ProviderHttp, files: MediaFiles): ImageProvider =
        FalImageProvider(http, files)

    /**
     * Keys only have to be unique within one map type, so "OpenAI Image" and "OpenAI TTS" would
     * not clash with the script key "OpenAI" even without their suffixes.
     */
    @Provides @IntoMap @StringKey("OpenAI Image")
    fun openAiImage(http: ProviderHttp, files: MediaFiles): ImageProvider =
        OpenAiImageProvider(http, files)

    @Provides @IntoMap @StringKey("Pexels")
    fun pexels(http: ProviderHttp, files: MediaFiles): ImageProvider =
        PexelsImageProvider(http, files)

    // ── Voice providers ──

    @Provides @IntoMap @StringKey("ElevenLabs")
    fun eleven(http: ProviderHttp, files: MediaFiles): VoiceProvider =
        ElevenLabsVoiceProvider(http, files)

    @Provides @IntoMap @StringKey("OpenAI TTS")
    fun openAiTts(http: ProviderHttp, files: MediaFiles): VoiceProvider =
        OpenAiVoiceProvider(http, files)

    @Provides @IntoMap @StringKey("HF MMS-TTS Urdu")
    fun hfVoice(http: ProviderHttp, files: MediaFiles): VoiceProvider =
        HuggingFaceVoiceProvider(http, files)

    /**
     * Edge-TTS is injected whole rather than built from http and files here. This method only
     * places that instance into the voice map, and EdgeTtsProvider's own scope decides whether it
     * is shared.
     */
    @Provides @IntoMap @StringKey("Edge-TTS")
    fun edgeTts(provider: EdgeTtsProvider): VoiceProvider = provider

    // ── System-backed ports + the local TTS engine ──

    @Provides
    fun timeSource(source: SystemTimeSource): TimeSource = source

    /**
     * Like timeSource, the sleeper is exposed only through its port, so callers get the real
     * system implementation, which can be swapped for a controllable one behind the same
     * interface.
     */
    @Provides
    fun sleeper(sleeper: RealBackoffSleeper): BackoffSleeper = sleeper

    /**
     * Singleton wrapper that lets callers speak with just a VoiceRequest. Each call forwards it to
     * adapter.synthesize with a made-up slot and null as the last argument.
     */
    @Provides
    @Singleton
    fun nativeSpeech(adapter: AndroidNativeTtsAdapter): NativeSpeech =
        object : NativeSpeech {
            // The slot is rebuilt from literals on every call instead of being read through
            // ApiSlotDao, so each request gets the same values apart from adapter.providerName.
            override suspend fun speak(request: VoiceRequest): VoiceOutcome =
                adapter.synthesize(
                    request,
                    // Synthetic free slot for the on-device engine.
                    ApiSlotEntity(
                        0, "VOICE", adapter.providerName, "", "", "{}", "FREE", true, 99, SlotStatus.ACTIVE, 0L,
                    ),
                    null,
                )
        }
}
