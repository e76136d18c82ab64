// Stand-in for the AI provider services the app calls (script LLMs, image generators, TTS), for
// tests and local runs on machines without internet. One HTTPS server on 127.0.0.1:443 answers
// every provider host; it routes by host and path and computes each answer from the request.
//
// Client JVM flags (run from the project root; the hosts file maps every provider host to
// 127.0.0.1, and stand-in.p12 doubles as the trust store holding the stand-in's certificate):
//   -Djdk.net.hosts.file=stubs/hosts
//   -Djavax.net.ssl.trustStore=stubs/stand-in.p12
//   -Djavax.net.ssl.trustStorePassword=stand-in
//   -Djavax.net.ssl.trustStoreType=PKCS12
//
// Keys: every keyed endpoint answers 401 when its credential is missing or blank, in the place
// the app sends it (Authorization "Bearer k", "Key k" or raw "k", xi-api-key, x-api-key, ?key=).
// Error paths on purpose: when the key, the URL or the request body contains
//   "http401"   -> 401 Unauthorized (a key the provider rejects)
//   "http402"   -> 402 Payment Required
//   "http429"   -> 429 Too Many Requests (Retry-After: 1)
//   "malformed" -> 200 whose content is broken: a chat answer whose text is cut-off script JSON,
//                  any other answer cut to half its bytes.
// On the HTTP routes, a trigger followed by "x<N>-<id>" (say "http429x3-a1") fires only for the
// first N requests carrying that exact token; later ones get the normal answer (a rate limit that
// clears, a model that answers properly when asked again).
// Keyless Pollinations takes the word from the prompt/topic; on the Edge websocket a trigger word
// in the spoken text ends the turn without audio.
//
// Standalone: mvn test-compile, then
//   java <the flags above> -cp target/test-classes:target/classes:<test classpath> stubs.StandInServerKt
// (the test classpath from `mvn dependency:build-classpath -Dmdep.outputFile=target/cp.txt`),
// and e.g. curl --resolve api.groq.com:443:127.0.0.1 --cacert <cert exported from stand-in.p12> ...
//
// stand-in.p12 (password "stand-in") was made with keytool; a host added to stubs/hosts needs it
// made again, with that host in the SAN list:
//   keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 7300 -dname CN=stand-in
//     -ext SAN=dns:localhost,ip:127.0.0.1,dns:<each host in stubs/hosts>
//     -storetype PKCS12 -keystore stubs/stand-in.p12 -storepass stand-in
//   keytool -exportcert -rfc -alias stand-in -keystore stubs/stand-in.p12 -storepass stand-in -file c.pem
//   keytool -importcert -noprompt -alias stand-in-ca -file c.pem -keystore stubs/stand-in.p12 -storepass stand-in
package stubs

import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.absoluteValue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer

object StandInServer {
    /** Key entry "stand-in" plus the same certificate as trusted entry "stand-in-ca". */
    const val KEYSTORE = "stubs/stand-in.p12"
    const val PASSWORD = "stand-in"

    private var started = false

    /**
     * Starts the server once per JVM. When port 443 is taken, another instance (say, another
     * Robolectric sandbox class loader in this JVM) is assumed to serve, and this returns quietly.
     */
    @Synchronized
    fun ensureStarted() {
        if (started) return
        System.setProperty("java.awt.headless", "true")
        val server = MockWebServer()
        server.useHttps(sslContext().socketFactory)
        server.dispatcher = Router
        try {
            server.start(InetAddress.getByName("127.0.0.1"), 443)
        } catch (e: BindException) {
            runCatching { server.close() }
        }
        started = true
    }

    private fun sslContext(): SSLContext {
        val store = KeyStore.getInstance("PKCS12")
        File(KEYSTORE).inputStream().use { store.load(it, PASSWORD.toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, PASSWORD.toCharArray())
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }
}

/** Starts the stand-in and serves until the process is stopped. */
fun main() {
    StandInServer.ensureStarted()
    println("Stand-in provider server on https://127.0.0.1:443 (Ctrl-C to stop)")
    Thread.currentThread().join()
}

/** The trigger words of the error paths (see the top of this file). */
internal val TRIGGERS = listOf("http401", "http402", "http429", "malformed")

/** One HTTP answer before it becomes a MockResponse. */
private class Answer(
    val code: Int,
    val type: String,
    val bytes: ByteArray,
    val headers: Map<String, String> = emptyMap(),
)

/** The parts of a recorded request the routes read. */
private class Exchange(val request: RecordedRequest) {
    val url = request.url
    val host = url.host.lowercase()
    val path = url.encodedPath
    val body = request.body?.utf8().orEmpty()
    val json: JsonObject? = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()

