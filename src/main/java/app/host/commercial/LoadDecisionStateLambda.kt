/*
 * Reads one decision's stored state for a tenant as a function over a JDBC connection. It selects
 * decision_json by decision and tenant id, then decodes it with the supplied strategy through the
 * service's Json. No row or a null column gives null.
 */
package app.host.commercial

import java.sql.Connection
import kotlinx.serialization.DeserializationStrategy

internal class LoadDecisionStateLambda<T : Any>(
    private val decisionId: String,
    private val tenantId: String,
    private val service: RhysRevenuePortalService,
    private val strategy: DeserializationStrategy<T>,
) : (Connection) -> T? {
    /**
     * use closes the statement and result set even on the early returns.
     */
    override fun invoke(conn: Connection): T? {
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
                return runCatching {
                    service.json.decodeFromString(strategy, raw)
                }.getOrNull()
            }
        }
    }
}
