/*
 * Manages the full lifecycle of a tenant's provider connections, from creation and OAuth
 * authorization through rotation, refresh, health checks, disconnect and delete. Every read goes
 * through resolve, which loads the tenant-scoped row and adds a readiness verdict in
 * withReadiness. Creation and rotation paths first ask the module's provider adapter to validate
 * the credential, then store the secret, then update the row and stamp it verified through
 * markVerified. Mutations with an idempotency key claim a ledger entry through idempotent, and a
 * repeat of that key replays the recorded answer. Secret references are removed from the local
 * store only after the row points at a newer one, or after the row is deleted.
 */
package app.host.module

import app.host.module.auth.ConnectorAuthRegistry
import app.host.module.auth.ProviderAuthService
import app.host.module.auth.ProviderCredentialProbe
import app.host.module.controlplane.CloudSecretStore
import app.host.persistence.ConnectionActionRepository
import app.host.persistence.ConnectionActionType
import app.host.persistence.ConnectionRepository
import app.host.persistence.ModuleRepository
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.AuthTypeDto
import app.shared.contracts.http.CancelOAuthRequest
import app.shared.contracts.http.CompleteOAuthRequest
import app.shared.contracts.http.ConnectionExecutionModeDto
import app.shared.contracts.http.ConnectionHealthStatusDto
import app.shared.contracts.http.ConnectionReadinessDto
import app.shared.contracts.http.ConnectionReadinessResponse
import app.shared.contracts.http.ConnectionStatusDto
import app.shared.contracts.http.ConnectorTypeDto
import app.shared.contracts.http.CreateConnectionRequest
import app.shared.contracts.http.CreateConnectionRequestV2
import app.shared.contracts.http.DeleteConnectionRequest
import app.shared.contracts.http.DisconnectConnectionRequest
import app.shared.contracts.http.ModuleDefinitionDetailDto
import app.shared.contracts.http.OAuthAttemptStatusDto
import app.shared.contracts.http.StartOAuthAuthorizationRequest
import app.shared.contracts.http.StartOAuthRequest
import app.shared.contracts.http.TenantConnectionDto
import app.shared.domain.AuthType
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import java.security.MessageDigest
import java.util.UUID

/**
 * Tenant connections to provider modules: API-key creation, OAuth authorization, credential rotation
 * and refresh, health probes, disconnect and delete. Secrets stay in the secure store (or the cloud
 * store for cloud-managed connections); the row keeps only a reference. Mutations that carry an
 * idempotency key are recorded in the action ledger, so a retry replays the first answer.
 */
