/*
 * Holds static configuration: palette constants, visual style names, the script-generation system
 * prompt and a catalogue of provider options grouped into ten numbered slots. The private slot
 * helper builds each slot by copying the name, default model and tier from the chosen default
 * provider while keeping the full allowed list. Slots 1–3 carry the SCRIPT role, 4–8 IMAGE and
 * 9–10 VOICE. Priority numbers restart at 1 within each role, so a priority is unique only inside
 * its role, not across all slots.
 */
package com.zendario.studio.core.config

/**
 * Provider choices, model IDs, tier labels and capability notes for every slot.
 */
object AppConfig {

    const val APP_NAME = "AI Content Creator Studio"

    // --- Palette ---
    const val COLOR_BACKGROUND  = 0xFF0E1116L
    const val COLOR_SURFACE     = 0xFF171C24L
    const val COLOR_PRIMARY     = 0xFFF5C518L
    const val COLOR_SECONDARY   = 0xFF8EB4FFL
    const val COLOR_ERROR       = 0xFFFF6B6BL
    const val COLOR_ON_PRIMARY  = 0xFF1A1400L
    const val COLOR_ON_BACKGROUND = 0xFFF4F6F8L

    /**
     * These are display names only. The system prompt below asks the model to append the chosen
     * style's suffix to every imagePrompt.
     */
    val visualStyles: List<String> = listOf(
        "3D Pixar", "Cinematic Realistic", "Dark Mystery", "Anime"
    )

    // --- Script-generation system prompt ---
    const val SCRIPT_SYSTEM_PROMPT = """You write short video scripts and return strict JSON only, with no markdown. Shape: {"title":string,"thumbnailHeadline":string,"scenes":[{"sceneNumber":int,"narrationText":string,"imagePrompt":string}]}. narrationText is in the requested language, and Urdu must use Urdu script. imagePrompt is always English. Use 5 to 8 scenes. Append the chosen visual style suffix to every imagePrompt."""

    // ===================================================================
    // Provider catalogue
    // ===================================================================

    // -------- Script & Image Prompt slots (1-3) --------

    private val groq = ProviderOption(
        name = "Groq", defaultModelId = "llama-3.3-70b-versatile",
        tierBadge = TierBadge.FREE,
        capability = "Free key, about a minute to create. Rate limits apply.",
        endpointUrl = "https://api.groq.com/openai/v1/chat/completions",
    )

    /**
     * The model name is also part of endpointUrl. Changing defaultModelId alone therefore leaves
     * this URL pointing at the old model.
     */
    private val gemini = ProviderOption(
        name = "Google Gemini", defaultModelId = "gemini-2.5-flash",
        tierBadge = TierBadge.FREE,
        capability = "Free key. Rate limits apply.",
        endpointUrl = "https://generativelanguage.googleapis.com/v1beta/models/gemini-2.5-flash:generateContent",
    )

    /**
     * Kept apart from openAiImage and openAiTts because each ProviderOption pairs one endpoint
     * with one model, so the same vendor appears once per role.
     */
    private val openAiScript = ProviderOption(
        name = "OpenAI", defaultModelId = "gpt-4o-mini",
        tierBadge = TierBadge.ONLY_PAID_WILL_WORK,
        capability = "Paid. Stronger long-form writing and strict JSON.",
        endpointUrl = "https://api.openai.com/v1/chat/completions",
    )

    /**
     * Shares slot 3 with openAiScript as a second allowed option, but it is not that slot's
     * default.
     */
    private val anthropic = ProviderOption(
        name = "Anthropic", defaultModelId = "claude-haiku-5-5",
        tierBadge = TierBadge.ONLY_PAID_WILL_WORK,
        capability = "Paid. Better Urdu nuance and strict JSON.",
        endpointUrl = "https://api.anthropic.com/v1/messages",
    )

    // -------- Image slots (4-8) --------

    private val pollinations = ProviderOption(
        name = "Pollinations", defaultModelId = "flux",
        tierBadge = TierBadge.FREE,
        capability = "No key. Face and hand variation; free limits apply.",
        endpointUrl = "https://image.pollinations.ai/prompt",
    )

    /**
     * The endpoint stops at the accounts path with no account segment, which matches the
     * capability note that an accountId is needed.
     */
    private val cloudflare = ProviderOption(
        name = "Cloudflare Workers AI", defaultModelId = "@cf/black-forest-labs/flux-1-schnell",
        tierBadge = TierBadge.FREE,
        capability = "Free tier needs an API token and accountId.",
        endpointUrl = "https://api.cloudflare.com/client/v4/accounts",
    )

