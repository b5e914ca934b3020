/*
 * Persists operator authority records, temporary restrictions and reconciliation snapshots through
 * db.withConnection, choosing SQLite or hosted T-SQL upsert syntax from db.hostDialect. Each row
 * stores the whole object as JSON next to mirrored columns that queries filter and sort on. The
 * status-change methods write only those columns, so both loaders decode the JSON and then overlay
 * the current status column. The reconciliation log is only inserted into, one row per call, and
 * is read back newest first by reconciled_at.
 */
package app.host.persistence

import app.shared.domain.AuthorityStatus
import app.shared.domain.AuthorityType
import app.shared.domain.EffectiveAuthorityState
import app.shared.domain.OperatorAuthorityRecord
import app.shared.domain.TemporaryRestriction
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import java.util.UUID

/** Stores OperatorAuthorityRecord + TemporaryRestriction rows and the
 * reconciliation audit log. Full objects persist as JSON; the
 * precedence/status/type columns are mirrored for governed querying. */
class AuthorityRepository(private val db: Database) {
    /**
     * encodeDefaults writes default-valued properties into the stored JSON, and ignoreUnknownKeys
     * lets a row whose JSON carries fields the current class lacks still decode.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /**
     * Insert-or-update keyed on authority_id. On conflict only status, precedence and record_json
     * change, so authority_type, issued_by and issued_at keep their first-written values, and the
     * issued_at ordering key stays fixed even if a re-upserted record carries a different
     * issuedAt.
     */
    fun upsertOperatorAuthority(r: OperatorAuthorityRecord) = db.withConnection {
        it.prepareStatement(
            // Per-engine idempotent insert-or-replace.
            when (db.hostDialect) {
                Dialect.SQLITE ->
                    """INSERT INTO operator_authority_record(authority_id, authority_type, status,
                   precedence, issued_by, issued_at, record_json)
                   VALUES(?, ?, ?, ?, ?, ?, ?)
                   ON CONFLICT(authority_id) DO UPDATE SET
                     status = excluded.status, precedence = excluded.precedence,
                     record_json = excluded.record_json"""
                // HOLDLOCK keeps the key range locked for the whole MERGE, so two concurrent
                // upserts of a new id cannot both take the NOT MATCHED branch.
                Dialect.HOSTED_TSQL ->
                    // Merge on authority_id, the same identity as the SQLite conflict target.
                    """MERGE INTO operator_authority_record WITH (HOLDLOCK) AS target
                   USING (VALUES (?, ?, ?, ?, ?, ?, ?)) AS source(
                     authority_id, authority_type, status, precedence, issued_by, issued_at, record_json
                   )
                   ON target.authority_id = source.authority_id
                   WHEN MATCHED THEN UPDATE SET
                     status = source.status, precedence = source.precedence,
                     record_json = source.record_json
                   WHEN NOT MATCHED THEN INSERT (
                     authority_id, authority_type, status, precedence, issued_by, issued_at, record_json
                   ) VALUES (
                     source.authority_id, source.authority_type, source.status, source.precedence,
                     source.issued_by, source.issued_at, source.record_json
                   );"""
            },
        ).use { ps ->
            ps.setString(1, r.authorityId); ps.setString(2, r.authorityType.name)
            // Bind positions follow the column order shared by both dialect statements; enums are
            // stored by name, which the loaders parse back with valueOf.
            ps.setString(3, r.status.name); ps.setString(4, r.precedence.name)
            // issuedAt is stored as its Instant.toString() text, and that text column is what the
            // loaders order by.
            ps.setString(5, r.issuedBy.name); ps.setString(6, r.issuedAt.toString())
            ps.setString(7, json.encodeToString(OperatorAuthorityRecord.serializer(), r))
            ps.executeUpdate()
        }
    }