    fun header(name: String): String? = request.headers[name]
    fun query(name: String): String? = url.queryParameter(name)
    fun text(name: String): String? = (json?.get(name) as? JsonPrimitive)?.contentOrNull
}

private object Router : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
        val x = Exchange(request)
        if (x.host == "speech.platform.bing.com" && x.path == EDGE_PATH) {
            return if (edgeTokenValid(x.query("TrustedClientToken"), x.query("Sec-MS-GEC"))) {
                MockResponse.Builder().webSocketUpgrade(EdgeSocket()).build()
            } else {
                response(failure(401, "missing or stale TrustedClientToken / Sec-MS-GEC"))
            }
        }
        val answer = try {
            route(x)
        } catch (e: Exception) {
            failure(500, "stand-in failed: $e")
        }
        return response(answer)
    }

    private fun response(a: Answer): MockResponse {
        val builder = MockResponse.Builder().code(a.code)
            .setHeader("Content-Type", a.type)
            .body(Buffer().write(a.bytes))
        a.headers.forEach { (name, value) -> builder.setHeader(name, value) }
        return builder.build()
    }
}

private fun route(x: Exchange): Answer {
    val p = x.path
    val authorization = x.header("Authorization")
    val bearer = credential(authorization, "Bearer")
    return when (x.host) {
        "api.openai.com", "api.groq.com" -> when {
            p.endsWith("/chat/completions") -> keyed(x, bearer, cut = false) { chatCompletion(x, it) }
            p.endsWith("/models") -> keyed(x, bearer) { checked }
            p == "/v1/images/generations" -> keyed(x, bearer) { openAiImage(x) }
            p == "/v1/audio/speech" -> keyed(x, bearer) {
                spoken(x.text("input"), mp3 = true)
            }
            else -> notFound(x)
        }
        "gen.pollinations.ai" ->
            if (p.endsWith("/chat/completions")) keyed(x, null, keyless = true, cut = false) { chatCompletion(x, it) }
            else notFound(x)
        "generativelanguage.googleapis.com" -> {
            val key = x.query("key")
            when {
                p.endsWith(":generateContent") -> keyed(x, key, cut = false) { gemini(x, it) }
                p == "/v1beta/models" -> keyed(x, key) { checked }
                else -> notFound(x)
            }
        }
        "api.anthropic.com" ->
            if (p == "/v1/messages") keyed(x, x.header("x-api-key"), cut = false) { anthropic(x, it) }
            else notFound(x)
        "image.pollinations.ai" ->
            if (p.startsWith("/prompt/")) keyed(x, null, keyless = true) {
                // The app form-encodes the prompt into the path, so '+' stands for a space.
                val prompt = x.url.pathSegments.drop(1).joinToString("/").replace('+', ' ')
                val (w, h) = size(x)
                Answer(200, "image/png", picture(prompt, w, h, jpeg = false))
            } else notFound(x)
        "api.cloudflare.com" -> when {
            p.matches(Regex("/client/v4/accounts/[^/]+/ai/run/.+")) -> keyed(x, bearer) {
                val (w, h) = size(x)
                val png = picture(x.text("prompt").orEmpty(), w, h, jpeg = false)
                json { putJsonObject("result") { put("image", Base64.getEncoder().encodeToString(png)) } }
            }
            p.endsWith("/tokens/verify") -> keyed(x, bearer) { checked }
            else -> notFound(x)
        }
        "api-inference.huggingface.co" ->
            if (p.contains("/models/")) keyed(x, bearer) {
                val model = p.substringAfter("/models/")
                if (model.contains("tts", ignoreCase = true)) {
                    spoken(x.text("inputs"), mp3 = false)
                } else {
                    val (w, h) = size(x)
                    Answer(200, "image/jpeg", picture(x.text("inputs").orEmpty(), w, h, jpeg = true))
                }
            } else notFound(x)
        "huggingface.co" ->
            if (p == "/api/whoami-v2") keyed(x, bearer) { checked } else notFound(x)
        "fal.run" -> keyed(x, credential(authorization, "Key")) { falSubmit(x) }
        "v3.fal.media" -> falAsset(x)
        "rest.fal.ai" ->
            if (p == "/billing/user_balance") keyed(x, credential(authorization, "Key")) { checked } else notFound(x)
        "api.pexels.com" ->
            if (p == "/v1/search") keyed(x, authorization?.trim()) { pexelsSearch(x) } else notFound(x)
        "images.pexels.com" -> pexelsPhoto(x)
        "api.elevenlabs.io" -> when {
            p.startsWith("/v1/text-to-speech/") -> keyed(x, x.header("xi-api-key")) {
                spoken(x.text("text"), mp3 = true)
            }
            p == "/v1/user" -> keyed(x, x.header("xi-api-key")) { checked }
            else -> notFound(x)
        }
        else -> notFound(x)
    }
}

