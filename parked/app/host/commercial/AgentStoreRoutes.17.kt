package app.host.commercial

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.charset
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentType
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readBytes
import io.ktor.utils.io.readRemaining
import java.security.MessageDigest
import kotlin.reflect.typeOf
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

private val agentStoreJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

// Reads a size-bounded JSON body. An empty body yields defaultValue; an oversized, non-JSON or
// undecodable body is answered with 400 and yields null.
private suspend inline fun <reified T> ApplicationCall.receiveOptionalJsonBodyOrNull(
    defaultValue: T = agentStoreJson.decodeFromString<T>("{}"),
    maxBytes: Int = 64 * 1024
): T? {
    val channel = receiveNullable<ByteReadChannel>()
        ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
    // Reads one byte past the limit so an oversized body can be detected. With 64 KiB, exactly
    // 65536 bytes pass and 65537 are rejected.
    val packet = channel.readRemaining(maxBytes + 1L)
    val bytes = packet.readBytes()
    if (bytes.isEmpty()) return defaultValue
    if (bytes.size > maxBytes) {
        response.status(HttpStatusCode.BadRequest)
        respond(ErrorResponse("VALIDATION_ERROR", "Request body exceeds size bounds"))
        return null
    }
    val contentType = request.contentType().withoutParameters()
    // A request without a Content-Type header reports ContentType.Any, so it is treated as JSON.
    if (contentType != ContentType.Application.Json && contentType != ContentType.Any) {
        response.status(HttpStatusCode.BadRequest)
        respond(ErrorResponse("VALIDATION_ERROR", "Expected application/json request body"))
        return null
    }
    val charset = request.contentType().charset() ?: Charsets.UTF_8
    val raw = bytes.toString(charset).trim()
    // A body of only whitespace yields defaultValue, just like an empty one.
    if (raw.isEmpty()) return defaultValue
    return try {
        agentStoreJson.decodeFromString<T>(raw)
    } catch (_: SerializationException) {
        response.status(HttpStatusCode.BadRequest)
        respond(ErrorResponse("VALIDATION_ERROR", "Malformed JSON request body"))
        null
    } catch (_: IllegalArgumentException) {
        response.status(HttpStatusCode.BadRequest)
        respond(ErrorResponse("VALIDATION_ERROR", "Invalid JSON request body"))
        null
    }
}

/**
 * Encodes as UTF-8 and returns 64 lowercase hex characters.
 */
private fun sha256Hex(value: String): String {
    return MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }
}