    /**
     * As with gemini, the model path is embedded in endpointUrl and must change together with
     * defaultModelId. The same holds for fal below.
     */
    private val huggingFace = ProviderOption(
        name = "Hugging Face", defaultModelId = "black-forest-labs/FLUX.1-schnell",
        tierBadge = TierBadge.FREE,
        capability = "Free token. Rate limits apply.",
        endpointUrl = "https://api-inference.huggingface.co/models/black-forest-labs/FLUX.1-schnell",
    )

    private val fal = ProviderOption(
        name = "Fal.ai", defaultModelId = "fal-ai/flux-pro/v1.1",
        tierBadge = TierBadge.ONLY_PAID_WILL_WORK,
        capability = "Paid. Better character consistency than free image models.",
        endpointUrl = "https://fal.run/fal-ai/flux-pro/v1.1",
    )

    private val openAiImage = ProviderOption(
        name = "OpenAI Image", defaultModelId = "gpt-image-1",
        tierBadge = TierBadge.ONLY_PAID_WILL_WORK,
        capability = "Paid. Character consistency and higher resolution.",
        endpointUrl = "https://api.openai.com/v1/images/generations",
    )

    /**
     * Placed in slot 8 with priority 5, the last image entry, which fits its capability note as a
     * last resort.
     */
    private val pexels = ProviderOption(
        name = "Pexels", defaultModelId = "curated-search",
        tierBadge = TierBadge.FREE,
        capability = "Free key. Stock photos, last resort when generators fail.",
        endpointUrl = "https://api.pexels.com/v1/search",
    )

    // -------- Voice slots (9-10) --------

    private val edgeTts = ProviderOption(
        name = "Edge-TTS", defaultModelId = "ur-PK-UzmaNeural",
        tierBadge = TierBadge.FREE,
        capability = "Free and unofficial. It can stop working at any time.",
        endpointUrl = "",
    )

    /**
     * The second allowed option for slot 9. Its capability text names the Android voice as a
     * further fallback beyond these slots.
     */
    private val hfMms = ProviderOption(
        name = "HF MMS-TTS Urdu", defaultModelId = "facebook/mms-tts-urd-script_arabic",
        tierBadge = TierBadge.FREE,
        capability = "Free token. Urdu speech, then Android voice is the last fallback.",
        endpointUrl = "https://api-inference.huggingface.co/models/facebook/mms-tts-urd-script_arabic",
    )

    private val elevenLabs = ProviderOption(
        name = "ElevenLabs", defaultModelId = "eleven_multilingual_v2",
        tierBadge = TierBadge.ONLY_PAID_WILL_WORK,
        capability = "Paid. Emotional voice. voiceId is required for cloning.",
        endpointUrl = "https://api.elevenlabs.io/v1/text-to-speech",
    )

    /**
     * Unlike the other voice options, its voice choice comes from the slot's extra config, as the
     * capability text states.
     */
    private val openAiTts = ProviderOption(
        name = "OpenAI TTS", defaultModelId = "tts-1-hd",
        tierBadge = TierBadge.ONLY_PAID_WILL_WORK,
        capability = "Paid. Needs a voice name in the slot extra config.",
        endpointUrl = "https://api.openai.com/v1/audio/speech",
    )

    // ===================================================================
    // Slot definitions
    // ===================================================================

    private fun slot(
        number: Int,
        role: SlotRole,
        allowed: List<ProviderOption>,
        defaultProvider: ProviderOption,
        priority: Int,
    ) = SlotDefinition(
        number,
        role,
        allowed,
        defaultProvider.name,
        defaultProvider.defaultModelId,
        defaultProvider.tierBadge,
        priority,
    )

    /**
     * In every entry the default provider is also the first allowed option. Slot 3, for example,
     * lists two options and starts on openAiScript, so its stored model is gpt-4o-mini with the
     * ONLY_PAID_WILL_WORK badge.
     */
    val defaultSlots: List<SlotDefinition> = listOf(
        // Script & Image Prompt
        slot(1, SlotRole.SCRIPT, listOf(groq), groq, 1),
        slot(2, SlotRole.SCRIPT, listOf(gemini), gemini, 2),
        slot(3, SlotRole.SCRIPT, listOf(openAiScript, anthropic), openAiScript, 3),
        // Image
        slot(4, SlotRole.IMAGE, listOf(pollinations), pollinations, 1),
        slot(5, SlotRole.IMAGE, listOf(cloudflare), cloudflare, 2),
        slot(6, SlotRole.IMAGE, listOf(huggingFace), huggingFace, 3),
        slot(7, SlotRole.IMAGE, listOf(fal, openAiImage), fal, 4),
        slot(8, SlotRole.IMAGE, listOf(pexels), pexels, 5),
        // Voice
        slot(9, SlotRole.VOICE, listOf(edgeTts, hfMms), edgeTts, 1),
        slot(10, SlotRole.VOICE, listOf(elevenLabs, openAiTts), elevenLabs, 2),
    )
}
