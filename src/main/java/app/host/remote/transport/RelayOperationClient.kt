/*
 * Relay calls all run through one path: a public method builds a path under the validated base,
 * request attaches it to a builder, and exchange sends it on the IO dispatcher and keeps the body
 * only for a 2xx reply. post reduces that body to a Boolean, while pendingFrames parses it into
 * frame records. The base address is fixed at construction, and the closed flag is shared by every
 * call and checked before each send.
 */
package app.host.remote.transport

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The host's side of the relay: registers the host, polls the frames devices sent it, acknowledges
 * them and posts its own frames. The relay only ever sees encrypted frames (base64 in JSON). An
 * endpoint that is not https (plain http only to a loopback host) is refused: every call then
 * fails without a request.
 */
class RelayOperationClient(
    relayEndpoint: String,
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build(),
) {
    /**
     * One frame read from the relay; sessionId, sequence and idempotencyKey are the values ack
     * takes to acknowledge it.
     */
    class PendingFrameBody(
        val sessionId: String,
        val sequence: Long,
        val idempotencyKey: String?,
        val encryptedFrame: ByteArray,
    )

    /**
     * Outgoing frame; encryptedFrame holds raw bytes that sendToDevice base64-encodes, and expiry
     * is written as the Instant's ISO-8601 text.
     */
    class SendFrameBody(
        val sessionId: String,
        val sourceId: String,
        val sourceRole: String,
        val destinationId: String,
        val destinationRole: String,
        val frameType: String,
        val sequence: Long,
        val encryptedFrame: ByteArray,
        val correlationId: String?,
        val idempotencyKey: String?,
        val expiry: Instant,
    )

    private val base: String? = runCatching { URI(relayEndpoint.trim()) }.getOrNull()?.takeIf { uri ->
        val host = uri.host?.lowercase()
        host != null && uri.userInfo == null && uri.rawQuery == null && uri.rawFragment == null &&
            (uri.scheme == "https" || uri.scheme == "http" && host in setOf("localhost", "127.0.0.1", "[::1]", "::1"))
    }?.toASCIIString()?.trimEnd('/')

    /**
     * Volatile so that a close from another thread is seen by later calls; exchange checks it only
     * before sending, so a request already in flight still completes.
     */
    @Volatile
    private var closed = false

    suspend fun registerHost(hostId: String, allowedDeviceIds: Set<String>): Boolean =
        post(
            "/v1/hosts/${encode(hostId)}/registration",
            buildJsonObject {
                put("hostId", hostId)
                // Sorted, so the same device set always produces the same JSON body.
                putJsonArray("allowedDeviceIds") { allowedDeviceIds.sorted().forEach { add(it) } }
            },
        )

    suspend fun heartbeat(hostId: String): Boolean =
        post("/v1/hosts/${encode(hostId)}/heartbeat", buildJsonObject { put("hostId", hostId) })

    /** Frames waiting for this host; null when the relay could not be asked or answered badly. */
    suspend fun pendingFrames(hostId: String): List<PendingFrameBody>? {
        // If request returns null because there is no base, exchange also returns null and so does
        // this method.
        val body = exchange(request("/v1/hosts/${encode(hostId)}/frames")?.GET()) ?: return null
        // A missing field, a non-numeric sequence or bad base64 in any frame makes the whole
        // result null rather than a partial list.
        return runCatching {
            Json.parseToJsonElement(body).jsonObject.getValue("frames").jsonArray.map { element ->
                val frame = element.jsonObject
                PendingFrameBody(
                    sessionId = frame.getValue("sessionId").jsonPrimitive.content,
                    sequence = frame.getValue("sequence").jsonPrimitive.long,
                    idempotencyKey = frame["idempotencyKey"]?.jsonPrimitive?.contentOrNull,
                    encryptedFrame = Base64.getDecoder().decode(frame.getValue("encryptedFrame").jsonPrimitive.content),
                )
            }
        }.getOrNull()
    }

    suspend fun ack(sessionId: String, sequence: Long, idempotencyKey: String?): Boolean =
        post(
            "/v1/sessions/${encode(sessionId)}/acks",
            buildJsonObject {
                put("sequence", sequence)
                // A null key is written as JSON null rather than being left out.
                put("idempotencyKey", idempotencyKey)
            },
        )

    suspend fun sendToDevice(body: SendFrameBody): Boolean =
        post(
            "/v1/sessions/${encode(body.sessionId)}/frames",
            buildJsonObject {
                put("sessionId", body.sessionId)
                put("sourceId", body.sourceId)
                put("sourceRole", body.sourceRole)
                put("destinationId", body.destinationId)
                put("destinationRole", body.destinationRole)
                put("frameType", body.frameType)
                put("sequence", body.sequence)
                put("encryptedFrame", Base64.getEncoder().encodeToString(body.encryptedFrame))
                put("correlationId", body.correlationId)
                put("idempotencyKey", body.idempotencyKey)
                put("expiry", body.expiry.toString())
            },
        )

    /** After close every call fails without a request. */
    fun close() {
        closed = true
    }

    /**
     * Success means only a 2xx status; the response body is discarded.
     */
    private suspend fun post(path: String, body: JsonObject): Boolean =
        exchange(
            request(path)
                ?.header("Content-Type", "application/json")
                ?.POST(HttpRequest.BodyPublishers.ofString(body.toString())),
        ) != null

    private fun request(path: String): HttpRequest.Builder? {
        val root = base ?: return null
        // This 15-second limit applies to the whole request, on top of the client's 10-second
        // connect timeout.
        return HttpRequest.newBuilder(URI.create(root + path)).timeout(Duration.ofSeconds(15))
    }

    // The body of a 2xx answer, or null for any other status or a transport failure.
    private suspend fun exchange(builder: HttpRequest.Builder?): String? {
        if (closed || builder == null) return null
        // The blocking send runs on the IO dispatcher; runCatching turns transport exceptions into
        // null, just like a non-2xx status.
        return withContext(Dispatchers.IO) {
            runCatching { http.send(builder.build(), HttpResponse.BodyHandlers.ofString()) }
                .getOrNull()
                ?.takeIf { it.statusCode() in 200..299 }
                ?.body()
        }
    }

    /**
     * Form encoding: a space becomes "+" and "/" becomes "%2F", so "a b/c" becomes "a+b%2Fc" and
     * stays a single path segment.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)
}