/**
 * The key check and the trigger words (see the top of the file). [cut] halves a "malformed"
 * answer; the chat routes break their own content instead.
 */
private fun keyed(
    x: Exchange,
    key: String?,
    keyless: Boolean = false,
    cut: Boolean = true,
    answer: (malformed: Boolean) -> Answer,
): Answer {
    if (!keyless && key.isNullOrBlank()) return failure(401, "missing or blank API key")
    val said = spend(listOf(key.orEmpty(), x.url.toString(), x.body).joinToString(" ").lowercase())
    if ("http401" in said) return failure(401, "invalid API key")
    if ("http402" in said) return failure(402, "payment required: quota exhausted")
    if ("http429" in said) return failure(429, "rate limit reached", mapOf("Retry-After" to "1"))
    val malformed = "malformed" in said
    val a = answer(malformed)
    return if (malformed && cut) Answer(a.code, a.type, a.bytes.copyOf(a.bytes.size / 2), a.headers) else a
}

/** Requests seen per counted trigger token ("http429x3-a1"). */
private val seen = java.util.concurrent.ConcurrentHashMap<String, Int>()

/** [said] without its counted trigger token once that token has fired its N times. */
private fun spend(said: String): String {
    val token = Regex("(http40[12]|http429|malformed)x(\\d+)-[a-z0-9]+").find(said) ?: return said
    val count = seen.merge(token.value, 1, Int::plus)!!
    return if (count <= token.groupValues[2].toInt()) said else said.replace(token.value, "")
}

/** The credential after [scheme] in an Authorization value ("Bearer k", "Key k"); null if none. */
private fun credential(value: String?, scheme: String): String? {
    val parts = value?.trim()?.split(Regex("\\s+"), limit = 2) ?: return null
    return if (parts[0].equals(scheme, ignoreCase = true)) parts.getOrNull(1)?.trim() else null
}

private fun json(build: JsonObjectBuilder.() -> Unit) =
    Answer(200, "application/json", buildJsonObject(build).toString().toByteArray())

private fun failure(code: Int, message: String, headers: Map<String, String> = emptyMap()) = Answer(
    code, "application/json",
    buildJsonObject { putJsonObject("error") { put("code", code); put("message", message) } }.toString().toByteArray(),
    headers,
)

private fun notFound(x: Exchange) = failure(404, "no stand-in route for ${x.request.method} ${x.host}${x.path}")

/** A key check's answer: SlotProbe reads only the status. */
private val checked = Answer(200, "application/json", ByteArray(0))

// ---- Chat ----

/** The reply text: a script for the app's script prompt, a short echo for anything else. */
private fun reply(x: Exchange, malformed: Boolean): String {
    val texts = strings(x.json)
    val ask = scriptAsk(texts)
    return when {
        malformed -> brokenScript(ask)
        ask != null -> writeScript(ask)
        else -> "Stand-in reply to: " + texts.lastOrNull().orEmpty().take(200)
    }
}

private fun chatCompletion(x: Exchange, malformed: Boolean): Answer {
    val content = reply(x, malformed)
    return json {
        putJsonArray("choices") { addJsonObject { putJsonObject("message") { put("content", content) } } }
    }
}

private fun gemini(x: Exchange, malformed: Boolean): Answer {
    val content = reply(x, malformed)
    return json {
        putJsonArray("candidates") {
            addJsonObject { putJsonObject("content") { putJsonArray("parts") { addJsonObject { put("text", content) } } } }
        }
    }
}

/** Like many Claude answers, a script comes inside a ```json fence (the app strips fences). */
private fun anthropic(x: Exchange, malformed: Boolean): Answer {
    val text = reply(x, malformed)
    val content = if (!malformed && text.startsWith("{")) "```json\n$text\n```" else text
    return json { putJsonArray("content") { addJsonObject { put("text", content) } } }
}

