/*
 * Registers the host's remote-access HTTP endpoints under /api/remote, along with helpers that
 * validate trusted-device requests and map their results. remoteRoutes wires the management,
 * identity and handshake endpoints in relay mode. remoteHandshakeRoutes mounts the same handshake
 * handlers in LAN mode. remoteLanOperationRoutes takes an encrypted command frame through a size
 * check, decoding, session and device checks and a RemoteOperationChannel, then returns the sealed
 * reply. The validation helpers write the error response themselves before returning null, so
 * callers must stop handling the request when they get null.
 */
package app.host.remote

import app.host.remote.crypto.HandshakeConfirmResult
import app.host.remote.crypto.HandshakeResponseResult
import app.host.remote.ops.RemoteOperationChannel
import app.host.remote.persistence.TrustedDeviceActionPersistenceResult
import app.host.remote.session.RemoteSessionContext
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.RemoteHandshakeConfirmation
import app.shared.contracts.http.RemoteHandshakeInitiation
import app.shared.domain.RemoteEncryptedFrame
import app.shared.domain.RemoteFrameType
import app.shared.domain.RemoteSessionState
import app.shared.domain.RemoteTransportMode
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal fun Routing.remoteRoutes(runtime: RemoteRuntime): Route {
    return route("/api/remote") {
        get("/status") { respondRemoteStatus(runtime) }
        post("/enable") { handleEnableRemote(runtime) }
        post("/disable") { handleDisableRemote(runtime) }
        get("/devices") { handleTrustedDevices(runtime) }
        post("/devices") { handlePairDevice(runtime) }
        post("/devices/{deviceId}/suspend") { TrustedDeviceSuspendRoute(runtime)(this) }
        post("/devices/{deviceId}/resume") { TrustedDeviceResumeRoute(runtime)(this) }
        post("/devices/{deviceId}/revoke") { trustedDeviceAction(runtime) }
        get("/sessions") { listSessions(runtime) }
        post("/rotate-credentials") { respondRotateCredentials(runtime) }

        // These handshake endpoints use the default REMOTE_RELAY mode, so sessions negotiated
        // through this router are tagged as relay sessions and the LAN operations endpoint refuses
        // them.
        remoteHandshakeEndpoints(runtime)

        get("/identity") {
            // no-store tells clients and intermediaries not to keep a copy of the identity
            // response.
            call.response.header(HttpHeaders.CacheControl, "no-store")
            respondHostIdentity(runtime)
        }

        get("/handshake/pending") {
            call.response.header(HttpHeaders.CacheControl, "no-store")
            respondPendingHandshakeCount(runtime)
        }
    }
}

/**
 * Mounts the same handshake handlers under the same prefix, but tagged LOCAL_LAN; only sessions
 * negotiated this way pass the transport check in remoteLanOperationRoutes.
 */
internal fun Routing.remoteHandshakeRoutes(runtime: RemoteRuntime): Route {
    return route("/api/remote") {
        remoteHandshakeEndpoints(runtime, RemoteTransportMode.LOCAL_LAN)
    }
}

/**
 * The transport mode is passed to the runtime for both handshake steps, and any rejection from
 * either step becomes a 400 carrying the runtime's failure body.
 */
private fun Route.remoteHandshakeEndpoints(
    runtime: RemoteRuntime,
    transportMode: RemoteTransportMode = RemoteTransportMode.REMOTE_RELAY,
) {
    post("/handshake/initiation") {
        val initiation = call.receive<RemoteHandshakeInitiation>()
        when (val result = runtime.handleHandshakeInitiation(initiation, transportMode)) {
            is HandshakeResponseResult.Responded -> {
                call.respond(result.response)
            }

            is HandshakeResponseResult.Rejected -> {
                call.respond(HttpStatusCode.BadRequest, result.failure)
            }
        }
    }

    post("/handshake/confirmation") {
        val confirmation = call.receive<RemoteHandshakeConfirmation>()
        when (val result = runtime.handleHandshakeConfirmation(confirmation, transportMode)) {
            is HandshakeConfirmResult.Accepted -> {
                call.respond(result.accepted)
            }

            is HandshakeConfirmResult.Rejected -> {
                call.respond(HttpStatusCode.BadRequest, result.failure)
            }
        }
    }
}

