/*
 * Persists compaction requests to the compaction_request table and reads back the newest one for a
 * target. insert writes a full row, updateState then changes the state and stamps one timestamp
 * per call, and findForTarget turns the newest matching row back into a CompactionRequestDto
 * through rowToRequest. Enums are stored by constant name and instants as their toString text, so
 * readers must convert them back with valueOf and Instant.parse.
 */
package app.host.persistence

import app.shared.contracts.http.CompactionRequestDto
import app.shared.contracts.http.CompactionStateDto
import app.shared.contracts.http.CompactionTargetTypeDto
import kotlinx.datetime.Instant
import java.sql.ResultSet

class CompactionRequestRepository(private val db: Database) {

    fun insert(req: CompactionRequestDto) {
        db.withConnection { c ->
            c.prepareStatement(
                """INSERT INTO compaction_request(
                id, target_type, target_id, state, warning_threshold, automatic_threshold,
                reserved_output_budget, preferred_model_id, created_at, started_at, completed_at,
                failure_reason
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)"""
            ).use { ps ->
                ps.setString(1, req.id)
                // Enum columns hold the constant name, which rowToRequest converts back with
                // valueOf, so a stored name that matches no constant makes that row throw on load.
                ps.setString(2, req.targetType.name)
                ps.setString(3, req.targetId)
                ps.setString(4, req.state.name)
                ps.setInt(5, req.warningThreshold)
                ps.setInt(6, req.automaticThreshold)
                ps.setInt(7, req.reservedOutputBudget)
                ps.setString(8, req.preferredModelId)
                ps.setString(9, req.createdAt.toString())
                // A null startedAt or completedAt is written as SQL NULL, and rowToRequest maps
                // NULL back to null rather than parsing it.
                ps.setString(10, req.startedAt?.toString())
                ps.setString(11, req.completedAt?.toString())
                ps.setString(12, req.failureReason)
                ps.executeUpdate()
            }
        }
    }

    fun updateState(id: String, state: CompactionStateDto, now: Instant, failureReason: String? = null) {
        db.withConnection { c ->
            // Terminal states stamp completed_at; any other state stamps started_at.
            val updateQuery = when (state) {
                CompactionStateDto.COMPLETED -> "UPDATE compaction_request SET state = ?, completed_at = ? WHERE id = ?"
                CompactionStateDto.FAILED -> "UPDATE compaction_request SET state = ?, completed_at = ?, failure_reason = ? WHERE id = ?"
                // Like COMPLETED, these leave started_at untouched; only the else branch rewrites
                // started_at, and it does so on every call, so the latest non-terminal transition
                // time wins.
                CompactionStateDto.CANCELLED, CompactionStateDto.INTERRUPTED, CompactionStateDto.SUPERSEDED ->
                    "UPDATE compaction_request SET state = ?, completed_at = ? WHERE id = ?"
                else -> "UPDATE compaction_request SET state = ?, started_at = ? WHERE id = ?"
            }
            // Only FAILED has four placeholders, with failureReason bound before the id; for any
            // other state failureReason is ignored, e.g. updateState(id, COMPLETED, now, "x")
            // writes only state and completed_at.
            c.prepareStatement(updateQuery).use { ps ->
                if (state == CompactionStateDto.FAILED) {
                    ps.setString(1, state.name)
                    ps.setString(2, now.toString())
                    ps.setString(3, failureReason)
                    ps.setString(4, id)
                } else {
                    ps.setString(1, state.name)
                    ps.setString(2, now.toString())
                    ps.setString(3, id)
                }
                ps.executeUpdate()
            }
        }
    }

    /**
     * Returns only the most recent request for the target, by created_at text in descending order,
     * or null when none exists.
     */
    fun findForTarget(targetType: CompactionTargetTypeDto, targetId: String): CompactionRequestDto? {
        return db.withConnection { c ->
            c.prepareStatement("SELECT * FROM compaction_request WHERE target_type = ? AND target_id = ? ORDER BY created_at DESC LIMIT 1").use { ps ->
                ps.setString(1, targetType.name)
                ps.setString(2, targetId)
                ps.executeQuery().use { rs ->
                    if (rs.next()) rowToRequest(rs) else null
                }
            }
        }
    }

    /**
     * The workflow version is not read from any column, so every loaded request reports "v1.0"
     * whatever was inserted.
     */
    private fun rowToRequest(rs: ResultSet) = CompactionRequestDto(
        id = rs.getString("id"),
        targetType = CompactionTargetTypeDto.valueOf(rs.getString("target_type")),
        targetId = rs.getString("target_id"),
        state = CompactionStateDto.valueOf(rs.getString("state")),
        workflowVersion = "v1.0",
        warningThreshold = rs.getInt("warning_threshold"),
        automaticThreshold = rs.getInt("automatic_threshold"),
        reservedOutputBudget = rs.getInt("reserved_output_budget"),
        preferredModelId = rs.getString("preferred_model_id"),
        createdAt = Instant.parse(rs.getString("created_at")),
        startedAt = rs.getString("started_at")?.let { Instant.parse(it) },
        completedAt = rs.getString("completed_at")?.let { Instant.parse(it) },
        failureReason = rs.getString("failure_reason")
    )
}
