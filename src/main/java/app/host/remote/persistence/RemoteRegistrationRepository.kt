/*
 * Stores host registrations and trusted-device records over JDBC, and maps rows back through the
 * private ResultSet extensions. Each public method borrows a connection from the Database wrapper.
 * The upserts write with ON CONFLICT and then re-read the row, so callers get the stored state,
 * including columns the statement does not set, such as revision. Lifecycle actions run inside
 * db.transaction: the idempotency key is hashed into a storage key, and an earlier row in
 * remote_device_action is either replayed or reported as a conflict. Otherwise the action is
 * checked, applied under an optimistic revision guard, and its result recorded. Timestamps are
 * stored as Instant strings and booleans as 0/1 integers.
 */
package app.host.remote.persistence

import app.host.persistence.Database
import app.shared.contracts.http.TrustedDeviceActionResponse
import app.shared.contracts.http.TrustedDeviceLifecycleState
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.security.MessageDigest
import java.sql.Connection
import java.sql.ResultSet

/**
 * Revocation takes precedence over suspension: a record that is both revoked and suspended reports
 * REVOKED, and only a record that is neither reports ACTIVE.
 */
private fun RemoteDeviceTrustRecord.lifecycleState(): TrustedDeviceLifecycleState =
    when {
        isRevoked -> TrustedDeviceLifecycleState.REVOKED
        isSuspended -> TrustedDeviceLifecycleState.SUSPENDED
        else -> TrustedDeviceLifecycleState.ACTIVE
    }

