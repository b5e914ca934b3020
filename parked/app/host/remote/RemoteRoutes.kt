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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal fun Routing.remoteRoutes(runtime: RemoteRuntime): Route {
    return route("/api/remote") {
        get("/status") {
            val enrolledDevices = withContext(Dispatchers.IO) { runtime.devicesRepository.listDevices() }
            val active = runtime.sessionManager.listActiveSessions().size
            call.respond(
                RemoteStatusResponse(
                    enabled = runtime.store.get().enabled,
                    hostId = runtime.hostId,
                    hostDisplayName = runtime.hostDisplayName,
                    relayRegistered = runtime.relayClient.state.value == RemoteRelayRegistrationState.REGISTERED,
                    enrolledDeviceCount = enrolledDevices.size,
                    activeSessionCount = active,
                    supportedEncryptionSuites = arrayOf(RemoteEncryptionSuite.CHACHA20_POLY1305_X25519),
                    supportedTransportModes = runtime.transportModes(),
                )
            )
        }

        post("/enable") {
            val settings = runtime.setEnabled(true)
            // Pending operation payloads must recover before remote access stays on; if recovery
            // fails, the relay is switched off and the stored settings are rewritten as disabled
            // and degraded, undoing the enable that was just saved.
            if (!withContext(Dispatchers.IO) { runtime.operationPayloadRecovery.retryPending() }) {
                runtime.relayClient.setEnabled(false)
                runtime.store.set(
                    settings.copy(
                        enabled = false,
                        relayRegistered = false,
                        lastRelayError = RemoteOperationErrorMessages.DEGRADED,
                        lastChangedEpochMillis = System.currentTimeMillis(),
                    )
                )
                call.respond(
                    HttpStatusCode.ServiceUnavailable,
                    ErrorResponse(
                        OperationErrorCode.DEGRADED.name,
                        RemoteOperationErrorMessages.DEGRADED,
                    ),
                )
                // The success response below is skipped, so a caller never sees enabled=true after
                // a failed recovery.
                return@post
            }
            call.respond(
                RemoteControlResponse(
                    enabled = settings.enabled,
                    relayRegistered = settings.relayRegistered,
                    lastRelayError = settings.lastRelayError,
                )
            )
        }

        post("/disable") {
            val settings = runtime.setEnabled(false)
            call.respond(
                RemoteControlResponse(
                    enabled = settings.enabled,
                    relayRegistered = settings.relayRegistered,
                    lastRelayError = settings.lastRelayError,
                )
            )
        }

        get("/devices") {
            val devices = withContext(Dispatchers.IO) { runtime.devicesRepository.listDevices() }
            // Revoked and superseded devices are left out, so the list only ever holds ACTIVE or
            // SUSPENDED entries.
            call.respond(
                devices.mapNotNull { device ->
                    when (device.state) {
                        TrustedDeviceState.ACTIVE,
                        TrustedDeviceState.SUSPENDED,
                        -> TrustedDeviceDto(
                            deviceId = device.deviceId,
                            displayName = device.displayName,
                            platformLabel = device.platformName,
                            state = device.state.name,
                            trustedSinceEpochMillis = device.trustedSinceEpochMillis,
                            lastSeenEpochMillis = device.lastSeenEpochMillis,
                        )
                        TrustedDeviceState.REVOKED,
                        TrustedDeviceState.SUPERSEDED,
                        -> null
                    }
                }
            )
        }

        post("/devices") {
            val request = call.receive<TrustedDeviceEnrollmentRequest>()
            call.respond(HttpStatusCode.Created, runtime.enrollDevice(request))
        }

        post("/devices/{deviceId}/suspend") {
            // Both helpers send their own 400 before returning null, so the route only has to
            // stop.
            val deviceId = call.validTrustedDeviceId() ?: return@post
            val idempotencyKey = call.trustedDeviceIdempotencyKey() ?: return@post
            val result = withContext(Dispatchers.IO) {
                runtime.devicesRepository.suspendDevice(deviceId, idempotencyKey)
            }
            call.respondTrustedDeviceAction(result)
        }

        post("/devices/{deviceId}/resume") {
            val deviceId = call.validTrustedDeviceId() ?: return@post
            val idempotencyKey = call.trustedDeviceIdempotencyKey() ?: return@post
            val result = withContext(Dispatchers.IO) {
                runtime.devicesRepository.resumeDevice(deviceId, idempotencyKey)
            }
            call.respondTrustedDeviceAction(result)
        }

        post("/devices/{deviceId}/revoke") {
            val deviceId = call.validTrustedDeviceId() ?: return@post
            val idempotencyKey = call.trustedDeviceIdempotencyKey() ?: return@post
            val result = withContext(Dispatchers.IO) {
                runtime.devicesRepository.revokeDevice(deviceId, idempotencyKey)
            }
            call.respondTrustedDeviceAction(result)
        }

        get("/sessions") {
            call.respond(runtime.sessionManager.listActiveSessions().map { it.toDto() })
        }

        post("/rotate-credentials") {
            val settings = runtime.rotateRelayCredentials()
            call.respond(
                RelayCredentialRotationResponse(
                    credentialEpoch = settings.credentialEpoch,
                    rotatedAtEpochMillis = settings.lastCredentialRotationEpochMillis ?: 0L,
                    connectionDrainStarted = true,
                )
            )
        }

        // Handshakes mounted here use the default REMOTE_RELAY transport mode.
        remoteHandshakeEndpoints(runtime)

        get("/identity") {
            // The identity document and pending approvals must not be cached by clients or
            // proxies.
            call.response.header(HttpHeaders.CacheControl, "no-store")
            call.respond(runtime.identityDocument())
        }

        get("/handshake/pending") {
            call.response.header(HttpHeaders.CacheControl, "no-store")
            val request = runtime.pendingHandshakeApproval()
            call.respond(
                PendingRemoteHandshakeApprovalResponse(
                    pending = request != null,
                    request = request,
                )
            )
        }

    }
}

