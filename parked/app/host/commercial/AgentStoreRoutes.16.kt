package app.host.commercial

import app.host.account.AccountAuthControlPlaneResult
import app.host.module.auth.HttpResponseResult
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.charset
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.contentType
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respond
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readRemaining
import io.ktor.utils.io.core.readBytes
import java.util.UUID
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.booleanOrNull

// Shared JSON decoder for agent store payloads that ignores unknown keys.
internal val agentStoreJson = Json { ignoreUnknownKeys = true }

// Infer canonical agent ID from Control Plane product ID
// This function extracts the canonical agent ID from the product ID
internal fun inferCanonicalAgentId(productId: String): String {
    val lc = productId.trim().lowercase()
    
    // Strip known product ID prefixes
    val stripped = lc
        .removePrefix("colter-executive-")
        .removePrefix("colter-specialist-")
        .removePrefix("colter-free-")
        .removePrefix("colter-tool-")
        .removePrefix("colter-bundle-")
        .removePrefix("colter-agent-")
        .removePrefix("colter-")
        .removePrefix("exec-")
    
    // Check for executive IDs in the stripped name
    // Executive IDs take precedence over agent IDs in bundles
    for (exec in app.host.executive.CanonicalExecutiveRuntimeRegistry.definitions) {
        val execId = exec.manifest.id.lowercase()
        // Matches only on hyphen boundaries, so an id "ops" matches "ops-suite" or "team-ops" but
        // not "opsx"; the first matching definition in registry order wins.
        if (stripped == execId || stripped.startsWith("$execId-") || 
            stripped.endsWith("-$execId") || stripped.contains("-$execId-")) {
            return execId
        }
    }
    
    // Return the stripped name as the canonical agent ID
    return stripped
}

/**
 * Blank or whitespace-only values count as absent.
 */
internal fun JsonObject.optString(key: String): String? =
    (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }

internal fun JsonObject.optInt(key: String): Int? =
    (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.intOrNull

internal fun JsonObject.optLong(key: String): Long? =
    (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.longOrNull

internal fun JsonObject.optBoolean(key: String): Boolean? =
    (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.booleanOrNull

private fun JsonObject.optStringList(key: String): List<String> =
    (this[key] as? kotlinx.serialization.json.JsonArray)?.mapNotNull { item ->
        val primitive = item as? kotlinx.serialization.json.JsonPrimitive
        primitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
    } ?: emptyList()

internal fun parseControlPlaneError(response: HttpResponseResult): AccountAuthControlPlaneResult.Failure {
    // Any status outside the HTTP range is reported as 503 without reading the body.
    if (response.status !in 100..599) {
        return AccountAuthControlPlaneResult.Failure(503, "CONTROL_PLANE_UNAVAILABLE", "The control-plane service is unavailable")
    }
    val parsed = runCatching { agentStoreJson.parseToJsonElement(response.body).jsonObject }.getOrNull()
    // The error fields may be nested under "error" or sit at the top level; unparseable bodies
    // fall back to the default code and message.
    val error = parsed?.get("error") as? JsonObject ?: parsed
    val code = error?.optString("code") ?: "CONTROL_PLANE_REJECTED"
    val message = error?.optString("message") ?: "Control Plane rejected the agent store request"
    
    // Special case: if the code or message signals "ALLOWANCE_EXCEEDED", return 429 status
    if (code == "ALLOWANCE_EXCEEDED" || message.contains("ALLOWANCE_EXCEEDED")) {
        return AccountAuthControlPlaneResult.Failure(429, "ALLOWANCE_EXCEEDED", message)
    }
    
    return AccountAuthControlPlaneResult.Failure(response.status, code, message)
}

internal fun ApplicationCall.agentStoreCorrelationId(): String? =
    request.headers["X-Correlation-Id"]?.trim()?.takeIf { it.length in 1..128 }

internal fun ApplicationCall.agentStoreIdempotencyKey(): String =
    (request.headers["Idempotency-Key"] ?: request.headers["X-Idempotency-Key"])?.trim()?.takeIf { it.length in 1..128 }
        ?: UUID.randomUUID().toString()

// Reads a bounded JSON body and decodes it; on failure responds 400 and returns null.
private suspend inline fun <reified T> ApplicationCall.receiveJsonBodyOrNull(maxBytes: Int): T? {
    // Parameters are dropped so "application/json; charset=utf-8" is accepted.
    val contentType = request.contentType().withoutParameters()
    if (contentType != ContentType.Application.Json) {
        response.status(HttpStatusCode.BadRequest)
        respond(ErrorResponse(code = "VALIDATION_ERROR", message = "Expected application/json request body"))
        return null
    }

    val channel: ByteReadChannel = receiveChannel()
    // Reads at most one byte past the limit so an oversize body is detected without buffering all
    // of it; with maxBytes 1024, up to 1025 bytes are read and 1025 is rejected.
    val bytes = channel.readRemaining((maxBytes + 1).toLong()).readBytes()
    if (bytes.isEmpty() || bytes.size > maxBytes) {
        response.status(HttpStatusCode.BadRequest)
        respond(ErrorResponse(code = "VALIDATION_ERROR", message = "Request body must be non-empty JSON within size bounds"))
        return null
    }
    val charset = request.contentType().charset() ?: Charsets.UTF_8
    val bodyText = String(bytes, charset)
    return try {
        agentStoreJson.decodeFromString<T>(bodyText)
    } catch (_: SerializationException) {
        response.status(HttpStatusCode.BadRequest)
        respond(ErrorResponse(code = "VALIDATION_ERROR", message = "Malformed JSON request body"))
        null
    } catch (_: IllegalArgumentException) {
        response.status(HttpStatusCode.BadRequest)
        respond(ErrorResponse(code = "VALIDATION_ERROR", message = "Invalid JSON request body"))
        null
    }
}