    /**
     * Returns records oldest issued_at first, filtered by type when one is given, or all records
     * when type is null; an empty table yields an empty list.
     */
    fun loadOperatorAuthorities(type: AuthorityType? = null): List<OperatorAuthorityRecord> = db.withConnection {
        // The stored status column is authoritative for the record state; the
        // embedded record_json carries the record as originally issued. Return
        // the record with its current column status.
        val sql = if (type == null) {
            "SELECT record_json, status FROM operator_authority_record ORDER BY issued_at ASC"
        } else {
            "SELECT record_json, status FROM operator_authority_record WHERE authority_type = ? ORDER BY issued_at ASC"
        }
        val out = mutableListOf<OperatorAuthorityRecord>()
        // The unfiltered query has no parameter, so a plain Statement is used instead of a
        // prepared one.
        if (type == null) {
            it.createStatement().executeQuery(sql).use { rs ->
                while (rs.next()) {
                    val decoded = json.decodeFromString(OperatorAuthorityRecord.serializer(), rs.getString(1))
                    // valueOf throws IllegalArgumentException if the column holds a name that is
                    // not an AuthorityStatus constant, which aborts the whole load.
                    val currentStatus = AuthorityStatus.valueOf(rs.getString(2))
                    // A record issued with one status and later changed through
                    // setOperatorAuthorityStatus comes back with the changed status, even though
                    // its JSON still holds the issued one.
                    out += decoded.copy(status = currentStatus)
                }
            }
        } else {
            it.prepareStatement(sql).use { ps ->
                ps.setString(1, type.name)
                ps.executeQuery().use { rs ->
                    while (rs.next()) {
                        val decoded = json.decodeFromString(OperatorAuthorityRecord.serializer(), rs.getString(1))
                        val currentStatus = AuthorityStatus.valueOf(rs.getString(2))
                        out += decoded.copy(status = currentStatus)
                    }
                }
            }
        }
        out
    }

    /** Status transition. Updates the status column only; the original
     * issued record blob is preserved. */
    fun setOperatorAuthorityStatus(authorityId: String, status: AuthorityStatus): Int =
        db.withConnection {
            // Returns the updated row count, so 0 means no record has that id; record_json is left
            // untouched.
            it.prepareStatement(
                "UPDATE operator_authority_record SET status = ? WHERE authority_id = ?",
            ).use { ps -> ps.setString(1, status.name); ps.setString(2, authorityId); ps.executeUpdate() }
        }

    /**
     * Same upsert scheme keyed on restriction_id. A conflict updates status, superseded_by and
     * restriction_json, while authority_type and issued_at keep their first-written values.
     */
    fun upsertTemporaryRestriction(r: TemporaryRestriction) = db.withConnection {
        it.prepareStatement(
            when (db.hostDialect) {
                Dialect.SQLITE ->
                    """INSERT INTO temporary_restriction(restriction_id, authority_type, status,
                   superseded_by, issued_at, restriction_json)
                   VALUES(?, ?, ?, ?, ?, ?)
                   ON CONFLICT(restriction_id) DO UPDATE SET
                     status = excluded.status, superseded_by = excluded.superseded_by,
                     restriction_json = excluded.restriction_json"""
                Dialect.HOSTED_TSQL ->
                    """MERGE INTO temporary_restriction WITH (HOLDLOCK) AS target
                   USING (VALUES (?, ?, ?, ?, ?, ?)) AS source(
                     restriction_id, authority_type, status, superseded_by, issued_at, restriction_json
                   )
                   ON target.restriction_id = source.restriction_id
                   WHEN MATCHED THEN UPDATE SET
                     status = source.status, superseded_by = source.superseded_by,
                     restriction_json = source.restriction_json
                   WHEN NOT MATCHED THEN INSERT (
                     restriction_id, authority_type, status, superseded_by, issued_at, restriction_json
                   ) VALUES (
                     source.restriction_id, source.authority_type, source.status,
                     source.superseded_by, source.issued_at, source.restriction_json
                   );"""
            },
        ).use { ps ->
            ps.setString(1, r.restrictionId); ps.setString(2, r.authorityType.name)
            ps.setString(3, r.status.name); ps.setString(4, r.supersededBy)
            ps.setString(5, r.issuedAt.toString())
            ps.setString(6, json.encodeToString(TemporaryRestriction.serializer(), r))
            ps.executeUpdate()
        }
    }

