/*
 * Serves the pairing endpoints and installs a gate that authenticates every other request from a
 * paired device. The payload and manual-code routes return the host identity, LAN address, port
 * and a pairing token. Device registration validates the request, verifies the device's Ed25519
 * signature, consumes the token bound to a SHA-256 of the signed transcript, and then pairs the
 * device for LAN use only. The gate runs in the Plugins phase for every call except
 * pairing-registration POSTs and handshake paths. It checks the signed headers against the stored
 * device, hashes the exact body, verifies the signature and only then consults the replay guard.
 */
package app.host.remote

import app.host.remote.crypto.decodeEd25519Public
import app.host.remote.crypto.ed25519Fingerprint
import app.host.remote.crypto.verifyEd25519
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.LanRequestProof
import app.shared.contracts.http.LanRequestProofTranscript
import app.shared.contracts.http.PairingDeviceProofTranscript
import app.shared.contracts.http.PairingDeviceRegistrationRequest

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.plugins.doublereceive.DoubleReceive
import io.ktor.server.request.header
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.request.uri
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.util.Locale

/**
 * These paths skip the gate for any HTTP method, unlike the pairing exemption, which applies only
 * to POST.
 */
private val SelfAuthenticatingHandshakePaths = setOf(
    "/api/remote/handshake/initiation",
    "/api/remote/handshake/confirmation"
)

/**
 * Methods in this set are compared after uppercasing with Locale.ROOT, and their body is never
 * read.
 */
private val BodylessMethods = setOf("GET", "HEAD", "OPTIONS")

/**
 * This 26 MiB limit is checked against the declared Content-Length and again against the received
 * body, because the header may be absent.
 */
private const val MaxSignedBodyBytes = 26 * 1024 * 1024

/**
 * The display name, port and address lambdas run on each request, so each response reflects
 * current values. Passing credentials also fills in the manual code and its expiry.
 */
fun Routing.pairingPayloadRoute(
    runtime: RemoteRuntime, tokens: PairingTokenIssuer,
    displayName: () -> String, port: () -> Int?, lanAddress: () -> String?
): Route = route("/api/pairing") {
    get("/payload") { val credentials = tokens.credentials(); call.respondPairingPayload(runtime, displayName(), port(), lanAddress(), credentials.pairingToken, credentials) }
    // The only difference from GET is credentials(true).
    post("/payload/refresh") { val credentials = tokens.credentials(true); call.respondPairingPayload(runtime, displayName(), port(), lanAddress(), credentials.pairingToken, credentials) }
}

fun Routing.pairingManualCodeRoute(
    runtime: RemoteRuntime, tokens: PairingTokenIssuer,
    displayName: () -> String, port: () -> Int?, lanAddress: () -> String?
): Route = route("/api/pairing") {
    post("/manual") {
        val request = call.receive<PairingManualCodeRequest>()
        // Kotlin's matches tests the whole string, so only exactly eight ASCII digits pass. Both
        // "1234567" and "123456789" get 400 before the token issuer is consulted.
        if (!request.code.matches(Regex("[0-9]{8}"))) {
            call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse(
                    "VALIDATION",
                    "Enter the eight-digit code shown on your desktop."
                )
            )
            return@post
        }
        // Accepted omits credentials, so manualCode and its expiry are null in this payload.
        when (val resolution = tokens.resolveManualCode(request.code)) {
            is ManualPairingResolution.Accepted -> call.respondPairingPayload(
                runtime, displayName(), port(), lanAddress(), resolution.pairingToken
            )
            ManualPairingResolution.Rejected -> call.respond(
                HttpStatusCode.Forbidden,
                pairingRejected()
            )
            ManualPairingResolution.Locked -> call.respond(
                HttpStatusCode.TooManyRequests,
                ErrorResponse(
                    "PAIRING_CODE_LOCKED",
                    "Too many incorrect codes. Select Refresh on your desktop to get a new code."
                )
            )
        }
    }
}

/**
 * ensureForPairing runs before any check. The checks go in the order port, address, identity, so a
 * call missing both port and address gets the port message.
 */
private suspend fun ApplicationCall.respondPairingPayload(runtime: RemoteRuntime, displayName: String, port: Int?, lanAddress: String?, pairingToken: String, credentials: PairingCredentials? = null) {
    val identity = runtime.ensureForPairing()
    when {
        port == null -> respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("PAIRING_UNAVAILABLE", "Phone pairing is unavailable on this desktop."))
        lanAddress == null -> respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("PAIRING_UNAVAILABLE", "No local network address is available. Connect this desktop to your network and try again."))
        identity == null -> respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("PAIRING_UNAVAILABLE", "The desktop identity is unavailable. Check that the secure credential store is accessible."))
        else -> respond(
            PairingPayloadDto(
                hostId = identity.hostId,
                displayName = displayName,
                publicKeyB64 = identity.publicIdentityKey,
                fingerprint = identity.fingerprint,
                credentialVersion = identity.keyVersion,
                host = lanAddress,
                port = port,
                pairingToken = pairingToken,
                manualCode = credentials?.manualCode,
                manualCodeExpiresAtEpochMillis = credentials?.expiresAtEpochMillis
            )
        )
    }
}

