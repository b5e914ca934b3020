/*
 * Decodes the most recent commercial_decision for a tenant and executive into an
 * EzraWorkspaceState, using the service's Json instance on a caller-owned Connection.
 */
package app.host.commercial

class EzraWorkspaceDecisionLoader(
  private val tenantId: String,
  private val executiveInstanceId: String,
  private val service: EzraAriaGrowthPortalService,
) : (java.sql.Connection) -> EzraWorkspaceState? {
  override fun invoke(conn: java.sql.Connection): EzraWorkspaceState? {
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
          // Malformed or differently shaped JSON also returns null instead of throwing.
          return runCatching { service.json.decodeFromString<EzraWorkspaceState>(raw) }.getOrNull()
        }
      }
  }
}