// ---- Images ----

/** Fal's named sizes that the app asks for. */
private val FAL_SIZES = mapOf("portrait_16_9" to (576 to 1024), "landscape_16_9" to (1024 to 576))

/**
 * The asked picture size: width/height in the query or anywhere in the JSON body, a "WxH" size,
 * or a Fal image_size name; 1024x1024 when none is given.
 */
private fun size(x: Exchange): Pair<Int, Int> {
    fun fit(w: Int?, h: Int?) =
        if (w != null && h != null && w > 0 && h > 0) w.coerceAtMost(4096) to h.coerceAtMost(4096) else null
    fit(x.query("width")?.toIntOrNull(), x.query("height")?.toIntOrNull())?.let { return it }
    fit(number(x.json, "width"), number(x.json, "height"))?.let { return it }
    x.text("size")?.split('x')?.let { fit(it[0].toIntOrNull(), it.getOrNull(1)?.toIntOrNull()) }?.let { return it }
    FAL_SIZES[x.text("image_size")]?.let { return it }
    return 1024 to 1024
}

/** The first number under [name] in [e], searching nested objects. */
private fun number(e: JsonElement?, name: String): Int? = when (e) {
    is JsonObject -> (e[name] as? JsonPrimitive)?.intOrNull ?: e.values.firstNotNullOfOrNull { number(it, name) }
    is JsonArray -> e.firstNotNullOfOrNull { number(it, name) }
    else -> null
}

private fun openAiImage(x: Exchange): Answer {
    val (w, h) = size(x)
    val image = picture(x.text("prompt").orEmpty(), w, h, jpeg = false)
    return json { putJsonArray("data") { addJsonObject { put("b64_json", Base64.getEncoder().encodeToString(image)) } } }
}

/** The submit answer points at an asset URL that carries the size and the prompt. */
private fun falSubmit(x: Exchange): Answer {
    val prompt = x.text("prompt").orEmpty()
    val (w, h) = size(x)
    val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(prompt.toByteArray())
    return json {
        putJsonArray("images") { addJsonObject { put("url", "https://v3.fal.media/files/stand-in/${w}x$h/$encoded.png") } }
    }
}

private fun falAsset(x: Exchange): Answer {
    val parts = x.url.pathSegments // files, stand-in, WxH, <base64 prompt>.png
    val dims = parts.getOrNull(2)?.split('x')?.mapNotNull { it.toIntOrNull() }
    if (parts.size != 4 || dims?.size != 2) return notFound(x)
    val prompt = runCatching { String(Base64.getUrlDecoder().decode(parts[3].removeSuffix(".png"))) }.getOrNull()
        ?: return notFound(x)
    return Answer(200, "image/png", picture(prompt, dims[0].coerceIn(1, 4096), dims[1].coerceIn(1, 4096), jpeg = false))
}

/** One photo for the query (the app asks per_page=1), sized by orientation. */
private fun pexelsSearch(x: Exchange): Answer {
    val query = x.query("query").orEmpty()
    val (w, h) = if (x.query("orientation") == "portrait") 1280 to 1920 else 1920 to 1280
    val slug = query.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "photo" }
    val id = 1_000_000 + (query.hashCode() % 9_000_000).absoluteValue
    fun src(sw: Int, sh: Int) =
        "https://images.pexels.com/photos/$id/$slug.jpeg?auto=compress&cs=tinysrgb&w=$sw&h=$sh"
    return json {
        putJsonArray("photos") {
            addJsonObject {
                putJsonObject("src") {
                    put("large2x", src(w, h))
                    put("large", src(w / 2, h / 2))
                }
            }
        }
    }
}

private fun pexelsPhoto(x: Exchange): Answer {
    val words = x.url.pathSegments.lastOrNull().orEmpty().removeSuffix(".jpeg").replace('-', ' ')
    val w = x.query("w")?.toIntOrNull()?.coerceIn(1, 4096) ?: 1920
    val h = x.query("h")?.toIntOrNull()?.coerceIn(1, 4096) ?: 1280
    if (!x.path.startsWith("/photos/")) return notFound(x)
    return Answer(200, "image/jpeg", picture(words, w, h, jpeg = true))
}

// ---- Speech ----

private fun spoken(text: String?, mp3: Boolean): Answer {
    if (text.isNullOrBlank()) return failure(400, "no text to speak")
    val s = speech(text, mp3)
    return Answer(200, s.mediaType, s.bytes)
}
