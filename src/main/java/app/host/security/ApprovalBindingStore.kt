/*
 * Keeps approval bindings as JSON rows keyed by approval id, with state and consumption time
 * copied into their own columns so SQL can test them. Each write sets the JSON and those columns
 * together, so they stay in step. consumeIfFresh depends on this: it checks an in-memory copy
 * first, then lets a conditional update decide which caller wins.
 */
package app.host.security

import app.host.persistence.Database
import app.shared.domain.ApprovalBinding
import app.shared.domain.ApprovalBindingState
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * Durable approval bindings in `approval_binding`. Consumption is a single conditional update, so
 * two executions racing for one approval cannot both win.
 */
class ApprovalBindingStore(private val database: Database) {
    /**
     * With ignoreUnknownKeys, rows holding fields this build lacks still decode; encodeDefaults
     * writes every field, defaults included.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Delete and insert share one transaction, so storing the same approval id twice leaves one
     * row holding the latest binding.
     */
    fun store(binding: ApprovalBinding) = database.transaction { c ->
        c.prepareStatement("DELETE FROM approval_binding WHERE approval_id = ?").use { ps ->
            ps.setString(1, binding.approvalId); ps.executeUpdate()
        }
        c.prepareStatement(
            "INSERT INTO approval_binding(approval_id, tenant_id, state, consumed_at, binding_json) VALUES(?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, binding.approvalId); ps.setString(2, binding.tenantId); ps.setString(3, binding.state.name)
            ps.setString(4, binding.consumedAt?.toString()); ps.setString(5, json.encodeToString(ApprovalBinding.serializer(), binding))
            ps.executeUpdate()
        }
    }

    fun find(approvalId: String): ApprovalBinding? = database.withConnection { c ->
        c.prepareStatement("SELECT binding_json FROM approval_binding WHERE approval_id = ?").use { ps ->
            ps.setString(1, approvalId)
            ps.executeQuery().use { rs -> if (rs.next()) json.decodeFromString(ApprovalBinding.serializer(), rs.getString(1)) else null }
        }
    }

    /**
     * Marks [approval] consumed by [actionRunId] when its stored row is still exactly the granted,
     * unconsumed, unexpired grant; returns the consumed binding, or null when another execution won.
     */
    fun consumeIfFresh(approval: ApprovalBinding, now: Instant, actionRunId: String): ApprovalBinding? {
        // A stale, ungranted or already consumed copy is refused here without a database round
        // trip.
        if (!approval.isFresh(now) || approval.state != ApprovalBindingState.GRANTED || approval.consumedAt != null) return null
        val consumed = approval.copy(state = ApprovalBindingState.CONSUMED, consumedAt = now, consumedByRunId = actionRunId)
        return database.transaction { c ->
            val updated = c.prepareStatement(
                "UPDATE approval_binding SET state = ?, consumed_at = ?, binding_json = ? " +
                    "WHERE approval_id = ? AND state = ? AND consumed_at IS NULL",
            ).use { ps ->
                ps.setString(1, consumed.state.name); ps.setString(2, now.toString())
                ps.setString(3, json.encodeToString(ApprovalBinding.serializer(), consumed))
                ps.setString(4, approval.approvalId); ps.setString(5, ApprovalBindingState.GRANTED.name)
                ps.executeUpdate()
            }
            // A second racer finds consumed_at already set, matches no row and gets null; an
            // approval id with no stored row also returns null.
            if (updated == 1) consumed else null
        }
    }
}