    fun loadTemporaryRestrictions(type: AuthorityType? = null): List<TemporaryRestriction> = db.withConnection {
        // Stored status column is authoritative (see loadOperatorAuthorities),
        // so a superseded restriction is returned as such.
        val sql = if (type == null) {
            "SELECT restriction_json, status FROM temporary_restriction ORDER BY issued_at ASC"
        } else {
            "SELECT restriction_json, status FROM temporary_restriction WHERE authority_type = ? ORDER BY issued_at ASC"
        }
        val out = mutableListOf<TemporaryRestriction>()
        if (type == null) {
            it.createStatement().executeQuery(sql).use { rs ->
                while (rs.next()) {
                    val decoded = json.decodeFromString(TemporaryRestriction.serializer(), rs.getString(1))
                    // Only status is overlaid. The superseded_by column is not read back, so the
                    // returned supersededBy is whatever the stored JSON held.
                    val currentStatus = AuthorityStatus.valueOf(rs.getString(2))
                    out += decoded.copy(status = currentStatus)
                }
            }
        } else {
            it.prepareStatement(sql).use { ps ->
                ps.setString(1, type.name)
                ps.executeQuery().use { rs ->
                    while (rs.next()) {
                        val decoded = json.decodeFromString(TemporaryRestriction.serializer(), rs.getString(1))
                        val currentStatus = AuthorityStatus.valueOf(rs.getString(2))
                        out += decoded.copy(status = currentStatus)
                    }
                }
            }
        }
        out
    }

    /** Marks a restriction superseded by another restriction. */
    fun supersedeTemporaryRestriction(restrictionId: String, supersededBy: String): Int =
        db.withConnection {
            // Writes the literal "SUPERSEDED", which the loader parses with
            // AuthorityStatus.valueOf, so that exact constant name must exist in the enum. Returns
            // the updated row count, which is 0 for an unknown id; restriction_json is unchanged.
            it.prepareStatement(
                "UPDATE temporary_restriction SET status = ?, superseded_by = ? WHERE restriction_id = ?",
            ).use { ps ->
                ps.setString(1, "SUPERSEDED")
                ps.setString(2, supersededBy); ps.setString(3, restrictionId); ps.executeUpdate()
            }
        }

    /**
     * Each call inserts a new row under a fresh random UUID, so logging the same state twice
     * produces two entries.
     */
    fun logReconciliation(state: EffectiveAuthorityState) = db.withConnection {
        it.prepareStatement(
            """INSERT INTO authority_reconciliation_log(entry_id, reconciled_at,
               determined_grant, denial_reason, state_json)
               VALUES(?, ?, ?, ?, ?)""",
        ).use { ps ->
            ps.setString(1, UUID.randomUUID().toString())
            ps.setString(2, state.reconciledAt.toString())
            // determined_grant summarises a single authority type: 1 if
            // COMMERCIAL_PROSPECT_CONTACT is granted, otherwise 0. Every other grant is recorded
            // only in state_json.
            ps.setInt(3, if (state.granted(AuthorityType.COMMERCIAL_PROSPECT_CONTACT)) 1 else 0)
            // The safe call binds null when the state has no denial.
            ps.setString(4, state.denial?.reason)
            ps.setString(5, json.encodeToString(EffectiveAuthorityState.serializer(), state))
            ps.executeUpdate()
        }
    }

    /**
     * Returns the entry with the greatest reconciled_at text, or null when the log is empty.
     */
    fun loadLatestReconciliation(): EffectiveAuthorityState? = db.withConnection {
        // Only the newest log entry is needed.
        it.prepareStatement(
            "SELECT state_json FROM authority_reconciliation_log ORDER BY reconciled_at DESC",
        ).use { ps ->
            ps.maxRows = 1
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@withConnection null
                json.decodeFromString(EffectiveAuthorityState.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Reads the current instant from the system clock; Instant is a point on the UTC timeline.
     */
    companion object { fun nowUtc(): Instant = Clock.System.now() }
}
