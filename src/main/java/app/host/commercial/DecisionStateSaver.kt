/*
 * Upserts one decision row. It first updates decided_at and decision_json for the decision_id
 * within the tenant. Only when that touches no row does it insert a new one. The payload string is
 * stored as given.
 */
package app.host.commercial

/** Generic decision-state upsert — writes [payload] for the given executive + [decisionId]. */
class DecisionStateSaver(
  private val nowIso: String,
  private val payload: String,
  private val decisionId: String,
  private val tenantId: String,
  private val executiveInstanceId: String,
) : (java.sql.Connection) -> Unit {
  override fun invoke(conn: java.sql.Connection) {
    // updated holds the affected-row count returned by executeUpdate.
    val updated = conn.prepareStatement(
      """
      UPDATE commercial_decision
      SET decided_at = ?, decision_json = ?
      WHERE decision_id = ? AND tenant_id = ?
      """.trimIndent()
    ).use { ps ->
      ps.setString(1, nowIso)
      ps.setString(2, payload)
      ps.setString(3, decisionId)
      ps.setString(4, tenantId)
      ps.executeUpdate()
    }
    // Zero means no row matched this decision_id and tenant, so a new row is created with
    // executive_instance_id; the update path leaves any stored executive_instance_id unchanged.
    if (updated == 0) {
      conn.prepareStatement(
        """
        INSERT INTO commercial_decision (
            decision_id, tenant_id, executive_instance_id, decided_at, decision_json
        ) VALUES (?, ?, ?, ?, ?)
        """.trimIndent()
      ).use { ps ->
        ps.setString(1, decisionId)
        ps.setString(2, tenantId)
        ps.setString(3, executiveInstanceId)
        ps.setString(4, nowIso)
        ps.setString(5, payload)
        ps.executeUpdate()
      }
    }
  }
}
