/*
 * Tracks OAuth authorization attempts from creation through consumption to purge, with the
 * injected clock supplying every "now". create writes expiry both as ISO text and as epoch
 * milliseconds. The pending lookup, consume and purge compare expires_at_ms against the clock in
 * SQL, while statusOf compares the parsed Instant in Kotlin. Reads share one helper that binds
 * mixed parameters and maps the first row.
 */
package app.host.persistence

import app.shared.contracts.http.OAuthAttemptStatusDto
import java.sql.ResultSet
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * One-time OAuth authorization attempts. Only the SHA-256 of the state is stored; an attempt is
 * pending until it is consumed or its expiry passes. Expiry is also kept in epoch milliseconds so
 * the time comparisons happen in SQL.
 */
class OAuthAttemptRepository(private val db: Database, private val clock: Clock = Clock.System) {

    /**
     * Mirrors an oauth_attempt row; consumedAt stays null until consume succeeds.
     */
    data class OAuthAttemptRow(
        val attemptId: String,
        val tenantId: String,
        val moduleId: String,
        val connectionId: String?,
        val stateHash: String,
        val pkceVerifierSecretRef: String,
        val redirectUri: String,
        val expiresAt: Instant,
        val consumedAt: Instant?,
        val createdAt: Instant,
    )

    /**
     * Returns the inserted row count. consumed_at always starts as NULL.
     */
    fun create(
        attemptId: String,
        tenantId: String,
        moduleId: String,
        connectionId: String?,
        stateHash: String,
        pkceVerifierSecretRef: String,
        redirectUri: String,
        expiresAt: Instant,
    ): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO oauth_attempt(attempt_id, tenant_id, module_id, connection_id, state_hash, pkce_verifier_secret_ref, " +
                "redirect_uri, expires_at, expires_at_ms, consumed_at, created_at) VALUES(?,?,?,?,?,?,?,?,?,NULL,?)",
        ).use { ps ->
            ps.setString(1, attemptId); ps.setString(2, tenantId); ps.setString(3, moduleId); ps.setString(4, connectionId)
            // Only the hash of the state is bound, which findPendingByStateHash later matches.
            ps.setString(5, stateHash); ps.setString(6, pkceVerifierSecretRef); ps.setString(7, redirectUri)
            // Both expiry forms come from the same Instant. For example, an expiry of epoch 1000
            // ms stores its ISO text and 1000.
            ps.setString(8, expiresAt.toString()); ps.setLong(9, expiresAt.toEpochMilliseconds())
            // created_at uses the injected clock, like the expiry checks.
            ps.setString(10, clock.now().toString())
            ps.executeUpdate()
        }
    }

    /**
     * The tenant is part of the WHERE clause, so an attempt id belonging to another tenant yields
     * null.
     */
    fun attemptForTenant(tenantId: String, attemptId: String): OAuthAttemptRow? =
        one("SELECT * FROM oauth_attempt WHERE tenant_id = ? AND attempt_id = ?", tenantId, attemptId)

    /** The unconsumed, unexpired attempt issued with this state hash. */
    fun findPendingByStateHash(stateHash: String): OAuthAttemptRow? = one(
        "SELECT * FROM oauth_attempt WHERE state_hash = ? AND consumed_at IS NULL AND expires_at_ms > ?",
        stateHash, clock.now().toEpochMilliseconds(),
    )

    /**
     * Consumed is checked first, so a consumed attempt reports CONSUMED even after its expiry has
     * passed.
     */
    fun statusOf(attempt: OAuthAttemptRow): OAuthAttemptStatusDto = when {
        attempt.consumedAt != null -> OAuthAttemptStatusDto.CONSUMED
        // An expiry equal to now already counts as expired, matching the SQL test expires_at_ms >
        // now used for pending attempts.
        attempt.expiresAt <= clock.now() -> OAuthAttemptStatusDto.EXPIRED
        else -> OAuthAttemptStatusDto.PENDING
    }

    /** Marks a pending attempt consumed; false when it was already consumed, expired or unknown. */
    fun consume(tenantId: String, attemptId: String): Boolean = db.withConnection { c ->
        val now = clock.now()
        // The pending conditions and the write are one UPDATE, so no separate read happens between
        // checking and marking.
        c.prepareStatement(
            "UPDATE oauth_attempt SET consumed_at = ? WHERE tenant_id = ? AND attempt_id = ? AND consumed_at IS NULL AND expires_at_ms > ?",
        ).use { ps ->
            ps.setString(1, now.toString()); ps.setString(2, tenantId); ps.setString(3, attemptId)
            // With now at 1000 ms, an attempt expiring at 1000 is not updated and the call returns
            // false.
            ps.setLong(4, now.toEpochMilliseconds())
            // Exactly one changed row means this call did the consuming.
            ps.executeUpdate() == 1
        }
    }

    /**
     * Returns the deleted count, 0 when the tenant and attempt pair is unknown.
     */
    fun delete(tenantId: String, attemptId: String): Int = db.withConnection { c ->
        c.prepareStatement("DELETE FROM oauth_attempt WHERE tenant_id = ? AND attempt_id = ?").use { ps ->
            ps.setString(1, tenantId); ps.setString(2, attemptId); ps.executeUpdate()
        }
    }

    /**
     * Deletes across all tenants, including consumed attempts that have not expired yet.
     */
    fun purgeExpiredOrConsumed(): Int = db.withConnection { c ->
        c.prepareStatement("DELETE FROM oauth_attempt WHERE consumed_at IS NOT NULL OR expires_at_ms <= ?").use { ps ->
            ps.setLong(1, clock.now().toEpochMilliseconds()); ps.executeUpdate()
        }
    }

    /**
     * setObject is used because the parameters mix String and Long, such as the epoch
     * milliseconds.
     */
    private fun one(sql: String, vararg params: Any): OAuthAttemptRow? = db.withConnection { c ->
        c.prepareStatement(sql).use { ps ->
            params.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
            // Only the first matching row is mapped.
            ps.executeQuery().use { rs -> if (rs.next()) row(rs) else null }
        }
    }

    /**
     * Only consumed_at may be null; the other timestamps are parsed unconditionally.
     */
    private fun row(rs: ResultSet) = OAuthAttemptRow(
        attemptId = rs.getString("attempt_id"),
        tenantId = rs.getString("tenant_id"),
        moduleId = rs.getString("module_id"),
        connectionId = rs.getString("connection_id"),
        stateHash = rs.getString("state_hash"),
        pkceVerifierSecretRef = rs.getString("pkce_verifier_secret_ref"),
        redirectUri = rs.getString("redirect_uri"),
        expiresAt = Instant.parse(rs.getString("expires_at")),
        consumedAt = rs.getString("consumed_at")?.let(Instant::parse),
        createdAt = Instant.parse(rs.getString("created_at")),
    )
}
