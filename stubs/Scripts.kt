// Stand-in for the AI provider services, for tests and local runs: the "model" behind the chat
// endpoints. It reads the user prompt the app builds (Topic / Language / Visual style lines) and
// writes a script JSON of the shape the app's system prompt asks for.
package stubs

import kotlin.math.absoluteValue
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** What the app's user prompt asks for. */
internal class ScriptAsk(val topic: String, val language: String, val style: String)

/** Every string in a JSON value, depth first (message contents, parts, system prompts...). */
internal fun strings(e: JsonElement?): List<String> = when (e) {
    is JsonPrimitive -> if (e.isString) listOf(e.content) else emptyList()
    is JsonArray -> e.flatMap { strings(it) }
    is JsonObject -> e.values.flatMap { strings(it) }
    else -> emptyList()
}

/** Finds the app's user prompt among [texts]; null when no text has a "Topic:" line. */
internal fun scriptAsk(texts: List<String>): ScriptAsk? {
    val prompt = texts.firstOrNull { t -> t.lines().any { it.trimStart().startsWith("Topic:") } }
        ?: return null
    fun field(name: String) = prompt.lines().map { it.trim() }
        .firstOrNull { it.startsWith("$name:") }?.substringAfter(':')?.trim().orEmpty()
    return ScriptAsk(
        topic = field("Topic"),
        language = field("Language"),
        style = field("Visual style suffix to append to every imagePrompt"),
    )
}

/** "ur", "urd", "Urdu", "URDU", "ur-PK" and "اردو" ask for Urdu; anything else gets English. */
internal fun isUrdu(language: String): Boolean =
    language.trim().lowercase().let { it.startsWith("ur") || it == "اردو" }

/** The script JSON text for [ask]: 5 to 8 scenes, the count taken from the topic's hash. */
internal fun writeScript(ask: ScriptAsk): String {
    val topic = ask.topic.ifBlank { "a short story" }
    val urdu = isUrdu(ask.language)
    val words = topic.split(Regex("\\s+")).map { it.trim { c -> !c.isLetterOrDigit() } }
        .filter { it.length > 2 && it.lowercase() !in STOP_WORDS }.ifEmpty { listOf(topic) }
    val count = 5 + (topic.hashCode() % 4).absoluteValue
    val templates = if (urdu) URDU else ENGLISH
    val say: (String) -> String = if (urdu) ::urduScript else { s -> s }
    return buildJsonObject {
        if (urdu) {
            put("title", "${say(topic)} کی کہانی")
            put("thumbnailHeadline", say(words.take(3).joinToString(" ")))
        } else {
            put("title", topic.split(' ').joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) })
            put("thumbnailHeadline", words.take(3).joinToString(" ").uppercase() + "!")
        }
        putJsonArray("scenes") {
            for (n in 1..count) {
                val word = words[(n - 1) % words.size]
                // The last scene always closes; the ones before take the templates in order.
                val template = if (n == count) templates.last() else templates[n - 1]
                val shot = SHOTS[(n - 1) % SHOTS.size]
                addJsonObject {
                    put("sceneNumber", n)
                    put("narrationText", template.format(say(topic), say(word)))
                    put("imagePrompt", listOf("$shot $word, from a video about $topic", ask.style)
                        .filter { it.isNotBlank() }.joinToString(", "))
                }
            }
        }
    }.toString()
}

/** A script cut off halfway: the envelope is fine, the content does not parse. */
internal fun brokenScript(ask: ScriptAsk?): String =
    "{\"title\": \"${(ask?.topic ?: "untitled").replace("\"", "")}\", \"scenes\": [{\"sceneNumber\": 1, \"narrationText\": \""

/**
 * Latin letters written in Urdu script, word by word: a vowel opening a word rides on alif, a
 * final silent "e" is dropped, then digraphs and letters map one by one. Other characters (Urdu
 * script among them) stay as they are.
 */
internal fun urduScript(text: String): String = text.split(' ').joinToString(" ") { word ->
    var w = word.lowercase()
    if (w.length > 2 && w.endsWith("e") && !w.endsWith("ee")) w = w.dropLast(1)
    val opening = INITIAL_VOWELS[w.firstOrNull()]
    if (opening != null) w = w.drop(1)
    for ((latin, urdu) in DIGRAPHS) w = w.replace(latin, urdu)
    opening.orEmpty() + w.map { LETTERS[it] ?: it.toString() }.joinToString("")
}

private val STOP_WORDS = setOf("the", "and", "for", "with", "from", "about", "into", "how", "why",
    "what", "this", "that", "are", "was", "our", "your")

private val INITIAL_VOWELS = mapOf('a' to "ا", 'e' to "ا", 'i' to "ا", 'o' to "او", 'u' to "ا")

private val DIGRAPHS = listOf("sh" to "ش", "ch" to "چ", "kh" to "خ", "gh" to "غ", "th" to "تھ",
    "ph" to "ف", "ee" to "ی", "oo" to "و")

private val LETTERS = mapOf('a' to "ا", 'b' to "ب", 'c' to "ک", 'd' to "ڈ", 'e' to "ی", 'f' to "ف",
    'g' to "گ", 'h' to "ہ", 'i' to "ی", 'j' to "ج", 'k' to "ک", 'l' to "ل", 'm' to "م", 'n' to "ن",
    'o' to "و", 'p' to "پ", 'q' to "ق", 'r' to "ر", 's' to "س", 't' to "ٹ", 'u' to "و", 'v' to "و",
    'w' to "و", 'x' to "کس", 'y' to "ی", 'z' to "ز")

// %1$s is the topic, %2$s one of its words. Seven openings and middles, then the closing line.
private val ENGLISH = listOf(
    "Have you ever wondered about %1\$s? Let's find out.",
    "It all starts with %2\$s, the first piece of the story.",
    "Next comes %2\$s, and this is where %1\$s gets interesting.",
    "Many people never notice how %2\$s shapes %1\$s.",
    "Here is a surprising fact: %2\$s matters more than it seems.",
    "Step by step, %2\$s changes the whole picture.",
    "Now %1\$s makes sense in a new way.",
    "That is the story of %1\$s. Thanks for watching!",
)

private val URDU = listOf(
    "کیا آپ نے کبھی %1\$s کے بارے میں سوچا ہے؟ آئیے جانتے ہیں۔",
    "سب کچھ %2\$s سے شروع ہوتا ہے، جو اس کہانی کا پہلا حصہ ہے۔",
    "اس کے بعد %2\$s آتا ہے، اور یہیں سے %1\$s دلچسپ بنتا ہے۔",
    "بہت سے لوگ نہیں جانتے کہ %2\$s کا %1\$s پر کتنا اثر ہے۔",
    "ایک حیران کن بات یہ ہے کہ %2\$s جتنا لگتا ہے اس سے زیادہ اہم ہے۔",
    "قدم بہ قدم %2\$s پوری تصویر بدل دیتا ہے۔",
    "اب %1\$s ایک نئے انداز میں سمجھ آتا ہے۔",
    "یہ تھی %1\$s کی کہانی۔ دیکھنے کا شکریہ!",
)

private val SHOTS = listOf(
    "Wide establishing shot of", "Close-up detail of", "Dramatic low-angle view of",
    "Soft morning light over", "Busy street scene around", "Quiet interior featuring",
    "Aerial view of", "Warm sunset glow behind",
)