/** Accepts a pairing bootstrap and registers its device credential. */
fun Routing.pairingDeviceRoute(
    runtime: RemoteRuntime,
    tokens: PairingTokenIssuer
): Route = route("/api/pairing") {
    // The order of checks is field validation, then proof, then token consumption, then pairing. A
    // token is consumed only for a request whose signature already verified.
    post("/devices") {
        val request = call.receive<PairingDeviceRegistrationRequest>()
        if (!request.isValid()) {
            call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse(
                    "VALIDATION",
                    "The pairing registration request is invalid."
                )
            )
            return@post
        }
        // A null identity makes proofValid false, so the client gets 403 here rather than the 503
        // the payload routes return.
        val hostIdentity = runtime.ensureForPairing()
        // The same transcript feeds the signature check and the token binding below.
        val transcript = PairingDeviceProofTranscript.encode(request)
        // The cheap equality checks short-circuit before any decoding. Malformed keys or proofs
        // that throw are treated as an invalid proof.
        val proofValid = try {
            hostIdentity != null &&
                request.hostId == hostIdentity.hostId &&
                request.hostFingerprint == hostIdentity.fingerprint &&
                request.deviceFingerprint == ed25519Fingerprint(request.devicePublicKeyB64) &&
                verifyEd25519(
                    decodeEd25519Public(request.devicePublicKeyB64),
                    request.identityProof,
                    transcript
                )
        } catch (e: IllegalArgumentException) {
            false
        } catch (e: GeneralSecurityException) {
            false
        }
        if (!proofValid) {
            call.respond(HttpStatusCode.Forbidden, pairingRejected())
            return@post
        }
        // Hashing the transcript ties the token's use to this exact signed request content.
        val binding = sha256Hex(transcript)
        val tokenUse = tokens.consume(request.pairingToken, binding)
        if (tokenUse == PairingTokenUse.Rejected) {
            call.respond(HttpStatusCode.Forbidden, pairingRejected())
            return@post
        }
        // An Idempotent use only returns the already-stored device when it is usable and its key
        // and credential version match. Otherwise the call is refused and nothing is re-paired.
        if (tokenUse == PairingTokenUse.Idempotent) {
            val existing = runtime.repository.getTrustedDevice(request.deviceId)
            if (
                existing?.isUsable == true &&
                runtime.pairedDeviceIdentityMatches(
                    existing,
                    request.devicePublicKeyB64,
                    request.deviceCredentialVersion
                )
            ) {
                call.respond(existing)
                return@post
            }
            call.respond(HttpStatusCode.Forbidden, pairingRejected())
            return@post
        }
        // New devices are allowed on the LAN but not remotely, and the connection is recorded as
        // non-remote only after pairing succeeds.
        runtime.pairDevice(
            deviceId = request.deviceId,
            displayName = request.displayName,
            lanAllowed = true,
            remoteAllowed = false,
            devicePublicKeyB64 = request.devicePublicKeyB64,
            deviceFingerprint = request.deviceFingerprint,
            deviceCredentialVersion = request.deviceCredentialVersion
        ).fold(
            onSuccess = {
                runtime.registration.recordDeviceConnection(request.deviceId, remote = false)
                call.respond(it)
            },
            onFailure = {
                call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "The desktop could not accept this device."))
            }
        )
    }
}

/**
 * Registration requires protocol version 2 and a credential version of at least 1. Every string
 * field must pass isBounded with its own length limit.
 */
private fun PairingDeviceRegistrationRequest.isValid(): Boolean =
    protocolVersion == 2 &&
        hostId.isBounded(128) &&
        hostFingerprint.isBounded(128) &&
        deviceId.isBounded(128) &&
        displayName.isBounded(128) &&
        devicePublicKeyB64.isBounded(4096) &&
        deviceFingerprint.isBounded(128) &&
        deviceCredentialVersion >= 1 &&
        pairingToken.isBounded(256) &&
        identityProof.isBounded(1024)

/**
 * This check rejects blank strings, leading or trailing whitespace, lengths over the limit, and
 * any character below space or equal to DEL. For example, " abc" fails the trim check and "a\tb"
 * fails on the tab, while non-ASCII letters pass.
 */
private fun String.isBounded(maxLength: Int): Boolean =
    isNotBlank() && trim() == this && length <= maxLength && all { it >= ' ' && it != '\u007f' }

/**
 * One shared message covers a bad proof, a rejected token and an idempotent mismatch, so the
 * response does not reveal which check failed.
 */
private fun pairingRejected(): ErrorResponse =
    ErrorResponse(
        "FORBIDDEN",
        "The pairing code is incorrect, expired, or the device proof is invalid. Check the code or select Refresh on your desktop."
    )