/**
 * Exposes only the handshake endpoints, tagged LOCAL_LAN, without the management routes registered
 * by remoteRoutes.
 */
internal fun Routing.remoteHandshakeRoutes(runtime: RemoteRuntime): Route {
    return route("/api/remote") {
        remoteHandshakeEndpoints(runtime, RemoteTransportMode.LOCAL_LAN)
    }
}

/**
 * The transport mode passed here is handed to the runtime with every handshake, so sessions carry
 * the path they were set up over.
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
    // Unknown keys are ignored and defaults are written; frames and replies use "kind" as the
    // polymorphic discriminator.
    val lanJson = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        classDiscriminator = "kind"
    }
    post("/api/remote/operations") {
        val bytes = call.receive<ByteArray>()
        // Hard upper bound (256 KiB) before any parsing or session lookup.
        if (bytes.size > 262144) {
            call.respond(
                HttpStatusCode.PayloadTooLarge,
                ErrorResponse("FRAME_TOO_LARGE", "The encrypted frame is too large."),
            )
            return@post
        }
        val frame = try {
            lanJson.decodeFromString<RemoteEncryptedFrame>(bytes.decodeToString())
        } catch (_: SerializationException) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "The encrypted frame is invalid."))
            // Both exception types map to the same 400 so a malformed frame never reaches session
            // lookup.
            return@post
        } catch (_: IllegalArgumentException) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "The encrypted frame is invalid."))
            return@post
        }
        // A missing session yields a null transportMode, which fails the first check, so the smart
        // cast to non-null holds for the rest of the condition.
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
        // Checked again after the session is known, so the negotiated per-session limit applies on
        // top of the fixed 256 KiB bound; e.g. a session negotiated at 65536 bytes rejects a
        // 100000-byte frame that passed the first check.
        if (bytes.size > session.maxFrameSizeBytes) {
            call.respond(HttpStatusCode.PayloadTooLarge, ErrorResponse("FRAME_TOO_LARGE", "The frame exceeds the negotiated size."))
            return@post
        }
        val dispatcher = runtime.dispatcherProvider?.invoke()
        if (dispatcher == null) {
            call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("UNAVAILABLE", "The Host conversation service is unavailable."))
            return@post
        }
        val channel = RemoteOperationChannel(runtime.sessionManager, dispatcher)
        // A null result means the channel did not accept the frame, which is reported as a resync
        // conflict rather than a server error.
        val sealedResponse = channel.handleInboundFrame(session.sessionId, frame, false)
        if (sealedResponse != null) {
            val encodedResponse = lanJson.encodeToString(sealedResponse)
            // The sealed reply is held to the smaller of 256 KiB and the session limit, measured
            // in UTF-8 bytes of the encoded JSON rather than in characters.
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
 * Accepts a non-blank path id of at most 128 characters with no surrounding whitespace and no
 * control characters (below 0x20, or 0x7F); anything else gets a 400 and null.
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
 * Same rules as the device id but up to 200 characters; a missing header and an invalid one both
 * give the same 400 message.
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

/**
 * Applied returns its stored response; reusing a key for a different request is a 409; rejection
 * codes map to 404, 409 or 400, and any unknown code becomes a 500.
 */
internal suspend fun ApplicationCall.respondTrustedDeviceAction(
    result: TrustedDeviceActionPersistenceResult,
) {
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
 * Timestamps are sent via toString, so the "EpochMillis" fields hold whatever text form createdAt
 * and updatedAt produce.
 */
private fun RemoteSessionContext.toDto(): RemoteSessionDto = RemoteSessionDto(
    sessionId = sessionId,
    hostId = hostId,
    deviceId = deviceId,
    transportMode = transportMode.name,
    state = state.name,
    sequenceCheckpoint = sequenceCheckpoint,
    createdAtEpochMillis = createdAt.toString(),
    lastSeenEpochMillis = updatedAt.toString(),
)
