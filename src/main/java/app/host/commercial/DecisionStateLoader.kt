/*
 * Runs the same latest-decision lookup as the typed loaders, but the target type comes from a
 * kotlinx.serialization DeserializationStrategy, so one class can decode any decision shape.
 */
package app.host.commercial

import kotlinx.serialization.DeserializationStrategy

/** Generic decision-state loader — decodes the latest `commercial_decision` for the given executive. */
class DecisionStateLoader<T : Any>(
  private val tenantId: String,
  private val executiveInstanceId: String,
  private val service: EzraAriaGrowthPortalService,
  private val strategy: DeserializationStrategy<T>,
) : (java.sql.Connection) -> T? {
  override fun invoke(conn: java.sql.Connection): T? {
    conn.prepareStatement(
      """
      SELECT decision_json
      FROM commercial_decision
      WHERE tenant_id = ? AND executive_instance_id = ?
      ORDER BY decided_at DESC
      """.trimIndent()
    ).use { ps ->
      ps.setString(1, tenantId)
      ps.setString(2, executiveInstanceId)
      ps.executeQuery().use { rs ->
        if (!rs.next()) return null
        val raw = rs.getString("decision_json") ?: return null
        // Decoding uses the service's Json settings with the given strategy; a thrown error
        // becomes null, so callers get the same result for bad JSON as for no row.
        return runCatching { service.json.decodeFromString(strategy, raw) }.getOrNull()
      }
    }
  }
}