class ConnectionService(
    private val connections: ConnectionRepository,
    private val modules: ModuleRepository,
    private val actions: ConnectionActionRepository,
    private val authService: ProviderAuthService,
    private val authRegistry: ConnectorAuthRegistry,
    private val credentials: SecureCredentialStore,
    private val cloudSecrets: CloudSecretStore,
    private val clock: Clock = Clock.System,
) {

    // ---- reads ----

    fun list(tenantId: String): List<TenantConnectionDto> =
        connections.listConnections(tenantId).mapNotNull { connections.connectionForTenant(tenantId, it.id)?.let(::withReadiness) }

    /**
     * Same lookup as resolve, so an unknown or foreign id throws ConnectionNotFoundException.
     */
    fun get(tenantId: String, connectionId: String): TenantConnectionDto = resolve(tenantId, connectionId)

    /** The connection with its readiness evaluated; an unknown id (or another tenant's) throws [ConnectionNotFoundException]. */
    fun resolve(tenantId: String, connectionId: String): TenantConnectionDto =
        withReadiness(connections.connectionForTenant(tenantId, connectionId) ?: throw ConnectionNotFoundException())

    fun readiness(tenantId: String, connectionId: String): ConnectionReadinessResponse {
        // Readiness is computed by resolve; only the id, verdict and reason are copied into the
        // response.
        val connection = resolve(tenantId, connectionId)
        return ConnectionReadinessResponse(connection.id, connection.readiness, connection.readinessReason)
    }

    /** The stored credential for the trusted runtime only; null when the connection is not this module's or has no secret. */
    fun resolveCredentialForTrustedRuntime(tenantId: String, moduleId: String, connectionId: String): String? {
        // The lookup is tenant-scoped, so another tenant's connection id yields null, just like a
        // missing one.
        val connection = connections.connectionForTenant(tenantId, connectionId) ?: return null
        // A module asking for another module's connection gets null rather than an exception, so
        // the caller cannot tell a foreign connection from a missing one.
        if (connection.moduleId != moduleId) return null
        // loadSecret reads from the cloud store or the local store, depending on the connection's
        // execution mode.
        return loadSecret(connection)
    }

    // ---- creation ----

    /** Older route: registers a connection over a secret reference already in the secure store. */
    fun create(req: CreateConnectionRequest): TenantConnectionDto {
        requireTenant(req.tenantId)
        val module = requireModule(req.moduleId)
        require(req.providerIdentity.isNotBlank()) { "providerIdentity is required" }
        // The reference must already resolve in the secure store; this route never stores a secret
        // itself.
        require(credentials.retrieve(req.secretRef) != null) { "secretRef does not name a stored secret" }
        // The fingerprint covers every input, so the ledger can compare a retry under the same key
        // with the first request.
        val fingerprint = fingerprint("legacy-create", req.tenantId, module.id, req.providerIdentity, req.secretRef)
        // There is no separate ledger lookup here; an existing claim for the key is replayed
        // inside idempotent, and the mutation receives the claimed record's connection id.
        return idempotent(req.tenantId, req.idempotencyKey, ConnectionActionType.CREATE_API_KEY, fingerprint, newId(), TenantConnectionDto.serializer()) { id ->
            connections.createConnectionM1(id, req.tenantId, module.id, req.providerIdentity, req.secretRef)
            resolve(req.tenantId, id)
        }
    }

    /** Creates an API-key connection after the provider adapter has verified the key. */
    suspend fun createApiKeyConnection(req: CreateConnectionRequestV2): TenantConnectionDto {
        requireTenant(req.tenantId)
        val module = requireModule(req.moduleId)
        require(module.connectorType == ConnectorTypeDto.API_KEY) { "module ${module.key} does not use API keys" }
        require(req.providerIdentity.isNotBlank() && req.displayName.isNotBlank()) { "providerIdentity and displayName are required" }
        require(req.apiKey.isNotBlank()) { "apiKey is required" }
        // CLOUD_MANAGED sends the key to the cloud store; every other mode uses the local secure
        // store.
        val cloud = req.executionMode == ConnectionExecutionModeDto.CLOUD_MANAGED
        // check throws IllegalStateException, unlike the require calls above, which throw
        // IllegalArgumentException for bad input.
        check(!cloud || cloudSecrets.isCloudBacked()) { "cloud-managed connection requires cloud-backed secret authority" }
        // The key is reduced to its SHA-256 before fingerprinting, so the raw key is never part of
        // the fingerprint string.
        val fingerprint = fingerprint(
            "create-api-key", req.tenantId, module.id, req.providerIdentity, req.displayName,
            sha256(req.apiKey), req.environment.name, req.executionMode.name,
        )
        // The ledger is consulted before probing, so a retried request replays its first answer
        // without calling the provider again.
        actions.find(req.tenantId, req.idempotencyKey)?.let {
            return actions.replay(it, ConnectionActionType.CREATE_API_KEY, fingerprint, TenantConnectionDto.serializer())
        }
        // The probe runs before any claim is made, so a rejected key leaves no ledger entry and
        // the same idempotency key can be retried with a corrected key.
        val probe = adapterFor(module).validateCredential(req.apiKey)
        require(probe.authenticated) { "provider rejected the API key (${probe.errorCode ?: "unverified"})" }
        return idempotent(req.tenantId, req.idempotencyKey, ConnectionActionType.CREATE_API_KEY, fingerprint, newId(), TenantConnectionDto.serializer()) { id ->
            val secretRef = if (cloud) {
                cloudSecrets.put(req.tenantId, module.id, id, req.apiKey)
            } else {
                credentials.store(connectionId = "conn-$id", blob = req.apiKey)
            }
            // Row creation and the verified mark are grouped in one repository transaction.
            connections.transaction {
                connections.createConnection(
                    id = id, tenantId = req.tenantId, moduleId = module.id,
                    providerIdentity = req.providerIdentity, secretRef = secretRef,
                    authType = AuthTypeDto.API_KEY, environment = req.environment,
                    displayName = req.displayName, executionMode = req.executionMode,
                )
                // markVerified runs after createConnection because it reads the new row to carry
                // over fields the probe does not report.
                markVerified(req.tenantId, id, probe)
            }
            // The resolved connection, with readiness, is the value the ledger records for later
            // replays.
            resolve(req.tenantId, id)
        }
    }

    /**
     * Imports a credential the operator owns into a local connection under a caller-chosen id. The provider
     * must accept it and report [expectedProviderAccountId]; a retry with the same input replays the first answer.
     */
    suspend fun importOwnedLocalCredential(
        tenantId: String,
        moduleDefinitionId: String,
        connectionId: String,
        providerIdentity: String,
        secret: String,
        expectedProviderAccountId: String,
        ownerActorId: String,
    ): TenantConnectionDto {
        requireTenant(tenantId)
        val module = requireModule(moduleDefinitionId)
        require(connectionId.isNotBlank() && providerIdentity.isNotBlank()) { "connectionId and providerIdentity are required" }
        require(secret.isNotBlank()) { "secret is required" }
        require(ownerActorId.isNotBlank()) { "an owning actor is required" }
        // The key is derived from the connection id rather than supplied by the caller, so every
        // import for the same id lands on the same ledger entry.
        val key = "import-owned-local:$connectionId"
        val fingerprint = fingerprint(
            "import-owned-local", tenantId, module.id, connectionId, providerIdentity,
            sha256(secret), expectedProviderAccountId, ownerActorId,
        )
        // The replay comes before the existence check below, so repeating a completed import
        // returns its answer instead of failing on the row it created.
        actions.find(tenantId, key)?.let {
            return actions.replay(it, ConnectionActionType.CREATE_API_KEY, fingerprint, TenantConnectionDto.serializer())
        }
        // A new import may not reuse the id of an existing connection.
        check(connections.connectionForTenant(tenantId, connectionId) == null) { "connection $connectionId already exists" }
        val probe = adapterFor(module).validateCredential(secret)
        require(probe.authenticated) { "provider rejected the credential (${probe.errorCode ?: "unverified"})" }
        // A probe with no account identity gives null, which never equals the non-null expected
        // id, so the import is refused.
        require(probe.accountIdentity?.providerAccountId == expectedProviderAccountId) {
            "credential belongs to another provider account"
        }
        // The caller's connection id is claimed as the record id, so the row is created under
        // exactly that id.
        return idempotent(tenantId, key, ConnectionActionType.CREATE_API_KEY, fingerprint, connectionId, TenantConnectionDto.serializer()) { id ->
            val secretRef = credentials.store(connectionId = "conn-$id", blob = secret)
            connections.transaction {
                connections.createConnection(
                    id = id, tenantId = tenantId, moduleId = module.id,
                    providerIdentity = providerIdentity, secretRef = secretRef,
                    authType = AuthTypeDto.API_KEY, displayName = module.name,
                )
                markVerified(tenantId, id, probe)
            }
            resolve(tenantId, id)
        }
    }

    /**
     * Re-authenticates an existing local connection: its stored credential must still be accepted by the
     * provider for [providerAccountId]. Nothing is created; a mismatch throws.
     */
    suspend fun authenticateExistingLocalAccount(tenantId: String, connectionId: String, providerAccountId: String): TenantConnectionDto {
        val connection = connections.connectionForTenant(tenantId, connectionId) ?: throw ConnectionNotFoundException()
        // Only LOCAL_MANAGED connections qualify; the stored account id is compared before the
        // provider is contacted.
        check(connection.executionMode == ConnectionExecutionModeDto.LOCAL_MANAGED) { "connection is not locally managed" }
        check(connection.providerAccountId == providerAccountId) { "connection is bound to another provider account" }
        // A connection with no retrievable secret throws IllegalStateException here rather than
        // probing with nothing.
        val secret = loadSecret(connection) ?: error("connection has no stored credential")
        val probe = adapterFor(requireModule(connection.moduleId)).validateCredential(secret)
        // Both conditions must hold: an authenticated probe that reports no identity still fails
        // the account comparison.
        check(probe.authenticated && probe.accountIdentity?.providerAccountId == providerAccountId) {
            "provider did not authenticate account $providerAccountId (${probe.errorCode ?: "identity mismatch"})"
        }
        // A passing check restores CONNECTED and HEALTHY through markVerified.
        markVerified(tenantId, connectionId, probe)
        return resolve(tenantId, connectionId)
    }

    // ---- OAuth ----

    /** Older route: creates the connection and starts its authorization in one step. */
    fun startOAuth(req: StartOAuthRequest): ProviderAuthService.StartedAuthorization {
        requireTenant(req.tenantId)
        val module = requireModule(req.moduleId)
        require(module.connectorType == ConnectorTypeDto.OAUTH) { "module ${module.key} does not use OAuth" }
        require(req.providerIdentity.isNotBlank()) { "providerIdentity is required" }
        // The module must be OAuth, and its registered adapter must report OAUTH2; otherwise
        // ProviderNotConfiguredException is thrown.
        requireOAuthAdapter(module)
        val id = newId()
        // When the request has no redirect, the companion's DEFAULT_REDIRECT_URI is used.
        val redirectUri = req.redirectUri ?: DEFAULT_REDIRECT_URI
        // Preparation happens before any row is written; a null result means the provider is not
        // configured, and nothing is created.
        val prepared = authService.prepareAuthorization(req.tenantId, module.id, id, redirectUri, module.key)
            ?: throw ProviderNotConfiguredException("provider authorization is not configured for ${module.key}")
        // The row starts with an empty secretRef. cancelOAuthAuthorization treats that blank
        // reference as a connection that never received a credential, and withReadiness reports it
        // as not ready.
        return authService.persistAuthorization(
            prepared,
            createConnection = {
                connections.createConnection(
                    id = id, tenantId = req.tenantId, moduleId = module.id,
                    providerIdentity = req.providerIdentity, secretRef = "",
                    authType = AuthTypeDto.OAUTH2, displayName = module.name,
                )
            },
            commit = { block -> connections.transaction(block) },
        )
    }

    /** Starts (or, for a repeated idempotency key, replays) the authorization of an existing connection. */
    fun startOAuthAuthorization(req: StartOAuthAuthorizationRequest, redirectUri: String): ProviderAuthService.StartedAuthorization {
        val connection = connections.connectionForTenant(req.tenantId, req.connectionId) ?: throw ConnectionNotFoundException()
        val module = requireModule(connection.moduleId)
        require(module.connectorType == ConnectorTypeDto.OAUTH) { "module ${module.key} does not use OAuth" }
        // Scopes are sorted before joining, so ["write", "read"] and ["read", "write"] both
        // contribute "read write" and fingerprint alike.
        val fingerprint = fingerprint("start-oauth", req.tenantId, req.connectionId, redirectUri, req.scopes.sorted().joinToString(" "))
        actions.find(req.tenantId, req.idempotencyKey)?.let { record ->
            val started = actions.replay(record, ConnectionActionType.START_OAUTH, fingerprint, ProviderAuthService.StartedAuthorization.serializer())
            // A replayed start is only useful while its attempt can still be completed.
            val attempt = authService.findAttemptForConnectionUpdate(req.tenantId, started.attemptId)
            // A replay is refused when its attempt is gone, already consumed, or expired; an
            // expiry equal to the current instant counts as expired.
            if (attempt == null || attempt.consumedAt != null || attempt.expiresAt <= clock.now()) throw ConnectionAuthorizationFinishedException()
            return started
        }
        // The adapter check sits after the replay branch, so a replay does not depend on the
        // adapter still being registered.
        requireOAuthAdapter(module)
        val prepared = authService.prepareAuthorization(req.tenantId, module.id, connection.id, redirectUri, module.key, req.scopes)
            ?: throw ProviderNotConfiguredException("provider authorization is not configured for ${module.key}")
        // The ledger claim is keyed to the existing connection's id, and the replayable answer is
        // the started authorization.
        return idempotent(req.tenantId, req.idempotencyKey, ConnectionActionType.START_OAUTH, fingerprint, connection.id, ProviderAuthService.StartedAuthorization.serializer()) {
            authService.persistAuthorization(
                prepared,
                createConnection = {
                    connections.updateStatus(req.tenantId, connection.id, ConnectionStatusDto.CONNECTING, connection.healthStatus, connection.healthMessage, connection.lastErrorCode)
                },
                commit = { block -> connections.transaction(block) },
            )
        }
    }

    suspend fun completeOAuth(req: CompleteOAuthRequest): TenantConnectionDto {
        // The attempt is loaded only for the redirect URI recorded when authorization started;
        // completion then reloads it.
        val attempt = authService.findAttemptForConnectionUpdate(req.tenantId, req.attemptId)
            ?: throw IllegalArgumentException("OAuth attempt not found")
        return completeOAuthAuthorization(req.tenantId, req.attemptId, req.state, req.code, attempt.redirectUri)
    }

    /** Exchanges the code through the provider adapter and activates the connection with the new credential. */
    suspend fun completeOAuthAuthorization(
        tenantId: String,
        attemptId: String,
        state: String,
        code: String,
        redirectUri: String,
    ): TenantConnectionDto {
        val attempt = authService.findAttemptForConnectionUpdate(tenantId, attemptId)
            ?: throw IllegalArgumentException("OAuth attempt not found")
        // An attempt with a null or blank connection id cannot be completed and throws
        // IllegalStateException.
        val connectionId = attempt.connectionId?.takeIf { it.isNotBlank() } ?: error("OAuth attempt has no connection")
        val connection = connections.connectionForTenant(tenantId, connectionId) ?: throw ConnectionNotFoundException()
        val module = requireModule(attempt.moduleId)
        // The code exchange happens before any row change, so a failed exchange leaves the
        // connection as it was.
        val completed = authService.completeAuthorization(tenantId, attemptId, state, code, redirectUri, module.key)
        // The previous reference is read before the transaction overwrites it, so it can be
        // cleaned up afterwards.
        val previousRef = connections.connectionSecretRef(tenantId, connectionId)
        // The new reference and the connected fields are written together. The account name falls
        // back from displayName to email.
        connections.transaction {
            connections.updateSecretRef(tenantId, connectionId, completed.credentialRef)
            connections.markConnected(
                tenantId, connectionId,
                providerAccountId = completed.accountIdentity?.providerAccountId,
                providerAccountName = completed.accountIdentity?.let { it.displayName ?: it.email },
                scopeSummary = completed.scopeSummary,
                credentialExpiresAt = completed.expiresAtEpochSeconds,
            )
        }
        // The credential this authorization replaced is no longer referenced.
        if (connection.executionMode != ConnectionExecutionModeDto.CLOUD_MANAGED) {
            // Only a non-blank reference that differs from the new one is removed. After
            // startOAuth the stored reference is empty, so a first completion removes nothing.
            previousRef?.takeIf { it.isNotBlank() && it != completed.credentialRef }?.let(credentials::remove)
        }
        return resolve(tenantId, connectionId)
    }

    fun cancelOAuth(req: CancelOAuthRequest): Map<String, Boolean> {
        cancelOAuthAuthorization(req.tenantId, req.attemptId)
        // The map is always true, because any failure in cancelOAuthAuthorization throws instead.
        return mapOf("cancelled" to true)
    }

    fun cancelOAuthAuthorization(tenantId: String, attemptId: String) {
        val attempt = authService.findAttemptForConnectionUpdate(tenantId, attemptId)
            ?: throw IllegalArgumentException("OAuth attempt not found")
        // A consumed attempt has already produced a credential and cannot be cancelled; this
        // throws IllegalStateException.
        check(attempt.consumedAt == null) { "OAuth attempt is ${OAuthAttemptStatusDto.CONSUMED}" }
        authService.cancelAttempt(tenantId, attemptId)
        // A connection that never received a credential goes back to NOT_CONNECTED.
        val connection = attempt.connectionId?.let { connections.connectionForTenant(tenantId, it) } ?: return
        // The reset applies only to a CONNECTING row whose secret reference is null or blank.
        if (connection.status == ConnectionStatusDto.CONNECTING && connections.connectionSecretRef(tenantId, connection.id).isNullOrBlank()) {
            connections.updateStatus(tenantId, connection.id, ConnectionStatusDto.NOT_CONNECTED, ConnectionHealthStatusDto.NOT_CONNECTED)
        }
    }

    // ---- credential lifecycle ----

    /** Moves the current secret to a fresh storage reference; the secret itself is unchanged. */
    fun rotate(tenantId: String, connectionId: String): TenantConnectionDto {
        val connection = connections.connectionForTenant(tenantId, connectionId) ?: throw ConnectionNotFoundException()
        // Rotation needs the current secret; without one it throws IllegalStateException.
        val secret = loadSecret(connection) ?: error("connection has no stored credential")
        // The same secret is written under a new reference, and the old local reference is then
        // removed.
        storeReplacement(connection, secret)
        return resolve(tenantId, connectionId)
    }

    /** Replaces an API key with [secretValue] once the provider has accepted it. */
    suspend fun rotateCredential(tenantId: String, connectionId: String, secretValue: String): TenantConnectionDto {
        val connection = connections.connectionForTenant(tenantId, connectionId) ?: throw ConnectionNotFoundException()
        // OAuth connections get new credentials by re-authorizing, not through this path.
        check(connection.authType == AuthTypeDto.API_KEY) { "only API-key connections rotate a secret; OAuth connections are re-authorized" }
        check(secretValue.isNotBlank()) { "secretValue is required" }
        // The new key is validated before it is stored, so a rejected key leaves the current
        // secret and reference untouched.
        val probe = adapterFor(requireModule(connection.moduleId)).validateCredential(secretValue)
        check(probe.authenticated) { "provider rejected the new key (${probe.errorCode ?: "unverified"})" }
        storeReplacement(connection, secretValue)
        // The connection is marked verified only after the row points at the new reference.
        markVerified(tenantId, connectionId, probe)
        return resolve(tenantId, connectionId)
    }

    /**
     * Alias of refreshCredential.
     */
    suspend fun refresh(tenantId: String, connectionId: String): TenantConnectionDto = refreshCredential(tenantId, connectionId)

    /** OAuth refresh; a failed refresh marks the connection for reauthorization and throws [IllegalStateException]. */
    suspend fun refreshCredential(tenantId: String, connectionId: String): TenantConnectionDto {
        val connection = connections.connectionForTenant(tenantId, connectionId) ?: throw ConnectionNotFoundException()
        check(connection.authType == AuthTypeDto.OAUTH2) { "only OAuth connections can be refreshed" }
        // A null or blank reference fails before the provider is contacted.
        val secretRef = connections.connectionSecretRef(tenantId, connectionId)?.takeIf { it.isNotBlank() }
            ?: error("connection has no stored credential")
        val module = requireModule(connection.moduleId)
        // Any Exception from the provider refresh marks the row AUTH_EXPIRED with reauthorization
        // required. It is then rethrown as IllegalStateException, with the class's simple name
        // when the message is null.
        val refreshed = try {
            authService.refresh(tenantId, connectionId, secretRef, module.key)
        } catch (e: Exception) {
            connections.updateStatus(tenantId, connectionId, ConnectionStatusDto.AUTH_EXPIRED, ConnectionHealthStatusDto.AUTH_EXPIRED, "credential refresh failed", "refresh-failed")
            connections.markReauthorizationRequired(tenantId, connectionId, true)
            throw IllegalStateException("credential refresh failed: ${e.message ?: e::class.simpleName}", e)
        }
        // Identity fields missing from the refresh keep the row's current values, but the expiry
        // is always overwritten with the refreshed value, even when that value is null.
        connections.transaction {
            connections.updateSecretRef(tenantId, connectionId, refreshed.credentialRef)
            connections.markConnected(
                tenantId, connectionId,
                providerAccountId = refreshed.accountIdentity?.providerAccountId ?: connection.providerAccountId,
                providerAccountName = refreshed.accountIdentity?.let { it.displayName ?: it.email } ?: connection.providerAccountName,
                scopeSummary = refreshed.scopeSummary ?: connection.scopeSummary,
                credentialExpiresAt = refreshed.expiresAtEpochSeconds,
            )
        }
        return resolve(tenantId, connectionId)
    }

    /** Probes the stored credential at the provider and records the outcome on the connection. */
    suspend fun checkHealth(tenantId: String, connectionId: String): TenantConnectionDto {
        val connection = connections.connectionForTenant(tenantId, connectionId) ?: throw ConnectionNotFoundException()
        // NOT_CONNECTED and REVOKED connections have nothing to probe, so the check throws
        // IllegalStateException.
        check(connection.status != ConnectionStatusDto.NOT_CONNECTED && connection.status != ConnectionStatusDto.REVOKED) {
            "connection is ${connection.status}"
        }
        val secret = loadSecret(connection)
        // A missing secret is recorded as an expired credential that needs reauthorization,
        // without calling the provider.
        if (secret == null) {
            connections.updateStatus(tenantId, connectionId, ConnectionStatusDto.AUTH_EXPIRED, ConnectionHealthStatusDto.AUTH_EXPIRED, "credential missing", "credential-missing")
            connections.markReauthorizationRequired(tenantId, connectionId, true)
            return resolve(tenantId, connectionId)
        }
        val probe = adapterFor(requireModule(connection.moduleId)).validateCredential(secret)
        // There are three outcomes. An accepted credential becomes HEALTHY. A reachable provider
        // that rejects it means AUTH_EXPIRED and reauthorization. An unreachable provider means
        // DEGRADED and UNREACHABLE, without flagging reauthorization, because the credential was
        // never judged.
        when {
            probe.authenticated -> markVerified(tenantId, connectionId, probe)
            probe.reachable -> {
                connections.updateStatus(tenantId, connectionId, ConnectionStatusDto.AUTH_EXPIRED, ConnectionHealthStatusDto.AUTH_EXPIRED, probe.errorMessage, probe.errorCode)
                connections.markReauthorizationRequired(tenantId, connectionId, true)
            }
            else -> connections.updateStatus(tenantId, connectionId, ConnectionStatusDto.DEGRADED, ConnectionHealthStatusDto.UNREACHABLE, probe.errorMessage, probe.errorCode)
        }
        return resolve(tenantId, connectionId)
    }

    // ---- disconnect / delete ----

    fun disconnect(tenantId: String, connectionId: String): TenantConnectionDto {
        // A false result from the repository becomes IllegalStateException; the row is then
        // re-read with readiness.
        check(connections.disconnect(tenantId, connectionId)) { "connection could not be disconnected" }
        return resolve(tenantId, connectionId)
    }

    fun disconnect(req: DisconnectConnectionRequest): TenantConnectionDto {
        // Existence is checked before claiming, so an unknown id throws and no ledger entry is
        // recorded.
        connections.connectionForTenant(req.tenantId, req.connectionId) ?: throw ConnectionNotFoundException()
        // The fingerprint covers only tenant and connection, so reusing a key for a different
        // connection does not match the first request.
        val fingerprint = fingerprint("disconnect", req.tenantId, req.connectionId)
        return idempotent(req.tenantId, req.idempotencyKey, ConnectionActionType.DISCONNECT, fingerprint, req.connectionId, TenantConnectionDto.serializer()) {
            disconnect(req.tenantId, req.connectionId)
        }
    }

    /** Removes the connection and its stored secret. */
    fun delete(tenantId: String, connectionId: String): Map<String, String> {
        val connection = connections.connectionForTenant(tenantId, connectionId) ?: throw ConnectionNotFoundException()
        // The reference is read before the row is deleted, because it cannot be looked up
        // afterwards.
        val secretRef = connections.connectionSecretRef(tenantId, connectionId)
        check(connections.delete(tenantId, connectionId)) { "connection could not be deleted" }
        // Cloud secrets are deleted by tenant, module and connection. Local secrets are removed by
        // reference, and a blank reference is skipped.
        if (connection.executionMode == ConnectionExecutionModeDto.CLOUD_MANAGED) {
            cloudSecrets.delete(tenantId, connection.moduleId, connectionId)
        } else {
            secretRef?.takeIf { it.isNotBlank() }?.let(credentials::remove)
        }
        // The value is the string "true", so that the map fits the String-to-String DELETE_RESULT
        // serializer.
        return mapOf("connectionId" to connectionId, "deleted" to "true")
    }

    fun delete(req: DeleteConnectionRequest): Map<String, String> {
        val fingerprint = fingerprint("delete", req.tenantId, req.connectionId)
        // The replay comes before the existence check, so a retried delete returns its first
        // answer instead of ConnectionNotFoundException for the row it removed.
        actions.find(req.tenantId, req.idempotencyKey)?.let {
            return actions.replay(it, ConnectionActionType.DELETE, fingerprint, DELETE_RESULT)
        }
        connections.connectionForTenant(req.tenantId, req.connectionId) ?: throw ConnectionNotFoundException()
        // The delete answer is stored and replayed with the same map serializer.
        return idempotent(req.tenantId, req.idempotencyKey, ConnectionActionType.DELETE, fingerprint, req.connectionId, DELETE_RESULT) {
            delete(req.tenantId, req.connectionId)
        }
    }

    // ---- helpers ----

    /** READY only when connected, verified, not awaiting reauthorization, unexpired and holding a credential. */
    private fun withReadiness(connection: TenantConnectionDto): TenantConnectionDto {
        val expires = connection.credentialExpiresAt
        // The first matching case gives the reason. A row with status AUTH_EXPIRED reports
        // "status-auth_expired" before any health case is reached. A CONNECTED, HEALTHY API-key
        // row whose expiry has passed reports "credential-expired".
        val reason = when {
            connection.status != ConnectionStatusDto.CONNECTED -> "status-${connection.status.name.lowercase()}"
            connection.reauthorizationRequired -> "reauthorization-required"
            connection.healthStatus == ConnectionHealthStatusDto.AUTH_EXPIRED -> "credential-rejected"
            connection.healthStatus == ConnectionHealthStatusDto.NOT_CONNECTED -> "not-connected"
            // An expired OAuth access token is still usable through refresh; an expired key is not.
            expires != null && expires <= clock.now() && connection.authType != AuthTypeDto.OAUTH2 -> "credential-expired"
            // Every evaluation makes one extra repository read for the secret reference, and
            // possibly one for the module.
            connections.connectionSecretRef(connection.tenantId, connection.id).isNullOrBlank() -> "credential-missing"
            modules.moduleDefinitionById(connection.moduleId) == null -> "module-missing"
            else -> null
        }
        // Any reason at all maps to NOT_CONNECTED; READY requires that no case matched.
        return connection.copy(
            readiness = if (reason == null) ConnectionReadinessDto.READY else ConnectionReadinessDto.NOT_CONNECTED,
            readinessReason = reason,
        )
    }

    private fun markVerified(tenantId: String, connectionId: String, probe: ProviderCredentialProbe) {
        val identity = probe.accountIdentity
        // The current row supplies fallbacks, so a probe with no identity keeps the stored
        // account, name and scopes, and the expiry is always kept from the row.
        val current = connections.connectionForTenant(tenantId, connectionId)
        connections.markConnected(
            tenantId, connectionId,
            providerAccountId = identity?.providerAccountId ?: current?.providerAccountId,
            providerAccountName = identity?.let { it.displayName ?: it.email } ?: current?.providerAccountName,
            scopeSummary = identity?.scopeSummary ?: current?.scopeSummary,
            credentialExpiresAt = current?.credentialExpiresAt,
        )
        // Status and health are set after the connected fields: always CONNECTED and HEALTHY, with
        // no message or error code passed.
        connections.updateStatus(tenantId, connectionId, ConnectionStatusDto.CONNECTED, ConnectionHealthStatusDto.HEALTHY)
    }

    private fun loadSecret(connection: TenantConnectionDto): String? =
        if (connection.executionMode == ConnectionExecutionModeDto.CLOUD_MANAGED) {
            // Cloud-managed secrets are addressed by tenant, module and connection id rather than
            // by the row's reference.
            cloudSecrets.getForTrustedRuntime(connection.tenantId, connection.moduleId, connection.id)
        } else {
            // A null or blank reference yields null without touching the secure store.
            connections.connectionSecretRef(connection.tenantId, connection.id)?.takeIf { it.isNotBlank() }?.let(credentials::retrieve)
        }

    private fun storeReplacement(connection: TenantConnectionDto, secret: String) {
        if (connection.executionMode == ConnectionExecutionModeDto.CLOUD_MANAGED) {
            // In cloud mode the cloud store hands back the reference that the row records.
            val ref = cloudSecrets.rotate(connection.tenantId, connection.moduleId, connection.id, secret)
            connections.updateSecretRef(connection.tenantId, connection.id, ref)
            return
        }
        val previous = connections.connectionSecretRef(connection.tenantId, connection.id)
        // A random UUID suffix makes the new reference differ from the old one, for example
        // "conn-<id>-<uuid>" instead of "conn-<id>".
        val ref = credentials.store(connectionId = "conn-${connection.id}-${UUID.randomUUID()}", blob = secret)
        connections.updateSecretRef(connection.tenantId, connection.id, ref)
        // The old secret is removed only after the row points at the new one, so the row never
        // references a removed secret.
        previous?.takeIf { it.isNotBlank() && it != ref }?.let(credentials::remove)
    }

    /**
     * The claim either finds an existing record, which is replayed against the fingerprint, or
     * acquires a new one. An acquired claim runs the mutation through complete with the record's
     * connection id, and complete receives the serializer for the result.
     */
    private fun <T> idempotent(
        tenantId: String,
        key: String,
        type: ConnectionActionType,
        fingerprint: String,
        connectionId: String,
        serializer: KSerializer<T>,
        mutation: (String) -> T,
    ): T = when (val claim = actions.claim(tenantId, key, type, fingerprint, connectionId)) {
        is ConnectionActionRepository.Claim.Existing -> actions.replay(claim.record, type, fingerprint, serializer)
        is ConnectionActionRepository.Claim.Acquired -> actions.complete(claim, serializer) { mutation(claim.record.connectionId) }
    }

    private fun requireTenant(tenantId: String) {
        // A blank tenant id fails before any lookup; an unknown tenant fails the same way, with
        // IllegalArgumentException.
        require(tenantId.isNotBlank() && modules.tenantById(tenantId) != null) { "unknown tenant" }
    }

    private fun requireModule(moduleId: String): ModuleDefinitionDetailDto =
        modules.moduleDefinitionById(moduleId) ?: throw IllegalArgumentException("unknown module $moduleId")

    /**
     * The adapter is looked up by module key; a missing adapter throws
     * ProviderNotConfiguredException.
     */
    private fun adapterFor(module: ModuleDefinitionDetailDto) =
        authRegistry.adapterFor(module.key) ?: throw ProviderNotConfiguredException("no provider adapter for module ${module.key}")

    private fun requireOAuthAdapter(module: ModuleDefinitionDetailDto) {
        if (adapterFor(module).authType != AuthType.OAUTH2) throw ProviderNotConfiguredException("module ${module.key} has no OAuth adapter")
    }

    /**
     * Ids have the form "conn-" followed by a random UUID.
     */
    private fun newId(): String = "conn-" + UUID.randomUUID().toString()

    /**
     * Parts are joined with U+001F before hashing, so ("ab", "c") and ("a", "bc") produce
     * different fingerprints.
     */
    private fun fingerprint(vararg parts: String): String = sha256(parts.joinToString("\u001f"))

    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private companion object {
        const val DEFAULT_REDIRECT_URI = "http://127.0.0.1:0/callback"
        /**
         * Serializer for the delete answer, shared by replay and first completion so that both
         * read and write the same shape.
         */
        val DELETE_RESULT = MapSerializer(String.serializer(), String.serializer())
    }
}
