package app.host.remote

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.Database
import app.host.remote.crypto.HandshakeConfirmResult
import app.host.remote.crypto.HandshakeResponseResult
import app.host.remote.crypto.RemoteHandshakeEngine
import app.host.remote.crypto.RemoteHostIdentity
import app.host.remote.ops.RemoteOperationChannel
import app.host.remote.ops.RemoteOperationDispatcher
import app.host.remote.ops.RemoteOps
import app.host.remote.persistence.RemoteDeviceTrustRecord
import app.host.remote.persistence.RemoteHostRegistrationRecord
import app.host.remote.persistence.RemoteRegistrationRepository
import app.host.remote.persistence.TrustedDeviceAction
import app.host.remote.persistence.TrustedDeviceActionPersistenceResult
import app.host.remote.session.RemoteSessionContext
import app.host.remote.session.RemoteSessionManager
import app.host.remote.transport.HostRelayOperationLoop
import app.host.remote.transport.RelayOperationClient
import app.host.remote.transport.RemoteEventForwarder
import app.host.security.DefaultKeychainStore
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.RemoteHandshakeConfirmation
import app.shared.contracts.http.RemoteHandshakeFailure
import app.shared.contracts.http.RemoteHandshakeFailureCode
import app.shared.contracts.http.RemoteHandshakeInitiation
import app.shared.contracts.http.RemoteHostIdentityMetadata
import app.shared.domain.RemoteSessionState
import app.shared.domain.RemoteTransportMode
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

/**
 * Top-level orchestrator for the remote host capability.
 *
 * Owns registration, the in-memory session store, the protected-ops
 * interface, the handshake protocol and the relay operation loop:
 * - [startOperationLoop] / [stopOperationLoop]: launch the relay operation receive loop
 *   that drives authenticated remote operations from paired devices.
 * - [enable] takes an explicit [relayEndpoint] and starts the operation loop
 *   immediately so that a freshly enabled host can accept remote operations without
 *   a restart.
 * - [disable] stops the operation loop before deactivating remote access.
 * - [shutdown] also stops the loop as part of the full teardown sequence.
 */