// SHA-256 over the NUL-joined values, rendered as lowercase hex.
private fun trustedDeviceActionFingerprint(vararg values: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(values.joinToString(separator = "\u0000").encodeToByteArray())
        .joinToString(separator = "") { byte -> "%02x".format(byte) }

/**
 * Storage for remote host registrations, trusted devices and the recorded
 * results of trusted-device lifecycle actions.
 */
@Suppress("TooManyFunctions")
class RemoteRegistrationRepository(private val db: Database) {

    /**
     * Insert or update a host registration.
     */
    fun upsertHostRegistration(
        id: String,
        hostId: String,
        enabled: Boolean,
        relayEndpoint: String?,
        allowedDeviceIds: Set<String>,
        protocolVersion: Int = 1,
        credentialState: String = "FRESH",
    ): RemoteHostRegistrationRecord = db.withConnection { conn ->
        val now = Clock.System.now()
        // On conflict, registered_at keeps its stored value and every other column is overwritten.
        // Omitted optional arguments therefore reset protocol_version to 1 and credential_state to
        // FRESH instead of keeping what was stored.
        conn.prepareStatement(
            """
            INSERT INTO remote_host_registration(
                id, host_id, enabled, relay_endpoint, allowed_device_ids, protocol_version,
                credential_state, registered_at, updated_at
            ) VALUES(?,?,?,?,?,?,?,?,?)
            ON CONFLICT(id) DO UPDATE SET
                host_id = excluded.host_id, enabled = excluded.enabled,
                relay_endpoint = excluded.relay_endpoint,
                allowed_device_ids = excluded.allowed_device_ids,
                protocol_version = excluded.protocol_version,
                credential_state = excluded.credential_state,
                updated_at = excluded.updated_at
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, id)
            ps.setString(2, hostId)
            ps.setInt(3, if (enabled) 1 else 0)
            ps.setString(4, relayEndpoint)
            // IDs are stored comma-joined, so {a, b} becomes "a,b". IDs must not contain commas,
            // because toHostRegistration splits on them. An empty set stores an empty string,
            // which reads back as emptySet.
            ps.setString(5, allowedDeviceIds.joinToString(","))
            ps.setInt(6, protocolVersion)
            ps.setString(7, credentialState)
            // Both timestamps get the same instant, but the conflict branch applies only
            // updated_at, so registered_at stays at the first insert time.
            ps.setString(8, now.toString())
            ps.setString(9, now.toString())
            ps.executeUpdate()
        }
        // Re-reads so the result reflects the stored row; the !! relies on the row existing right
        // after the upsert.
        getHostRegistration(id)!!
    }

    fun getHostRegistration(id: String): RemoteHostRegistrationRecord? = db.withConnection { conn ->
        conn.prepareStatement("SELECT * FROM remote_host_registration WHERE id = ?").use { ps ->
            ps.setString(1, id)
            // Looks up by the primary key id and returns null when no row matches.
            ps.executeQuery().use { rs -> if (rs.next()) rs.toHostRegistration() else null }
        }
    }

    /**
     * host_id is not the conflict key of the upsert; if several rows share it, only the first row
     * returned is mapped, and null means none match.
     */
    fun getHostRegistrationByHostId(hostId: String): RemoteHostRegistrationRecord? = db.withConnection { conn ->
        conn.prepareStatement("SELECT * FROM remote_host_registration WHERE host_id = ?").use { ps ->
            ps.setString(1, hostId)
            ps.executeQuery().use { rs -> if (rs.next()) rs.toHostRegistration() else null }
        }
    }

    /** Metadata-only: record connection timestamps at path level. */
    fun recordHostConnection(hostId: String, remote: Boolean, at: Instant = Clock.System.now()) {
        // The column name is spliced into the SQL text because placeholders bind only values, and
        // it is always one of the two literals chosen by remote. The at parameter sets the
        // connection time, while updated_at uses the current clock. An unknown hostId updates no
        // rows and raises no error.
        db.withConnection { conn ->
            val column = if (remote) "last_remote_connection" else "last_lan_connection"
            conn.prepareStatement(
                "UPDATE remote_host_registration SET $column = ?, updated_at = ? WHERE host_id = ?",
            ).use { ps ->
                ps.setString(1, at.toString())
                ps.setString(2, Clock.System.now().toString())
                ps.setString(3, hostId)
                ps.executeUpdate()
            }
        }
    }

    /** Update credential rotation state for a host. */
    fun updateCredentialState(
        hostId: String,
        state: String,
        lastRotation: Instant? = Clock.System.now(),
        rotationDueAt: Instant? = null,
    ) {
        // Every call overwrites all three credential fields. Leaving rotationDueAt at its default
        // null clears a stored due date, and passing lastRotation = null clears the last rotation
        // time.
        db.withConnection { conn ->
            conn.prepareStatement(
                """
                UPDATE remote_host_registration
                SET credential_state = ?, last_credential_rotation = ?, rotation_due_at = ?, updated_at = ?
                WHERE host_id = ?
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, state)
                ps.setString(2, lastRotation?.toString())
                ps.setString(3, rotationDueAt?.toString())
                ps.setString(4, Clock.System.now().toString())
                ps.setString(5, hostId)
                ps.executeUpdate()
            }
        }
    }

    // -------------------------------------------------------------------------
    // Remote device trust
    // -------------------------------------------------------------------------

    /**
     * Insert or update a trusted device.
     */
    fun upsertTrustedDevice(
        deviceId: String,
        hostId: String,
        displayName: String,
        lanAllowed: Boolean = true,
        remoteAllowed: Boolean = false,
        remoteApprovals: Boolean = false,
        remoteAttachments: Boolean = false,
        biometricRequired: Boolean = true,
        devicePublicKeyB64: String? = null,
        deviceFingerprint: String? = null,
        deviceCredentialVersion: Int = 1,
    ): RemoteDeviceTrustRecord = db.withConnection { conn ->
        val now = Clock.System.now()
        // On conflict, host_id, credential_state and paired_at keep their stored values. A null
        // key or fingerprint keeps the old one, and the credential version changes only when a new
        // public key is supplied: re-pairing with a null key and version 2 leaves a stored version
        // 1 in place. Every conflict also increments revision, which makes any expectedRevision
        // read earlier stale for applyTrustedDeviceAction.
        conn.prepareStatement(
            """
            INSERT INTO remote_device_trust(
                device_id, host_id, display_name, lan_allowed, remote_allowed,
                remote_approvals, remote_attachments, biometric_required, credential_state,
                device_public_key_b64, device_fingerprint, device_credential_version, paired_at, updated_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)
            ON CONFLICT(device_id) DO UPDATE SET
                display_name = excluded.display_name, lan_allowed = excluded.lan_allowed,
                remote_allowed = excluded.remote_allowed,
                remote_approvals = excluded.remote_approvals,
                remote_attachments = excluded.remote_attachments,
                biometric_required = excluded.biometric_required,
                device_public_key_b64 = COALESCE(excluded.device_public_key_b64, remote_device_trust.device_public_key_b64),
                device_fingerprint = COALESCE(excluded.device_fingerprint, remote_device_trust.device_fingerprint),
                device_credential_version = CASE
                    WHEN excluded.device_public_key_b64 IS NULL THEN remote_device_trust.device_credential_version
                    ELSE excluded.device_credential_version
                END,
                -- Explicit re-pairing is the trust-recovery action (spec §10 step 23): it clears
                -- any suspension AND any revocation so a previously revoked device can be
                -- re-trusted only by the operator deliberately pairing it again. Without this,
                -- a revoked device could never be restored.
                suspended_at = NULL, revoked_at = NULL,
                revision = remote_device_trust.revision + 1,
                updated_at = excluded.updated_at
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, deviceId)
            ps.setString(2, hostId)
            ps.setString(3, displayName)
            ps.setInt(4, if (lanAllowed) 1 else 0)
            ps.setInt(5, if (remoteAllowed) 1 else 0)
            ps.setInt(6, if (remoteApprovals) 1 else 0)
            ps.setInt(7, if (remoteAttachments) 1 else 0)
            ps.setInt(8, if (biometricRequired) 1 else 0)
            // New devices start with credential_state FRESH, and the conflict branch never
            // rewrites it.
            ps.setString(9, "FRESH")
            ps.setString(10, devicePublicKeyB64)
            ps.setString(11, deviceFingerprint)
            ps.setInt(12, deviceCredentialVersion)
            ps.setString(13, now.toString())
            ps.setString(14, now.toString())
            ps.executeUpdate()
        }
        // Re-reads to return the values merged by COALESCE and the incremented revision; the !!
        // relies on the upserted row being present.
        getTrustedDevice(deviceId)!!
    }

    fun getTrustedDevice(deviceId: String): RemoteDeviceTrustRecord? = db.withConnection { conn ->
        getTrustedDevice(conn, deviceId)
    }

    /**
     * Oldest pairing first, ordered by the stored paired_at text; an unknown hostId yields an
     * empty list.
     */
    fun listTrustedDevices(hostId: String): List<RemoteDeviceTrustRecord> = db.withConnection { conn ->
        conn.prepareStatement(
            "SELECT * FROM remote_device_trust WHERE host_id = ? ORDER BY paired_at",
        ).use { ps ->
            ps.setString(1, hostId)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(rs.toDeviceTrust()) }
            }
        }
    }

    /**
     * Applies an operator lifecycle action and records its result atomically.
     *
     * A repeated idempotency key replays the recorded result. Actions other
     * than revoking are rejected for an already revoked device.
     */
    fun applyTrustedDeviceAction(
        hostId: String,
        deviceId: String,
        action: TrustedDeviceAction,
        expectedRevision: Long,
        idempotencyKey: String,
    ): TrustedDeviceActionPersistenceResult = db.transaction {
        // The replay lookup, the checks, the guarded UPDATE and the result insert all run in this
        // single block inside db.transaction.
        db.withConnection { conn ->
            val storageKey = "trusted-device-action:${trustedDeviceActionFingerprint(idempotencyKey)}"
            // Binds the key to this exact request. Reusing a key with a different host, device,
            // action or expectedRevision yields a different hash and therefore
            // IdempotencyConflict; for example, SUSPEND at revision 3 followed by RESUME at
            // revision 3 under one key.
            val requestFingerprint = trustedDeviceActionFingerprint(
                "trusted-device-action",
                hostId,
                deviceId,
                action.name,
                expectedRevision.toString(),
            )

            // A stored row short-circuits everything, including the device's current state, so a
            // replay returns the original answer even if the device has changed since.
            existingTrustedDeviceAction(conn, storageKey)?.let { stored ->
                if (stored.requestFingerprint != requestFingerprint) {
                    return@withConnection TrustedDeviceActionPersistenceResult.IdempotencyConflict
                }
                // A row with a result_state replays as Applied. Any other row is a recorded
                // failure, whose code and message are required to be non-null.
                return@withConnection stored.response?.let {
                    TrustedDeviceActionPersistenceResult.Applied(it, replayed = true)
                } ?: TrustedDeviceActionPersistenceResult.Rejected(
                    requireNotNull(stored.errorCode),
                    requireNotNull(stored.errorMessage),
                    replayed = true,
                )
            }

            // From here on, each rejection is persisted under the key before it is returned, so
            // retrying the same request replays the same rejection instead of being evaluated
            // again.
            val current = getTrustedDevice(conn, deviceId)
            // A device that belongs to a different host is reported exactly like a missing one.
            if (current == null || current.hostId != hostId) {
                return@withConnection persistTrustedDeviceActionFailure(
                    conn, storageKey, requestFingerprint, deviceId, action,
                    code = "NOT_FOUND",
                    message = "trusted device not found",
                )
            }
            // Optimistic concurrency: the caller's revision must equal the stored one, otherwise
            // the action is refused as stale and nothing changes.
            if (current.revision != expectedRevision) {
                return@withConnection persistTrustedDeviceActionFailure(
                    conn, storageKey, requestFingerprint, deviceId, action,
                    code = "STALE_DEVICE",
                    message = "trusted device changed after this screen loaded; refresh before changing it",
                )
            }
            // REVOKE on an already revoked device passes this check and becomes a no-op below;
            // SUSPEND or RESUME are refused with DEVICE_REVOKED.
            if (current.isRevoked && action != TrustedDeviceAction.REVOKE) {
                return@withConnection persistTrustedDeviceActionFailure(
                    conn, storageKey, requestFingerprint, deviceId, action,
                    code = "DEVICE_REVOKED",
                    message = "revoked devices can only be restored by pairing them again",
                )
            }

            // changed is false when the device is already in the target state, such as SUSPEND on
            // a suspended device. In that case no UPDATE runs and revision stays the same, yet a
            // success is still recorded and returned.
            val changed = when (action) {
                TrustedDeviceAction.SUSPEND -> !current.isSuspended
                TrustedDeviceAction.RESUME -> current.isSuspended
                TrustedDeviceAction.REVOKE -> !current.isRevoked
            }
            if (changed) {
                val now = Clock.System.now().toString()
                // Each statement increments revision and repeats the revision check in its WHERE
                // clause. SUSPEND and REVOKE also clear active_remote_session, and REVOKE clears
                // any suspension and remote_allowed, so the record ends up REVOKED.
                val sql = when (action) {
                    TrustedDeviceAction.SUSPEND ->
                        """
                        UPDATE remote_device_trust
                           SET suspended_at = ?, active_remote_session = NULL, revision = revision + 1, updated_at = ?
                         WHERE device_id = ? AND host_id = ? AND revision = ?
                        """.trimIndent()
                    TrustedDeviceAction.RESUME ->
                        """
                        UPDATE remote_device_trust
                           SET suspended_at = NULL, revision = revision + 1, updated_at = ?
                         WHERE device_id = ? AND host_id = ? AND revision = ?
                        """.trimIndent()
                    TrustedDeviceAction.REVOKE ->
                        """
                        UPDATE remote_device_trust
                           SET suspended_at = NULL, revoked_at = ?, remote_allowed = 0,
                               active_remote_session = NULL, revision = revision + 1, updated_at = ?
                         WHERE device_id = ? AND host_id = ? AND revision = ?
                        """.trimIndent()
                }
                conn.prepareStatement(sql).use { ps ->
                    when (action) {
                        // Bind order follows the placeholders: SUSPEND and REVOKE bind the
                        // timestamp twice (suspended_at or revoked_at, then updated_at), while
                        // RESUME binds it once for updated_at.
                        TrustedDeviceAction.SUSPEND, TrustedDeviceAction.REVOKE -> {
                            ps.setString(1, now)
                            ps.setString(2, now)
                            ps.setString(3, deviceId)
                            ps.setString(4, hostId)
                            ps.setLong(5, expectedRevision)
                        }
                        TrustedDeviceAction.RESUME -> {
                            ps.setString(1, now)
                            ps.setString(2, deviceId)
                            ps.setString(3, hostId)
                            ps.setLong(4, expectedRevision)
                        }
                    }
                    // Exactly one row must match the guarded UPDATE. Zero means the revision moved
                    // between the read and the write, and the thrown exception leaves the block
                    // before any result is recorded under the key.
                    check(ps.executeUpdate() == 1) {
                        "trusted device revision changed during ${action.name.lowercase()} update"
                    }
                }
            }

            // Re-reads after the write so the response carries the new revision and updated_at;
            // for a no-op it reflects the unchanged row.
            val updated = requireNotNull(getTrustedDevice(conn, deviceId))
            val response = TrustedDeviceActionResponse(
                deviceId = updated.deviceId,
                state = updated.lifecycleState(),
                revision = updated.revision,
                changed = changed,
                updatedAt = updated.updatedAt.toString(),
            )
            // The success row stores every response field, so a later replay rebuilds an identical
            // response without reading remote_device_trust.
            persistTrustedDeviceActionSuccess(conn, storageKey, requestFingerprint, action, response)
            TrustedDeviceActionPersistenceResult.Applied(response, replayed = false)
        }
    }

    /** Metadata-only: record connection timestamps at path level. */
    fun recordDeviceConnection(deviceId: String, remote: Boolean, at: Instant = Clock.System.now()) {
        // Uses the same fixed-column choice as recordHostConnection. It leaves revision untouched,
        // so connection bookkeeping never makes a pending lifecycle action stale, and an unknown
        // deviceId updates nothing.
        db.withConnection { conn ->
            val column = if (remote) "last_remote_connection" else "last_lan_connection"
            conn.prepareStatement(
                "UPDATE remote_device_trust SET $column = ?, updated_at = ? WHERE device_id = ?",
            ).use { ps ->
                ps.setString(1, at.toString())
                ps.setString(2, Clock.System.now().toString())
                ps.setString(3, deviceId)
                ps.executeUpdate()
            }
        }
    }

    /** Set (or clear) the active remote session for a device. */
    fun setActiveRemoteSession(deviceId: String, sessionId: String?) {
        // Passing null clears the session. Revision is not incremented, so a session change does
        // not invalidate an expectedRevision held by a caller.
        db.withConnection { conn ->
            conn.prepareStatement(
                "UPDATE remote_device_trust SET active_remote_session = ?, updated_at = ? WHERE device_id = ?",
            ).use { ps ->
                ps.setString(1, sessionId)
                ps.setString(2, Clock.System.now().toString())
                ps.setString(3, deviceId)
                ps.executeUpdate()
            }
        }
    }

    // -------------------------------------------------------------------------
    // Mapping helpers
    // -------------------------------------------------------------------------

    private fun ResultSet.toHostRegistration() = RemoteHostRegistrationRecord(
        id = getString("id"),
        hostId = getString("host_id"),
        enabled = getInt("enabled") == 1,
        relayEndpoint = getString("relay_endpoint"),
        allowedDeviceIds = getString("allowed_device_ids").let { s ->
            if (s.isNullOrBlank()) emptySet() else s.split(",").toSet()
        },
        protocolVersion = getInt("protocol_version"),
        credentialState = getString("credential_state"),
        lastCredentialRotation = getString("last_credential_rotation")?.let { Instant.parse(it) },
        rotationDueAt = getString("rotation_due_at")?.let { Instant.parse(it) },
        lastRemoteConnection = getString("last_remote_connection")?.let { Instant.parse(it) },
        lastLanConnection = getString("last_lan_connection")?.let { Instant.parse(it) },
        registeredAt = Instant.parse(getString("registered_at")),
        updatedAt = Instant.parse(getString("updated_at")),
    )

    /**
     * Integer flags count as true only when exactly 1. Nullable timestamp columns map to null
     * Instants, while paired_at, updated_at and revision are read as required values.
     */
    private fun ResultSet.toDeviceTrust() = RemoteDeviceTrustRecord(
        deviceId = getString("device_id"),
        hostId = getString("host_id"),
        displayName = getString("display_name"),
        lanAllowed = getInt("lan_allowed") == 1,
        remoteAllowed = getInt("remote_allowed") == 1,
        remoteApprovals = getInt("remote_approvals") == 1,
        remoteAttachments = getInt("remote_attachments") == 1,
        biometricRequired = getInt("biometric_required") == 1,
        credentialState = getString("credential_state"),
        devicePublicKeyB64 = getString("device_public_key_b64"),
        deviceFingerprint = getString("device_fingerprint"),
        deviceCredentialVersion = getInt("device_credential_version"),
        lastRemoteConnection = getString("last_remote_connection")?.let { Instant.parse(it) },
        lastLanConnection = getString("last_lan_connection")?.let { Instant.parse(it) },
        activeRemoteSession = getString("active_remote_session"),
        suspendedAt = getString("suspended_at")?.let { Instant.parse(it) },
        revokedAt = getString("revoked_at")?.let { Instant.parse(it) },
        pairedAt = Instant.parse(getString("paired_at")),
        revision = getLong("revision"),
        updatedAt = Instant.parse(getString("updated_at")),
    )

    /**
     * Overload that takes a connection, so applyTrustedDeviceAction can read within its own block;
     * the public overload delegates here.
     */
    private fun getTrustedDevice(connection: Connection, deviceId: String): RemoteDeviceTrustRecord? =
        connection.prepareStatement("SELECT * FROM remote_device_trust WHERE device_id = ?").use { statement ->
            statement.setString(1, deviceId)
            statement.executeQuery().use { rows -> if (rows.next()) rows.toDeviceTrust() else null }
        }

    /**
     * Returns null when no action has been recorded under the storage key.
     */
    private fun existingTrustedDeviceAction(
        connection: Connection,
        storageKey: String,
    ): StoredTrustedDeviceAction? =
        connection.prepareStatement(
            """
            SELECT request_fingerprint, device_id, result_state, result_revision, result_changed,
                   result_updated_at, error_code, error_message
              FROM remote_device_action
             WHERE key = ?
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, storageKey)
            statement.executeQuery().use { rows ->
                if (!rows.next()) return@use null
                // A non-null result_state marks a recorded success; failures are written with all
                // result columns NULL.
                val resultState = rows.getString("result_state")
                StoredTrustedDeviceAction(
                    requestFingerprint = rows.getString("request_fingerprint"),
                    response = resultState?.let {
                        // valueOf throws if the stored text is not a TrustedDeviceLifecycleState
                        // constant. The success path stores state.name, which round-trips.
                        TrustedDeviceActionResponse(
                            deviceId = requireNotNull(rows.getString("device_id")),
                            state = TrustedDeviceLifecycleState.valueOf(it),
                            revision = rows.getLong("result_revision"),
                            changed = rows.getInt("result_changed") == 1,
                            updatedAt = rows.getString("result_updated_at"),
                        )
                    },
                    errorCode = rows.getString("error_code"),
                    errorMessage = rows.getString("error_message"),
                )
            }
        }

    /**
     * A plain INSERT with no conflict clause; it is reached only after existingTrustedDeviceAction
     * found no row for this key.
     */
    private fun persistTrustedDeviceActionSuccess(
        connection: Connection,
        storageKey: String,
        requestFingerprint: String,
        action: TrustedDeviceAction,
        response: TrustedDeviceActionResponse,
    ) {
        connection.prepareStatement(
            """
            INSERT INTO remote_device_action(
                key, request_fingerprint, device_id, action, result_state, result_revision,
                result_changed, result_updated_at, error_code, error_message, created_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?)
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, storageKey)
            statement.setString(2, requestFingerprint)
            statement.setString(3, response.deviceId)
            statement.setString(4, action.name)
            statement.setString(5, response.state.name)
            statement.setLong(6, response.revision)
            statement.setInt(7, if (response.changed) 1 else 0)
            statement.setString(8, response.updatedAt)
            // The error columns stay null. Together with a non-null result_state, this is how
            // existingTrustedDeviceAction distinguishes a success from a failure.
            statement.setString(9, null)
            statement.setString(10, null)
            statement.setString(11, Clock.System.now().toString())
            statement.executeUpdate()
        }
    }

    /**
     * Records a rejection with all result columns NULL, stored against the requested deviceId even
     * when no such device exists.
     */
    private fun persistTrustedDeviceActionFailure(
        connection: Connection,
        storageKey: String,
        requestFingerprint: String,
        deviceId: String,
        action: TrustedDeviceAction,
        code: String,
        message: String,
    ): TrustedDeviceActionPersistenceResult.Rejected {
        connection.prepareStatement(
            """
            INSERT INTO remote_device_action(
                key, request_fingerprint, device_id, action, result_state, result_revision,
                result_changed, result_updated_at, error_code, error_message, created_at
            ) VALUES(?,?,?,?,NULL,NULL,NULL,NULL,?,?,?)
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, storageKey)
            statement.setString(2, requestFingerprint)
            statement.setString(3, deviceId)
            statement.setString(4, action.name)
            statement.setString(5, code)
            statement.setString(6, message)
            statement.setString(7, Clock.System.now().toString())
            statement.executeUpdate()
        }
        // replayed = false marks a first evaluation; replays of this row come back through the
        // earlier branch with replayed = true.
        return TrustedDeviceActionPersistenceResult.Rejected(code, message, replayed = false)
    }
}
