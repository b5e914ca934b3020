/*
 * Persists approval requests in one table and moves each through its states with guarded
 * single-row updates: insert stores a row as REQUESTED, decide changes a still-REQUESTED row to a
 * decided state, and consumeApproved marks an approved row as executed exactly once. Timestamps
 * are stored as Instant text from the system clock. Comparisons parse that text with julianday on
 * SQLite or TRY_CONVERT to datetimeoffset on the other dialect. Reads map rows through
 * toApprovalDto, and insertOrReuseActive builds on findForTarget, insert and find.
 */
package app.host.persistence

import app.shared.contracts.http.ApprovalRequestDto
import app.shared.contracts.http.ApprovalStateDto
import java.sql.Connection
import kotlinx.datetime.Clock

class ApprovalRequestRepository(private val db: Database) {
    fun insert(id: String, kind: String, targetId: String, agentRunId: String?, requestedBy: String, summary: String) {
        db.withConnection { c ->
            val now = Clock.System.now().toString()
            c.prepareStatement(
                "INSERT INTO approval_request(" +
                    "id, kind, target_id, agent_run_id, requested_by, summary, state, created_at" +
                ") VALUES(?,?,?,?,?,?,?,?)",
            ).use { ps ->
                ps.setString(1, id); ps.setString(2, kind); ps.setString(3, targetId)
                // A null agentRunId is passed straight to setString, so the column stores NULL;
                // findBoundExecution only matches rows where it is NULL.
                ps.setString(4, agentRunId); ps.setString(5, requestedBy); ps.setString(6, summary)
                // New rows always start as REQUESTED, which is the only state decide will move out
                // of.
                ps.setString(7, "REQUESTED"); ps.setString(8, now)
                ps.executeUpdate()
            }
        }
    }

    fun insertOrReuseActive(
        id: String,
        kind: String,
        targetId: String,
        agentRunId: String?,
        requestedBy: String,
        summary: String,
    ): ApprovalRequestDto = db.withConnection { connection ->
        // Reuses the active request for the target or inserts a new one; wrapped in a transaction unless one is already open.
        val operation = { _: Connection ->
            findForTarget(kind, targetId, activeOnly = true) ?: run {
                // The new row keeps the caller's id, so find(id) can read back what was just
                // inserted.
                insert(id, kind, targetId, agentRunId, requestedBy, summary)
                find(id) ?: error("approval request was not persisted")
            }
        }
        // autoCommit being true means no transaction is open yet, so the lookup and insert are
        // wrapped in one; otherwise they run inside the caller's.
        if (connection.autoCommit) db.transaction(operation) else operation(connection)
    }

    fun findLatestForTarget(kind: String, targetId: String): ApprovalRequestDto? =
        findForTarget(kind, targetId, activeOnly = false)

    /**
     * Matches only when id, kind, target and requester all agree and the request has no agent run.
     * It also returns whichever execution has already consumed the approval.
     */
    internal fun findBoundExecution(
        id: String,
        kind: String,
        targetId: String,
        requestedBy: String,
    ): ApprovalExecutionState? = db.withConnection { connection ->
        connection.prepareStatement(
            "SELECT id, kind, target_id, agent_run_id, requested_by, summary, state, " +
                "decided_by, decision_reason, created_at, decided_at, expires_at, execution_consumed_by " +
                "FROM approval_request WHERE id=? AND kind=? AND target_id=? AND requested_by=? " +
                "AND agent_run_id IS NULL",
        ).use { statement ->
            listOf(id, kind, targetId, requestedBy).forEachIndexed { index, value ->
                statement.setString(index + 1, value)
            }
            // At most one row can match because id is part of the filter.
            statement.executeQuery().use { rows ->
                if (rows.next()) ApprovalExecutionState(rows.toApprovalDto(), rows.getString("execution_consumed_by"))
                else null
            }
        }
    }

    /**
     * Returns true for only one caller per approval. The update requires APPROVED, the same
     * decider and reason, an unexpired or absent expiry, and a still-empty execution_consumed_by.
     */
    internal fun consumeApproved(
        id: String,
        kind: String,
        targetId: String,
        requestedBy: String,
        decidedBy: String,
        reason: String,
        executionId: String,
    ): Boolean = db.withConnection { connection ->
        val expiryPredicate = if (db.hostDialect == Dialect.SQLITE) {
            "julianday(expires_at) > julianday(?)"
        } else {
            "TRY_CONVERT(datetimeoffset, expires_at) > TRY_CONVERT(datetimeoffset, ?)"
        }
        connection.prepareStatement(
            "UPDATE approval_request SET execution_consumed_by=?, execution_consumed_at=? " +
                "WHERE id=? AND kind=? AND target_id=? AND requested_by=? AND decided_by=? " +
                "AND decision_reason=? AND state='APPROVED' AND execution_consumed_by IS NULL " +
                "AND (expires_at IS NULL OR $expiryPredicate)",
        ).use { statement ->
            val now = Clock.System.now().toString()
            // The nine bindings follow the placeholders in order. The final now fills the expiry
            // predicate, so expiry is checked against the same instant recorded as
            // execution_consumed_at.
            listOf(executionId, now, id, kind, targetId, requestedBy, decidedBy, reason, now)
                .forEachIndexed { index, value -> statement.setString(index + 1, value) }
            // A repeat call matches nothing because execution_consumed_by is no longer NULL, so it
            // returns false.
            statement.executeUpdate() == 1
        }
    }

