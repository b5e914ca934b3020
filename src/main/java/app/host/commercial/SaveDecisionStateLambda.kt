/*
 * Saves a decision payload as an upsert run against one connection. It first updates decided_at
 * and decision_json for the decision and tenant, and inserts a full row only if no row matched.
 * The insert also records the instance id, which the update path leaves unchanged.
 */
package app.host.commercial

import java.sql.Connection

private class SaveDecisionStateLambda(
    private val nowIso: String,
    private val payload: String,
    private val decisionId: String,
    private val tenantId: String,
    private val instanceId: String,
) : (Connection) -> Unit {
    override fun invoke(conn: Connection) {
        // Holds the update count so the insert branch can be chosen after the update statement is
        // closed.
        var updated = 0
        conn.prepareStatement(
            """
            UPDATE commercial_decision
            SET decided_at = ?, decision_json = ?
            WHERE decision_id = ? AND tenant_id = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, nowIso)
            ps.setString(2, payload)
            ps.setString(3, decisionId)
            ps.setString(4, tenantId)
            updated = ps.executeUpdate()
        }
        // No existing row for this decision: insert a new one.
        if (updated == 0) {
            conn.prepareStatement(
                """
                INSERT INTO commercial_decision (
                    decision_id, tenant_id, executive_instance_id, decided_at, decision_json
                ) VALUES (?, ?, ?, ?, ?)
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, decisionId)
                ps.setString(2, tenantId)
                ps.setString(3, instanceId)
                ps.setString(4, nowIso)
                ps.setString(5, payload)
                ps.executeUpdate()
            }
        }
    }
}
