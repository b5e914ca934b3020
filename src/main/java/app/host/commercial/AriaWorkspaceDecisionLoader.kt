/*
 * Loads the newest commercial_decision row for one tenant and executive and decodes it as an
 * AriaWorkspaceState; the caller supplies and owns the Connection.
 */
package app.host.commercial

class AriaWorkspaceDecisionLoader(
  private val tenantId: String,
  private val executiveInstanceId: String,
  private val service: EzraAriaGrowthPortalService,
) : (java.sql.Connection) -> AriaWorkspaceState? {
  override fun invoke(conn: java.sql.Connection): AriaWorkspaceState? {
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
          // Any decode exception becomes null, and older rows are not tried as a fallback.
          return runCatching { service.json.decodeFromString<AriaWorkspaceState>(raw) }.getOrNull()
        }
      }
  }
}
