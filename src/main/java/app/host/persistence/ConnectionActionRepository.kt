/*
 * Tracks idempotent connection actions per tenant in the tenant_connection_action table, so a
 * repeated request with the same key runs only once or replays its stored response. claim either
 * inserts a pending row or returns the existing row once its action type and fingerprint are
 * checked. complete runs the caller's mutation for an acquired claim and stores the JSON-encoded
 * result. replay decodes that stored result for an existing claim. A row with no stored response
 * makes replay throw ConnectionActionOutcomeUnknownException.
 */
package app.host.persistence

import java.sql.ResultSet
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

class ConnectionActionRepository(private val db: Database) {
    data class Record(
        val tenantId: String,
        val key: String,
        val type: ConnectionActionType,
        val fingerprint: String,
        val connectionId: String,
        val responseJson: String?
    )

    /**
     * Acquired means this call inserted the row and owns the pending action; Existing means the
     * key was already claimed with a matching type and fingerprint.
     */
    sealed interface Claim {
        data class Acquired(val record: Record) : Claim
        data class Existing(val record: Record) : Claim
    }

    fun find(tenantId: String, key: String): Record? = db.withConnection { connection ->
        connection.prepareStatement(
            "SELECT * FROM tenant_connection_action WHERE tenant_id=? AND idempotency_key=?"
        ).use { statement ->
            statement.setString(1, tenantId)
            statement.setString(2, key)
            statement.executeQuery().use { result -> if (result.next()) result.row() else null }
        }
    }

    /**
     * Returns only START_OAUTH rows for this connection that already have a stored response, in
     * the order the database yields them.
     */
    fun authorizationsForConnection(tenantId: String, connectionId: String): List<Record> =
        db.withConnection { connection ->
            connection.prepareStatement(
                """SELECT * FROM tenant_connection_action
                    WHERE tenant_id=? AND connection_id=? AND action_type='START_OAUTH' AND response_json IS NOT NULL"""
            ).use { statement ->
                statement.setString(1, tenantId)
                statement.setString(2, connectionId)
                statement.executeQuery().use { result ->
                    buildList { while (result.next()) add(result.row()) }
                }
            }
        }

    /**
     * valueOf throws if action_type holds a name that ConnectionActionType does not declare.
     */
    private fun ResultSet.row() = Record(
        getString("tenant_id"),
        getString("idempotency_key"),
        ConnectionActionType.valueOf(getString("action_type")),
        getString("request_fingerprint"),
        getString("connection_id"),
        getString("response_json")
    )

    /**
     * ignoreUnknownKeys lets a stored payload that has extra fields still decode into the
     * serializer's type.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    fun claim(tenantId: String, key: String, type: ConnectionActionType, fingerprint: String, connectionId: String): Claim {
        require(tenantId.isNotBlank() && connectionId.isNotBlank()) { "tenant and connection are required" }
        // For example, a 201-character key, or a key containing a tab, fails here before any
        // database access.
        require(key.isNotBlank() && key.length <= 200 && key.none(Char::isISOControl)) {
            "idempotencyKey must contain 1 to 200 non-control characters"
        }
        // Exactly 64 lowercase hex characters are accepted, so an uppercase hex digest is
        // rejected.
        require(fingerprint.matches(Regex("[0-9a-f]{64}"))) { "a SHA-256 request fingerprint is required" }
        return db.transaction { connection ->
            val inserted = connection.prepareStatement(
                """INSERT INTO tenant_connection_action (
                    tenant_id, idempotency_key, action_type, request_fingerprint, connection_id, created_at
                ) VALUES (?, ?, ?, ?, ?, ?)
                    ON CONFLICT(tenant_id, idempotency_key) DO NOTHING"""
            ).use { statement ->
                statement.setString(1, tenantId)
                statement.setString(2, key)
                statement.setString(3, type.name)
                statement.setString(4, fingerprint)
                statement.setString(5, connectionId)
                statement.setString(6, Clock.System.now().toString())
                statement.executeUpdate()
            }
            // Zero affected rows means ON CONFLICT skipped the insert because the tenant and key
            // are already claimed; a mismatched type or fingerprint throws
            // ConnectionActionConflictException instead of returning Existing.
            if (inserted == 0) {
                val existing = find(tenantId, key) ?: error("conflicting connection action is missing")
                verify(existing, type, fingerprint)
                return@transaction Claim.Existing(existing)
            }
            check(inserted == 1) { "connection action claim was not persisted" }
            // The returned record has a null response, like the pending row just inserted.
            Claim.Acquired(Record(tenantId, key, type, fingerprint, connectionId, null))
        }
    }

    fun <T> replay(
        record: Record,
        type: ConnectionActionType,
        fingerprint: String,
        serializer: KSerializer<T>
    ): T {
        verify(record, type, fingerprint)
        // A null response means the claimed action never completed, so there is no outcome to
        // replay.
        val payload = record.responseJson ?: throw ConnectionActionOutcomeUnknownException()
        return json.decodeFromString(serializer, payload)
    }

    fun <T> complete(
        claim: Claim.Acquired,
        serializer: KSerializer<T>,
        mutation: () -> T
    ): T = db.transaction { connection ->
        val record = claim.record
        // Re-reads the row inside the transaction, so a row changed or completed since the claim
        // fails these checks before the mutation runs.
        val current = find(record.tenantId, record.key) ?: error("connection action claim is missing")
        verify(current, record.type, record.fingerprint)
        check(current.connectionId == record.connectionId && current.responseJson == null) {
            "connection action claim is no longer pending"
        }
        // If the mutation throws, the UPDATE below is never reached and no response is written.
        val result = mutation()
        connection.prepareStatement(
            """UPDATE tenant_connection_action SET response_json=?, completed_at=?
                    WHERE tenant_id=? AND idempotency_key=? AND response_json IS NULL"""
        ).use { statement ->
            statement.setString(1, json.encodeToString(serializer, result))
            statement.setString(2, Clock.System.now().toString())
            statement.setString(3, record.tenantId)
            statement.setString(4, record.key)
            // The response_json IS NULL guard means a concurrent completion updates zero rows, so
            // this check throws after the mutation has already run.
            check(statement.executeUpdate() == 1) { "connection action completion was not persisted" }
        }
        result
    }

    private fun verify(record: Record, type: ConnectionActionType, fingerprint: String) {
        if (record.type != type || record.fingerprint != fingerprint) {
            throw ConnectionActionConflictException()
        }
    }
}
