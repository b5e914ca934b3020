/*
 * Keeps agent permission grants in the mt_permission table. Rows are never deleted: revoke sets
 * revoked_at, and each read filters on revoked_at IS NULL, so only active grants are returned,
 * most recent granted_at first. The capability is stored as its enum name, and restrictedRecordIds
 * is stored as a JSON string array. Every read path turns rows into DTOs through rowToPermission,
 * so a change to a column or its encoding has to be made in both insert and that mapper.
 */
package app.host.persistence

import app.shared.contracts.http.MentalThinkingPermissionCapabilityDto
import app.shared.contracts.http.MentalThinkingPermissionDto
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import java.sql.ResultSet

class MentalThinkingPermissionRepository(private val db: Database) {

  fun insert(dto: MentalThinkingPermissionDto) {
    db.withConnection { c ->
      c.prepareStatement(
        """INSERT INTO mt_permission(
                id, agent_id, capability, workspace_id, restricted_record_ids, granted_at, revoked_at, granted_by
            ) VALUES(?,?,?,?,?,?,?,?)"""
      ).use { ps ->
        ps.setString(1, dto.id)
        ps.setString(2, dto.agentId)
        ps.setString(3, dto.capability.name)
        ps.setString(4, dto.workspaceId)
        // An empty list is stored as "[]". rowToPermission also maps a NULL column to an empty
        // list, so both cases read back the same way.
        ps.setString(5, mentalThinkingAndContextJson.encodeToString(ListSerializer(String.serializer()), dto.restrictedRecordIds))
        ps.setString(6, dto.grantedAt.toString())
        ps.setString(7, dto.revokedAt?.toString())
        ps.setString(8, dto.grantedBy)
        ps.executeUpdate()
      }
    }
  }

  /**
   * When capability is given, it is matched against the stored enum name, for example "READ" only
   * if that is the constant's name. When it is null, the filter is dropped and parameter 2 is
   * never bound, so the SQL text and the bindings must change together.
   */
  fun listForAgent(agentId: String, capability: String? = null): List<MentalThinkingPermissionDto> {
    return db.withConnection { c ->
      val sql = if (capability != null) {
        "SELECT * FROM mt_permission WHERE agent_id = ? AND capability = ? AND revoked_at IS NULL ORDER BY granted_at DESC"
      } else {
        "SELECT * FROM mt_permission WHERE agent_id = ? AND revoked_at IS NULL ORDER BY granted_at DESC"
      }
      c.prepareStatement(sql).use { ps ->
        ps.setString(1, agentId)
        if (capability != null) {
          ps.setString(2, capability)
        }
        ps.executeQuery().use { rs ->
          val out = ArrayList<MentalThinkingPermissionDto>()
          while (rs.next()) {
            out.add(rowToPermission(rs))
          }
          out
        }
      }
    }
  }

  /**
   * Returns active grants for every agent, with no agent or workspace filter.
   */
  fun listAllActive(): List<MentalThinkingPermissionDto> {
    return db.withConnection { c ->
      c.prepareStatement("SELECT * FROM mt_permission WHERE revoked_at IS NULL ORDER BY granted_at DESC").use { ps ->
        ps.executeQuery().use { rs ->
          val out = ArrayList<MentalThinkingPermissionDto>()
          while (rs.next()) {
            out.add(rowToPermission(rs))
          }
          out
        }
      }
    }
  }

  /**
   * With a null workspaceId, every active grant of the agent is revoked across all workspaces.
   * Otherwise only grants in that workspace are revoked. Rows that are already revoked keep their
   * first revoked_at because of the IS NULL condition.
   */
  fun revoke(agentId: String, workspaceId: String?, now: kotlinx.datetime.Instant) {
    db.withConnection { c ->
      val sql = when {
        workspaceId != null ->
          "UPDATE mt_permission SET revoked_at = ? WHERE agent_id = ? AND workspace_id = ? AND revoked_at IS NULL"
        else ->
          "UPDATE mt_permission SET revoked_at = ? WHERE agent_id = ? AND revoked_at IS NULL"
      }
      c.prepareStatement(sql).use { ps ->
        ps.setString(1, now.toString())
        ps.setString(2, agentId)
        if (workspaceId != null) {
          ps.setString(3, workspaceId)
        }
        ps.executeUpdate()
      }
    }
  }

  /**
   * Returns the single most recently granted active row for the agent, whatever its capability or
   * workspace, or null if the agent has none.
   */
  fun findActive(agentId: String): MentalThinkingPermissionDto? {
    return db.withConnection { c ->
      c.prepareStatement(
        "SELECT * FROM mt_permission WHERE agent_id = ? AND revoked_at IS NULL ORDER BY granted_at DESC LIMIT 1"
      ).use { ps ->
        ps.setString(1, agentId)
        ps.executeQuery().use { rs ->
          if (rs.next()) rowToPermission(rs) else null
        }
      }
    }
  }

  /**
   * valueOf throws IllegalArgumentException when the stored capability text is not an exact
   * constant name, and that makes the whole list call fail.
   */
  private fun rowToPermission(rs: ResultSet): MentalThinkingPermissionDto = MentalThinkingPermissionDto(
    id = rs.getString("id"),
    agentId = rs.getString("agent_id"),
    capability = MentalThinkingPermissionCapabilityDto.valueOf(rs.getString("capability")),
    workspaceId = rs.getString("workspace_id"),
    restrictedRecordIds = rs.getString("restricted_record_ids")
      ?.let { mentalThinkingAndContextJson.decodeFromString(ListSerializer(String.serializer()), it) }
        ?: emptyList(),
    grantedAt = kotlinx.datetime.Instant.parse(rs.getString("granted_at")),
    revokedAt = rs.getString("revoked_at")?.let { kotlinx.datetime.Instant.parse(it) },
    grantedBy = rs.getString("granted_by"),
  )
}