/** Checks a signed proof over the exact request body, then a one-use nonce. */
suspend fun trustedDeviceGateAllows(
    runtime: RemoteRuntime,
    call: ApplicationCall,
    path: String,
    replayGuard: LanRequestReplayGuard
): Boolean {
    // Pairing registration and manual code entry carry their own proofs.
    if (
        call.request.httpMethod.value == "POST" &&
        path in setOf("/api/pairing/devices", "/api/pairing/manual")
    ) {
        return true
    }
    if (path in SelfAuthenticatingHandshakePaths) return true
    // A missing or non-numeric Content-Length skips this early check and leaves only the size
    // check after the body is read.
    val contentLength = call.request.header(HttpHeaders.ContentLength)?.toLongOrNull()
    if (contentLength != null && (contentLength < 0L || contentLength > MaxSignedBodyBytes)) return false
    // Every auth header is required, and any one that is missing or unparseable rejects the call.
    val authVersion = call.request.header("X-Colter-Lan-Auth-Version")?.toIntOrNull() ?: return false
    val deviceId = call.request.header("X-Colter-Device-Id") ?: return false
    val credentialVersion = call.request.header("X-Colter-Device-Credential-Version")?.toIntOrNull() ?: return false
    val timestamp = call.request.header("X-Colter-Request-Timestamp")?.toLongOrNull() ?: return false
    val nonce = call.request.header("X-Colter-Request-Nonce") ?: return false
    val claimedHash = call.request.header("X-Colter-Content-Sha256") ?: return false
    val signature = call.request.header("X-Colter-Request-Signature") ?: return false
    // The nonce must be 32 to 128 lowercase hex characters and the hash exactly 64, so uppercase
    // hex is rejected.
    if (
        authVersion != 1 ||
        !deviceId.isBounded(128) ||
        credentialVersion < 1 ||
        !Regex("[a-f0-9]{32,128}").matches(nonce) ||
        !Regex("[a-f0-9]{64}").matches(claimedHash) ||
        !signature.isBounded(1024)
    ) {
        return false
    }
    // The stored device must be usable, allowed on the LAN, belong to this host and carry exactly
    // the credential version sent in the header.
    val device = runtime.repository.getTrustedDevice(deviceId) ?: return false
    if (!(
            device.isUsable &&
            device.lanAllowed &&
            device.hostId == runtime.hostId &&
            device.deviceCredentialVersion == credentialVersion
        )
    ) {
        return false
    }
    val publicKey = device.devicePublicKeyB64 ?: return false
    if (publicKey.isBlank()) return false

    // The uppercased method is used both for the bodyless test and in the signed transcript.
    val method = call.request.httpMethod.value.uppercase(Locale.ROOT)
    val body = if (method in BodylessMethods) {
        // Bodyless methods are signed over the hash of an empty body.
        ByteArray(0)
    } else {
        // DoubleReceive lets the route handler receive this body again after the gate has read it.
        // A failed read rejects the call.
        runCatching { call.receive<ByteArray>() }.getOrNull() ?: return false
    }
    // MessageDigest.isEqual compares the claimed and computed hex digests as bytes.
    if (
        body.size > MaxSignedBodyBytes ||
        !MessageDigest.isEqual(claimedHash.encodeToByteArray(), sha256Hex(body).encodeToByteArray())
    ) {
        return false
    }

    // The URI includes the query string, so changing any query parameter invalidates the
    // signature.
    val proof = LanRequestProof(
        authVersion,
        deviceId,
        credentialVersion,
        method,
        call.request.uri,
        claimedHash,
        timestamp,
        nonce
    )
    // The signature is checked first, and && short-circuits, so the replay guard sees a nonce only
    // after a valid signature.
    return try {
        verifyEd25519(
            decodeEd25519Public(publicKey),
            signature,
            LanRequestProofTranscript.encode(proof)
        ) && replayGuard.accept(deviceId, nonce, timestamp)
    } catch (e: IllegalArgumentException) {
        false
    } catch (e: GeneralSecurityException) {
        false
    }
}

/** Requires a trusted-device proof on every call except pairing and handshake routes. */
fun Application.installTrustedDeviceGate(
    runtime: RemoteRuntime,
    replayGuard: LanRequestReplayGuard = LanRequestReplayGuard()
) {
    // This must be installed because the gate consumes the request body before routing.
    install(DoubleReceive)
    // The Plugins phase runs before routing, so rejected calls never reach a route handler.
    intercept(ApplicationCallPipeline.Plugins) {
        if (!trustedDeviceGateAllows(runtime, call, call.request.path(), replayGuard)) {
            call.respond(
                HttpStatusCode.Unauthorized,
                ErrorResponse(
                    "UNAUTHORIZED",
                    "This request could not be authenticated for the paired device."
                )
            )
            // finish() stops the pipeline after the 401 response is sent.
            finish()
        }
    }
}

/**
 * Each byte becomes two lowercase hex digits, giving 64 characters, which is the form the gate's
 * hash regex expects.
 */
private fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(separator = "") { "%02x".format(it) }