internal fun Routing.remoteLanOperationRoutes(runtime: RemoteRuntime) {
    // ignoreUnknownKeys lets frames with extra fields decode, classDiscriminator names the JSON
    // field that selects polymorphic subtypes, and encodeDefaults writes default-valued fields
    // into sealed responses.
    val lanJson = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        classDiscriminator = "kind"
    }
    post("/api/remote/operations") {
        // The whole body is read into memory, and only its byte length is checked before decoding.
        val bytes = call.receive<ByteArray>()
        // Hard upper bound (256 KiB) before any parsing or session lookup.
        if (bytes.size > 262144) {
            call.respond(
                HttpStatusCode.PayloadTooLarge,
                ErrorResponse("FRAME_TOO_LARGE", "The encrypted frame is too large."),
            )
            return@post
        }
        // SerializationException and IllegalArgumentException during decoding both end in the same
        // 400 VALIDATION response, so the client cannot tell which one occurred.
        val frame = try {
            lanJson.decodeFromString<RemoteEncryptedFrame>(bytes.decodeToString())
        } catch (_: SerializationException) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "The encrypted frame is invalid."))
            return@post
        } catch (_: IllegalArgumentException) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "The encrypted frame is invalid."))
            return@post
        }
        // An unknown session id gives null, and null != LOCAL_LAN is true, so a missing session
        // falls into the 403. Because || short-circuits, the later conditions only run once
        // session is known to be non-null.
        val session = runtime.sessionManager.getSession(frame.sessionId)
        // Only active LAN sessions whose paired device matches both the header and the frame source may send commands.
        if (session?.transportMode != RemoteTransportMode.LOCAL_LAN ||
            session.state != RemoteSessionState.ACTIVE ||
            call.request.header("X-Colter-Device-Id") != session.deviceId ||
            frame.sourceId != session.deviceId ||
            frame.destinationId != runtime.hostId ||
            frame.frameType != RemoteFrameType.COMMAND
        ) {
            call.respond(HttpStatusCode.Forbidden, ErrorResponse("PERMISSION_DENIED", "This encrypted session is not authorised for the paired device."))
            return@post
        }
        // This is the session's own limit, checked after the fixed 256 KiB cap; for example, a
        // session negotiated at 65536 bytes rejects a 100000-byte frame that passed the first
        // check.
        if (bytes.size > session.maxFrameSizeBytes) {
            call.respond(HttpStatusCode.PayloadTooLarge, ErrorResponse("FRAME_TOO_LARGE", "The frame exceeds the negotiated size."))
            return@post
        }
        // The provider is nullable and is invoked on every request; either a missing provider or a
        // null result gives 503.
        val dispatcher = runtime.dispatcherProvider?.invoke()
        if (dispatcher == null) {
            call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("UNAVAILABLE", "The Host conversation service is unavailable."))
            return@post
        }
        // A new channel is built for each request around the shared session manager, so any
        // per-session state has to live in the session manager, not the channel.
        val channel = RemoteOperationChannel(runtime.sessionManager, dispatcher)
        val sealedResponse = channel.handleInboundFrame(session.sessionId, frame, false)
        // A null reply means the channel refused the frame, and the client is told to reconnect
        // with a 409.
        if (sealedResponse != null) {
            val encodedResponse = lanJson.encodeToString(sealedResponse)
            // The reply's UTF-8 size is capped at the smaller of 256 KiB and the negotiated limit;
            // for example, with a 1 MiB limit the cap is 262144 bytes. The check runs after
            // handleInboundFrame has returned, and nothing here undoes what it did.
            if (encodedResponse.encodeToByteArray().size >
                minOf(262144L, session.maxFrameSizeBytes)
            ) {
                call.respond(
                    HttpStatusCode.PayloadTooLarge,
                    ErrorResponse(
                        "FRAME_TOO_LARGE",
                        "The encrypted result exceeds the negotiated size. Refresh history before retrying a saved action.",
                    ),
                )
                return@post
            }
            call.respondText(encodedResponse, ContentType.Application.Json)
        } else {
            call.respond(
                HttpStatusCode.Conflict,
                ErrorResponse("RESYNC_REQUIRED", "The encrypted frame was rejected. Reconnect before continuing."),
            )
        }
    }
}