public class RemoteRuntime(
    private val database: Database,
    private val clock: Clock = Clock.System,
    private val credentialStore: SecureCredentialStore? = null,
) {
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    /** Persistence ──────────────────────────────────────────────────────────── */
    public val repository: RemoteRegistrationRepository by lazy {
        RemoteRegistrationRepository(database)
    }

    /** Registration + pairing ────────────────────────────────────────────────── */
    public val registration: RemoteHostRegistration by lazy {
        RemoteHostRegistration(repository, clock)
    }

    /** Session lifecycle ─────────────────────────────────────────────────────── */
    public val sessionManager: RemoteSessionManager by lazy {
        RemoteSessionManager(repository, clock)
    }

    /** Protected operations ──────────────────────────────────────────────────── */
    public val ops: RemoteOps by lazy {
        RemoteOps(sessionManager, clock)
    }

    /*
     * Factory for a [RemoteOperationDispatcher] wired with host-side node
     * handlers. Set this before calling [enable] so the operation loop starts
     * with a real dispatcher. When null, the operation loop is not started.
     */
    public var dispatcherProvider: (() -> RemoteOperationDispatcher)? = null

    /*
     * When non-null and the operation loop starts, events from this
     * broadcaster are forwarded to paired remote devices through the relay.
     * Null = no forwarding.
     */
    public var broadcasterProvider: (() -> RealtimeBroadcaster)? = null

    public var conversationAuthority: RemoteConversationAuthority? = null
        private set
    private var authorityMaintenance: Job? = null

    /**
     * Any earlier pruning job is cancelled before the new authority is stored, so at most one
     * maintenance job runs. The job runs in the runtime scope and ends when shutdown cancels that
     * scope.
     */
    public fun configureConversationAuthority(authority: RemoteConversationAuthority) {
        authorityMaintenance?.cancel()
        conversationAuthority = authority
        // Periodically drop authorisations for sessions that have closed.
        authorityMaintenance = scope.launch {
            while (isActive) {
                // The delay comes before the first prune, so nothing is pruned during the first 5
                // seconds.
                delay(5_000L)
                authority.pruneClosedSessions()
            }
        }
    }

    /** Relay operation receive loop (non-null only during an enabled session) */
    private var operationLoop: HostRelayOperationLoop? = null

    /** Relay client (non-null only while the operation loop is running) */
    private var relayClient: RelayOperationClient? = null

    /*
     * Secure credential store ────────────────────────────────────────────────────
     *
     * Uses the supplied store, or [DefaultKeychainStore] when none was given.
     * A single instance keeps all keychain access coherent (save and load see
     * the same store).
     */
    public val secureCredentialStore: SecureCredentialStore by lazy {
        credentialStore ?: DefaultKeychainStore()
    }

    /** Host identity — key pair stored per hostId ──────────────────────────────── */
    public val hostIdentity: RemoteHostIdentity by lazy {
        RemoteHostIdentity(secureCredentialStore, database)
    }

    /** Handshake engine — pending-handshake state machine ───────────────────── */
    public val handshakeEngine: RemoteHandshakeEngine by lazy {
        RemoteHandshakeEngine(secureCredentialStore, clock)
    }

    /**
     * hostId is resolved lazily at first use: taken from the registration
     * table, or minted and persisted when no registration exists.
     */
    public val hostId: String by lazy {
        // This is resolved once per runtime instance. A registration row created later with a
        // different id is not picked up by this property.
        ensureHostId()
    }

    init {
        // Failures during recovery are swallowed.
        runCatching { recoverSessions() }
    }

    /*
     * ── Operation loop ──────────────────────────────────────────────────────
     *
     * [startOperationLoop] constructs a [RemoteOperationChannel] from the
     * current [sessionManager] and [dispatcherProvider], wraps it in a
     * [HostRelayOperationLoop], and starts it. Calling it again while already
     * running is a no-op (idempotent).
     *
     * [stopOperationLoop] stops the loop and closes the relay client.
     *
     * Both are called automatically from [enable] and [disable].
     * [shutdown] calls [stopOperationLoop] internally.
     */

    public fun startOperationLoop(relayEndpoint: String) {
        // Returning early keeps a second call from creating another client and loop while one is
        // running. A loop object that exists but has stopped running is replaced.
        if (operationLoop?.running == true) return
        // With no dispatcher factory, the method returns before any relay client is created.
        // Enable still reports success in that case.
        val provider = dispatcherProvider ?: return
        val client = RelayOperationClient(relayEndpoint)
        relayClient = client
        // Event forwarding: only when the host wired a broadcaster.
        val eventForwarder = broadcasterProvider?.let { broadcasterProvider ->
            val broadcaster = broadcasterProvider()
            RemoteEventForwarder(
                broadcaster = broadcaster,
                sessionManager = sessionManager,
                sendToDevice = client::sendToDevice,
                hostId = hostId,
                authorise = (checkNotNull(conversationAuthority) {
                    "Remote conversation event authorisation is not configured"
                })::forward,
            )
        }
        operationLoop = HostRelayOperationLoop(
            relay = client,
            channel = RemoteOperationChannel(sessionManager, provider()),
            hostId = hostId,
            allowedDeviceIds = {
                repository.getHostRegistration(REGISTRATION_ID)?.allowedDeviceIds.orEmpty()
            },
            eventForwarder = eventForwarder,
        ).also { it.start() }
    }

    /**
     * The loop is stopped before its client is closed, and both fields are cleared. A later
     * startOperationLoop then builds fresh instances, and calling this function twice is harmless.
     */
    public suspend fun stopOperationLoop() {
        operationLoop?.stop()
        operationLoop = null
        relayClient?.close()
        relayClient = null
    }

    // ── Status & control ──────────────────────────────────────────────────
    public fun status(): RemoteStatus {
        val reg = repository.getHostRegistration(REGISTRATION_ID)
        return RemoteStatus(
            enabled = reg?.enabled ?: false,
            relayEndpoint = reg?.relayEndpoint,
            hostId = reg?.hostId,
            trustedDevices = reg?.let { registration.listTrustedDevices(it.hostId) } ?: emptyList(),
            activeSessions = sessionManager.sessionCount(),
        )
    }

    /**
     * Explicitly enables remote access by persisting the relay endpoint and
     * starting the relay operation loop. If the loop is already running it is
     * left as it is.
     */
    public fun enable(relayEndpoint: String): Result<RemoteHostRegistrationRecord> {
        require(relayEndpoint.isNotBlank()) { "relay endpoint is required to enable remote" }
        val current = repository.getHostRegistration(REGISTRATION_ID)
        // The host id already stored wins. Otherwise the lazy hostId is used, and its first use
        // may insert a disabled registration that the upsert below then overwrites.
        val hostId = current?.hostId ?: this.hostId
        val existingDevices = current?.allowedDeviceIds ?: emptySet()
        // Paired devices and credential state are carried over, so re-enabling with a new endpoint
        // does not unpair anything. protocolVersion, however, is always reset to 1.
        val credentialState = current?.credentialState ?: "FRESH"
        val reg = repository.upsertHostRegistration(
            id = REGISTRATION_ID,
            hostId = hostId,
            enabled = true,
            relayEndpoint = relayEndpoint,
            allowedDeviceIds = existingDevices,
            protocolVersion = 1,
            credentialState = credentialState,
        )

        // Generate a host identity keypair if none exists yet.
        try {
            // Failures to create the identity are ignored here, so enable still succeeds. A
            // missing identity comes out later as HOST_IDENTITY_UNAVAILABLE during the handshake.
            hostIdentity.ensureOrCreate(hostId)
        } catch (_: Exception) {
        }

        startOperationLoop(relayEndpoint)
        return Result.success(reg)
    }

    /**
     * Deactivates remote access. The relay operation loop is stopped first,
     * then the registration is deactivated and all in-memory sessions closed.
     */
    public suspend fun disable(): Result<Unit> {
        // The loop stops first so that no new relay operations arrive while the registration is
        // disabled and the sessions close.
        stopOperationLoop()
        val reg = repository.getHostRegistration(REGISTRATION_ID)
        // Only the enabled flag changes; the endpoint, devices and credential state are kept for a
        // later enable. With no registration row, no row is created.
        if (reg != null) {
            repository.upsertHostRegistration(
                id = REGISTRATION_ID,
                hostId = reg.hostId,
                enabled = false,
                relayEndpoint = reg.relayEndpoint,
                allowedDeviceIds = reg.allowedDeviceIds,
                protocolVersion = reg.protocolVersion,
                credentialState = reg.credentialState,
            )
        }
        sessionManager.closeAllSessions()
        // Authorisations are invalidated before pruning. Pruning comes after closeAllSessions, so
        // it sees every session as closed.
        conversationAuthority?.invalidateAll()
        conversationAuthority?.pruneClosedSessions()
        return Result.success(Unit)
    }

    /**
     * Pairs a trusted device with the current host registration.
     */
    public fun pairDevice(
        deviceId: String,
        displayName: String,
        lanAllowed: Boolean = true,
        remoteAllowed: Boolean = false,
        remoteApprovals: Boolean = false,
        remoteAttachments: Boolean = false,
        biometricRequired: Boolean = true,
        devicePublicKeyB64: String? = null,
        deviceFingerprint: String? = null,
        deviceCredentialVersion: Int = 1,
    ): Result<RemoteDeviceTrustRecord> {
        // The stored registration's host id is preferred. Otherwise the lazy hostId is used, which
        // may first create a disabled registration.
        val regHostId = repository.getHostRegistration(REGISTRATION_ID)?.hostId ?: hostId
        return Result.success(
            registration.pairDevice(
                hostId = regHostId,
                deviceId = deviceId,
                displayName = displayName,
                lanAllowed = lanAllowed,
                remoteAllowed = remoteAllowed,
                remoteApprovals = remoteApprovals,
                remoteAttachments = remoteAttachments,
                biometricRequired = biometricRequired,
                devicePublicKeyB64 = devicePublicKeyB64,
                deviceFingerprint = deviceFingerprint,
                deviceCredentialVersion = deviceCredentialVersion,
            ),
        )
    }

    public suspend fun suspendDevice(
        deviceId: String,
        expectedRevision: Long,
        idempotencyKey: String,
    ): TrustedDeviceActionPersistenceResult =
        applyTrustedDeviceAction(deviceId, TrustedDeviceAction.SUSPEND, expectedRevision, idempotencyKey)

    public suspend fun resumeDevice(
        deviceId: String,
        expectedRevision: Long,
        idempotencyKey: String,
    ): TrustedDeviceActionPersistenceResult =
        applyTrustedDeviceAction(deviceId, TrustedDeviceAction.RESUME, expectedRevision, idempotencyKey)

    public suspend fun revokeDevice(
        deviceId: String,
        expectedRevision: Long,
        idempotencyKey: String,
    ): TrustedDeviceActionPersistenceResult =
        applyTrustedDeviceAction(deviceId, TrustedDeviceAction.REVOKE, expectedRevision, idempotencyKey)

    private suspend fun applyTrustedDeviceAction(
        deviceId: String,
        action: TrustedDeviceAction,
        expectedRevision: Long,
        idempotencyKey: String,
    ): TrustedDeviceActionPersistenceResult {
        val result = registration.applyTrustedDeviceAction(
            hostId = hostId,
            deviceId = deviceId,
            action = action,
            expectedRevision = expectedRevision,
            idempotencyKey = idempotencyKey,
        )
        // Only an Applied result that reports a change triggers cleanup. Repeated or stale
        // requests therefore close nothing, and RESUME never closes sessions.
        if (
            result is TrustedDeviceActionPersistenceResult.Applied &&
            result.response.changed &&
            (action == TrustedDeviceAction.SUSPEND || action == TrustedDeviceAction.REVOKE)
        ) {
            // Sessions are closed before pruning so that the authority drops this device's
            // authorisations in the same call.
            sessionManager.closeSessionsForDevice(deviceId)
            conversationAuthority?.pruneClosedSessions()
        }
        return result
    }

    public fun listTrustedDevices(): List<RemoteDeviceTrustRecord> {
        val reg = repository.getHostRegistration(REGISTRATION_ID) ?: return emptyList()
        return registration.listTrustedDevices(reg.hostId)
    }

    public fun listSessions(): List<RemoteSessionContext> = sessionManager.allSessions()

    /** Rotates host credentials. */
    public fun rotateCredentials(
        rotationIntervalSeconds: Long = 86400
    ): Result<RemoteHostRegistrationRecord> {
        val hostRegistration = repository.getHostRegistration(REGISTRATION_ID)
            ?: return Result.failure(IllegalStateException("no registration; enable remote first"))
        // The rotation interval defaults to 86400 seconds, which is 24 hours.
        val rotated = registration.initiateCredentialRotation(hostRegistration.hostId, rotationIntervalSeconds)
            ?: return Result.failure(IllegalStateException("rotation failed"))
        return Result.success(rotated)
    }

    /** Checks whether a device is authorized for remote access. */
    public fun isDeviceAuthorizedForRemote(deviceId: String): Boolean {
        val reg = repository.getHostRegistration(REGISTRATION_ID) ?: return false
        return registration.isDeviceAuthorizedForRemote(reg.hostId, deviceId)
    }

    // ── Handshake protocol ────────────────────────────────────────────────

    /**
     * Processes a Handshake Initiation from a mobile device.
     *
     * Performs all trust validation deterministically:
     * 1. Verifies the host registration exists.
     * 2. Loads the host identity key pair used to sign the response.
     * 3. Returns either an accepted response the caller must send back, or
     *    a rejected failure.
     */
    public suspend fun handleHandshakeInitiation(
        initiation: RemoteHandshakeInitiation,
        transportMode: RemoteTransportMode = RemoteTransportMode.REMOTE_RELAY,
    ): HandshakeResponseResult {
        // A missing registration is a permanent rejection (retryable = false), so the device must
        // not retry until remote is enabled. A registration that exists but is disabled still
        // reaches the engine, and its relay flag comes out false below.
        val reg = repository.getHostRegistration(REGISTRATION_ID)
            ?: return HandshakeResponseResult.Rejected(
                RemoteHandshakeFailure(
                    handshakeId = initiation.handshakeId,
                    reasonCode = RemoteHandshakeFailureCode.REMOTE_NOT_AUTHORIZED,
                    message = "remote continuation is not enabled",
                    retryable = false,
                    timestamp = clock.now(),
                ),
            )
        val hostId = reg.hostId

        // Load or create the host identity key.
        val hostKeyMetadata = try {
            // This may create a fresh key pair on the first handshake. Any store exception is
            // mapped to a non-retryable HOST_IDENTITY_UNAVAILABLE.
            hostIdentity.ensureOrCreate(hostId)
        } catch (_: Exception) {
            return HandshakeResponseResult.Rejected(
                RemoteHandshakeFailure(
                    handshakeId = initiation.handshakeId,
                    reasonCode = RemoteHandshakeFailureCode.HOST_IDENTITY_UNAVAILABLE,
                    message = "host identity unavailable - secure store not accessible",
                    retryable = false,
                    timestamp = clock.now(),
                ),
            )
        }

        // Load the private key for signing.
        val hostPrivateKey = hostIdentity.loadPrivateKey(hostId)
            ?: return HandshakeResponseResult.Rejected(
                RemoteHandshakeFailure(
                    handshakeId = initiation.handshakeId,
                    reasonCode = RemoteHandshakeFailureCode.HOST_IDENTITY_UNAVAILABLE,
                    message = "host identity unavailable - private key not loadable",
                    retryable = false,
                    timestamp = clock.now(),
                ),
            )

        val deviceRecord = repository.getTrustedDevice(initiation.deviceId)

        // The submitted identity is compared in constant time against the
        // credential already paired for this device; only an exact match is accepted.
        val trustedPublicKey = deviceRecord?.devicePublicKeyB64
        // A missing trusted key makes this false before any comparison runs, so an unpaired
        // device, or one paired without a key, can never match. MessageDigest.isEqual also returns
        // false when the byte lengths differ.
        val devicePublicKeyMatches = trustedPublicKey != null
            && MessageDigest.isEqual(trustedPublicKey.encodeToByteArray(), initiation.deviceLongTermPublic.encodeToByteArray())
        val deviceCredentialVersionMatches = deviceRecord?.deviceCredentialVersion == initiation.deviceCredentialVersion
        // This flag feeds the engine's isDeviceTrusted argument. A record that exists but
        // belongs to another host, or has a different key or credential version, is reported to
        // the engine as absent.
        val handshakeDeviceTrusted = deviceRecord != null &&
            deviceRecord.hostId == hostId &&
            devicePublicKeyMatches &&
            deviceCredentialVersionMatches

        val deviceSuspended = deviceRecord?.isSuspended ?: false
        val deviceRevoked = deviceRecord?.isRevoked ?: false
        // Relay access needs both the host registration and the device to allow it, while LAN
        // access depends only on the device flag. A missing device record yields false for every
        // mode.
        val currentRemoteAllowed = when (transportMode) {
            RemoteTransportMode.LOCAL_LAN -> deviceRecord?.lanAllowed ?: false
            RemoteTransportMode.REMOTE_RELAY -> reg.enabled && (deviceRecord?.remoteAllowed ?: false)
            RemoteTransportMode.DISCONNECTED -> false
        }

        // Delegate to the handshake engine.
        return handshakeEngine.processInitiation(
            initiation = initiation,
            hostId = hostId,
            hostCredentialVersion = hostKeyMetadata.keyVersion,
            hostPrivateKey = hostPrivateKey,
            hostLongTermPublicB64 = hostKeyMetadata.publicIdentityKey,
            isDeviceTrusted = handshakeDeviceTrusted,
            isDeviceSuspended = deviceSuspended,
            isDeviceRevoked = deviceRevoked,
            isRemoteAuthorized = currentRemoteAllowed,
            expectedDeviceCredentialVersion = deviceRecord?.deviceCredentialVersion ?: 1,
            transportMode = transportMode,
        )
    }

    /**
     * Processes a Handshake Confirmation from the device.
     *
     * Rechecks that the paired device is still authorised for the transport,
     * then creates a session and installs its keys. The caller receives an
     * accepted or rejected result.
     */
    public suspend fun handleHandshakeConfirmation(
        confirmation: RemoteHandshakeConfirmation,
        transportMode: RemoteTransportMode = RemoteTransportMode.REMOTE_RELAY,
    ): HandshakeConfirmResult {
        // The engine's acceptance is not final on its own. Trust is re-read from the repository
        // below, so a device suspended, revoked or unpaired between initiation and confirmation is
        // rejected here.
        val result = handshakeEngine.processConfirmation(confirmation, transportMode)
        if (result is HandshakeConfirmResult.Accepted) {
            val reg = repository.getHostRegistration(REGISTRATION_ID)
            val device = repository.getTrustedDevice(result.deviceId)
            // This repeats the initiation checks against the key and credential version the engine
            // reports for the device. Unlike the initiation path, this key comparison uses plain
            // string equality.
            val authorized = reg != null && device != null && device.isUsable &&
                device.hostId == reg.hostId &&
                pairedDeviceIdentityMatches(
                    device = device,
                    publicKeyB64 = result.devicePublicKey,
                    credentialVersion = result.deviceCredentialVersion,
                ) &&
                when (result.transportMode) {
                    RemoteTransportMode.LOCAL_LAN -> device.lanAllowed
                    RemoteTransportMode.REMOTE_RELAY -> reg.enabled && device.remoteAllowed
                    RemoteTransportMode.DISCONNECTED -> false
                }
            if (!authorized) {
                return HandshakeConfirmResult.Rejected(
                    RemoteHandshakeFailure(
                        handshakeId = confirmation.handshakeId,
                        reasonCode = RemoteHandshakeFailureCode.REMOTE_NOT_AUTHORIZED,
                        message = "The paired device is no longer authorised for this transport.",
                        retryable = false,
                        timestamp = clock.now(),
                    ),
                )
            }
            // Create a session from the accepted handshake.
            val sessionId = result.accepted.sessionId
            // requireNotNull cannot throw here, because authorized already proved reg != null.
            val session = sessionManager.createSessionForHandshake(
                sessionId = sessionId,
                hostId = requireNotNull(reg).hostId,
                deviceId = result.deviceId,
                transportMode = result.transportMode,
                expiresAt = result.accepted.expiryTimestamp,
                maxFrameSizeBytes = result.accepted.capabilities.maxFrameSizeBytes,
            )
            // The session already exists when key installation runs. If installation fails,
            // getOrThrow throws and the session is never marked ACTIVE.
            sessionManager.installSessionKeys(sessionId, result.keySet).getOrThrow()
            session.state = RemoteSessionState.ACTIVE
        }
        return result
    }

    /** Returns the number of pending handshakes currently being processed. */
    public fun pendingHandshakeCount(): Int = handshakeEngine.pendingHandshakeCount()

    /**
     * Ensures a host identity exists and returns its metadata for encoding
     * into a pairing payload. Returns null if the secure store is unavailable.
     */
    public fun ensureForPairing(): RemoteHostIdentityMetadata? {
        return runCatching {
            hostIdentity.ensureOrCreate(hostId)
        }.getOrNull()
    }

    /**
     * Returns true when a mobile pairing payload still matches the trusted
     * device credential.
     */
    public fun pairedDeviceIdentityMatches(
        device: RemoteDeviceTrustRecord,
        publicKeyB64: String,
        credentialVersion: Int,
    ): Boolean =
        device.devicePublicKeyB64 == publicKeyB64 &&
            device.deviceCredentialVersion == credentialVersion

    /** Clean shutdown — stops the operation loop and closes all sessions. */
    public suspend fun shutdown() {
        // Authorisations are invalidated before the loop stops, so events forwarded during
        // teardown are no longer authorised.
        conversationAuthority?.invalidateAll()
        stopOperationLoop()
        sessionManager.closeAllSessions()
        conversationAuthority?.pruneClosedSessions()
        // The scope is cancelled last, which ends the authority maintenance job. The runtime
        // cannot relaunch background work afterwards.
        scope.cancel("RemoteRuntime shutdown")
    }

    private fun ensureHostId(): String {
        val existing = repository.getHostRegistration(REGISTRATION_ID)
        if (existing != null) return existing.hostId
        // Random UUID suffix makes the id unique per installation. It is persisted at once, so
        // later reads return the same id.
        val newHostId = "colter-host-${UUID.randomUUID()}"
        // The row is created disabled with no endpoint, so minting an id never turns remote access
        // on.
        repository.upsertHostRegistration(
            id = REGISTRATION_ID,
            hostId = newHostId,
            enabled = false,
            relayEndpoint = null,
            allowedDeviceIds = emptySet(),
            protocolVersion = 1,
            credentialState = "FRESH",
        )
        return newHostId
    }

    private fun recoverSessions() {
        // Sessions are held in memory only; nothing is restored.
    }

    private companion object {
        /**
         * Default registration row identifier.
         */
        @Deprecated("Default registration row identifier")
        public const val REGISTRATION_ID: String = "DEFAULT"
    }
}
