package app.host

import app.host.persistence.UiPreferencesRepository
import app.host.persistence.UiPreferencesUpdateResult
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readBytes
import io.ktor.utils.io.readRemaining

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

import kotlin.reflect.typeOf

/**
 * Size limit on the raw request body, in bytes (4096); checked before any JSON decoding.
 */
private const val MAX_PREFERENCES_BYTES = 4 * 1024

/**
 * Allowed appearance values; anything else makes the PUT answer 400.
 */
internal val APPEARANCE_VALUES = setOf("dark", "light", "system")
internal val TEXT_SIZE_VALUES = setOf("compact", "default", "large")

// Strict decode: unknown keys in the request body fail decoding.
internal val requestJson: Json = Json { ignoreUnknownKeys = false }

/**
 * UI preferences routes.
 *
 * Exposes:
 *
 *   - `GET /api/ui-preferences` returns the persisted preferences
 *     snapshot from [UiPreferencesRepository.get].
 *   - `PUT /api/ui-preferences` validates the payload
 *     locally and answers 400 BadRequest for oversize,
 *     undecodable or out-of-vocabulary payloads. Requests
 *     without version, idempotency key and expected revision
 *     go to [UiPreferencesRepository.updateLegacy]; complete
 *     governed requests go to [UiPreferencesRepository.update],
 *     whose idempotency conflicts and stale revisions are
 *     answered with 409 Conflict. The body is capped at
 *     [MAX_PREFERENCES_BYTES].
 */
internal fun Routing.uiPreferencesRoutes(repository: UiPreferencesRepository): Route = route("/api/ui-preferences") {
    get {
        call.respond(repository.get())
    }
    put {
        // Read the raw body up to MAX_PREFERENCES_BYTES + 1 so an
        // oversize payload is detected before kotlinx.serialization
        // touches it.
        val channel = call.receiveNullable<ByteReadChannel>()
            ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
        // Reading at most one byte past the cap is enough to tell "exactly 4096" from "over 4096"
        // without buffering the whole body; a 4097-byte result means oversize.
        val bytes = channel.readRemaining(MAX_PREFERENCES_BYTES.toLong() + 1L).readBytes()
        if (bytes.size > MAX_PREFERENCES_BYTES) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(preferenceError("preferences payload too large"))
            return@put
        }
        val request: UiPreferencesUpdateRequest = try {
            requestJson.decodeFromString(
                UiPreferencesUpdateRequest.serializer(),
                bytes.decodeToString(),
            )
        } catch (_: SerializationException) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(preferenceError("preferences payload not understood"))
            return@put
        }
        // Vocabulary is checked before the legacy/governed split, so both paths only ever receive
        // a validated payload.
        val payload = request.preferences().validated()
        if (payload == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(preferenceError("preferences values out of vocabulary"))
            return@put
        }
        // All three governance fields absent selects the legacy path; supplying any one of them
        // commits the request to the governed checks below.
        if (request.version == null && request.idempotencyKey == null && request.expectedRevision == null) {
            call.respond(repository.updateLegacy(payload))
            return@put
        }
        // A request with only some governance fields, such as an idempotency key without an
        // expected revision, is rejected here rather than falling back to the legacy path.
        if (!request.isValidGovernedRequest()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(preferenceError("complete v2 preference intent is required"))
            return@put
        }
        when (val result = repository.update(request)) {
            is UiPreferencesUpdateResult.Applied -> call.respond(result.response)
            UiPreferencesUpdateResult.IdempotencyConflict -> {
                call.response.status(HttpStatusCode.Conflict)
                call.respond(ErrorResponse(
                    code = "IDEMPOTENCY_CONFLICT",
                    message = "idempotency key was used for another preference intent",
                    null,
                ))
            }
            is UiPreferencesUpdateResult.Stale -> {
                // Both conflict outcomes use 409; clients tell them apart by the error code, and
                // the stale message carries the current revision to retry against.
                call.response.status(HttpStatusCode.Conflict)
                call.respond(ErrorResponse(
                    code = "STALE_PREFERENCES",
                    message = "preferences changed to revision ${result.currentRevision}",
                    null,
                ))
            }
        }
    }
}

/**
 * All local validation failures share the VALIDATION code and differ only in the message.
 */
internal fun preferenceError(message: String): ErrorResponse =
    ErrorResponse(code = "VALIDATION", message = message, null)