/**
 * A valid id is non-blank, has no leading or trailing whitespace, is at most 128 characters and
 * contains no C0 control characters or DEL; for example, " abc" fails because trimming changes it.
 * On failure the 400 has already been sent.
 */
internal suspend fun ApplicationCall.validTrustedDeviceId(): String? {
    val deviceId = parameters["deviceId"]
    val isValid = !deviceId.isNullOrBlank() &&
        deviceId == deviceId.trim() &&
        deviceId.length <= 128 &&
        deviceId.none { it.code < 0x20 || it.code == 0x7F }
    if (isValid) {
        return deviceId
    }
    respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "deviceId is invalid"))
    return null
}

/**
 * Applies the same rules as the device id, but with a 200-character limit; a header that is
 * present but malformed gets the same "required" message as a missing one.
 */
internal suspend fun ApplicationCall.trustedDeviceIdempotencyKey(): String? {
    val idempotencyKey = request.header("Idempotency-Key")
    val isValid = !idempotencyKey.isNullOrBlank() &&
        idempotencyKey == idempotencyKey.trim() &&
        idempotencyKey.length <= 200 &&
        idempotencyKey.none { it.code < 0x20 || it.code == 0x7F }
    if (isValid) {
        return idempotencyKey
    }
    respond(
        HttpStatusCode.BadRequest,
        ErrorResponse("VALIDATION", "Idempotency-Key header is required"),
    )
    return null
}

internal suspend fun ApplicationCall.respondTrustedDeviceAction(
    result: TrustedDeviceActionPersistenceResult,
) {
    // Rejected codes map to statuses: NOT_FOUND to 404, STALE_DEVICE and DEVICE_REVOKED to 409,
    // VALIDATION to 400, and any other code to 500, with the original code and message kept in the
    // body.
    when (result) {
        is TrustedDeviceActionPersistenceResult.Applied -> respond(result.response)
        TrustedDeviceActionPersistenceResult.IdempotencyConflict -> respond(
            HttpStatusCode.Conflict,
            ErrorResponse(
                "IDEMPOTENCY_CONFLICT",
                "idempotency key was already used for a different trusted-device request",
            ),
        )
        is TrustedDeviceActionPersistenceResult.Rejected -> respond(
            when (result.code) {
                "NOT_FOUND" -> HttpStatusCode.NotFound
                "STALE_DEVICE",
                "DEVICE_REVOKED",
                -> HttpStatusCode.Conflict
                "VALIDATION" -> HttpStatusCode.BadRequest
                else -> HttpStatusCode.InternalServerError
            },
            ErrorResponse(result.code, result.message),
        )
    }
}

/**
 * Timestamps are sent in their ISO-8601 text form.
 */
internal fun RemoteSessionContext.toDto(): RemoteSessionDto = RemoteSessionDto(
    sessionId = sessionId,
    hostId = hostId,
    deviceId = deviceId,
    transportMode = transportMode.name,
    state = state.name,
    sequenceCheckpoint = sequenceCheckpoint,
    createdAt = createdAt.toString(),
    updatedAt = updatedAt.toString(),
)
