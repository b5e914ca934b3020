/*
 * Loads a saved workspace state for one decision and tenant. It reads the same decision_json
 * column as LoadDecisionStateLambda but always decodes it as RhysWorkspaceState. The declared
 * return type is Any?, so callers must cast the result. An absent row, a null column or a decode
 * failure each yields null.
 */
package app.host.commercial

import java.sql.Connection

internal class RhysWorkspaceLoadDecisionStateLambda(
    private val decisionId: String,
    private val tenantId: String,
    private val service: RhysRevenuePortalService,
) : (Connection) -> Any? {
    override fun invoke(conn: Connection): Any? {
        conn.prepareStatement(
            """
            SELECT decision_json
            FROM commercial_decision
            WHERE decision_id = ? AND tenant_id = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, decisionId)
            ps.setString(2, tenantId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return null
                val raw = rs.getString("decision_json") ?: return null
                // Stored JSON that cannot be decoded counts as no saved state.
                return runCatching { service.json.decodeFromString(RhysWorkspaceState.serializer(), raw) }.getOrNull()
            }
        }
    }
}