    /**
     * Active means REQUESTED or APPROVED; with activeOnly false, any state counts and only the
     * newest row is returned.
     */
    private fun findForTarget(kind: String, targetId: String, activeOnly: Boolean): ApprovalRequestDto? = db.withConnection { c ->
        val activeFilter = if (activeOnly) " AND state IN ('REQUESTED', 'APPROVED')" else ""
        // SQLite breaks created_at ties by rowid and limits in SQL. The other dialect has no
        // LIMIT, so the maxRows cap set below keeps only the first row.
        val newest = if (db.hostDialect == Dialect.SQLITE) " ORDER BY julianday(created_at) DESC, rowid DESC LIMIT 1"
        else " ORDER BY TRY_CONVERT(datetimeoffset, created_at) DESC, id DESC"
        c.prepareStatement(
            "SELECT id, kind, target_id, agent_run_id, requested_by, summary, state, decided_by, decision_reason, " +
                "created_at, decided_at, expires_at FROM approval_request WHERE kind=? AND target_id=?$activeFilter$newest",
        ).use { statement ->
            statement.maxRows = 1
            statement.setString(1, kind)
            statement.setString(2, targetId)
            statement.executeQuery().use { rows -> if (rows.next()) rows.toApprovalDto() else null }
        }
    }

    /**
     * Only a row still in REQUESTED can change, so a second decision on the same request returns
     * false.
     */
    fun decide(
        id: String,
        state: ApprovalStateDto,
        decidedBy: String,
        reason: String?,
        idempotencyKey: String? = null,
        requestFingerprint: String? = null,
    ): Boolean =
        db.withConnection { c ->
            val decidedAt = Clock.System.now().toString()
            val predicate = if (db.hostDialect == Dialect.SQLITE) "julianday(expires_at) > julianday(?)"
            else "TRY_CONVERT(datetimeoffset, expires_at) > TRY_CONVERT(datetimeoffset, ?)"
            // Moving to EXPIRED skips the expiry check so overdue requests can still be expired.
            // Any other state requires expires_at to be NULL or later than decidedAt.
            val expiryPredicate = if (state == ApprovalStateDto.EXPIRED) "" else " AND (expires_at IS NULL OR $predicate)"
            c.prepareStatement(
                "UPDATE approval_request " +
                    "SET state = ?, decided_by = ?, decision_reason = ?, decided_at = ?, " +
                    "decision_idempotency_key = ?, decision_request_fingerprint = ? " +
                    "WHERE id = ? AND state = 'REQUESTED'" + expiryPredicate,
            ).use { ps ->
                ps.setString(1, state.name); ps.setString(2, decidedBy); ps.setString(3, reason)
                ps.setString(4, decidedAt)
                ps.setString(5, idempotencyKey); ps.setString(6, requestFingerprint)
                ps.setString(7, id)
                // The eighth placeholder exists only when the expiry predicate was appended, so it
                // is bound only then.
                if (expiryPredicate.isNotEmpty()) ps.setString(8, decidedAt)
                ps.executeUpdate() == 1
            }
        }

    /**
     * True only if the request was already approved or rejected with this same idempotency key and
     * fingerprint. That lets a caller tell a repeated submission from a conflicting one after
     * decide returns false.
     */
    fun isDecisionReplay(id: String, idempotencyKey: String, requestFingerprint: String): Boolean =
        db.withConnection { connection ->
            connection.prepareStatement(
                "SELECT 1 FROM approval_request " +
                    "WHERE id=? AND decision_idempotency_key=? AND decision_request_fingerprint=? " +
                    "AND state IN ('APPROVED', 'REJECTED')",
            ).use { statement ->
                statement.setString(1, id); statement.setString(2, idempotencyKey)
                statement.setString(3, requestFingerprint); statement.executeQuery().use { it.next() }
            }
        }

    /**
     * Sorts on the stored created_at text rather than a parsed time, unlike findForTarget.
     */
    fun listOpen(): List<ApprovalRequestDto> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT id, kind, target_id, agent_run_id, requested_by, summary, state, " +
                "decided_by, decision_reason, created_at, decided_at, expires_at " +
                "FROM approval_request WHERE state = 'REQUESTED' ORDER BY created_at DESC",
        ).use { ps -> ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toApprovalDto()) } } }
    }

    /**
     * Returns null when no row has this id.
     */
    fun find(id: String): ApprovalRequestDto? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT id, kind, target_id, agent_run_id, requested_by, summary, state, " +
                "decided_by, decision_reason, created_at, decided_at, expires_at " +
                "FROM approval_request WHERE id = ?",
        ).use { ps -> ps.setString(1, id); ps.executeQuery().use { rs -> if (rs.next()) rs.toApprovalDto() else null } }
    }
}
