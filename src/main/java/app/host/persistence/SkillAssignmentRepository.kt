/*
 * Keeps one skill_assignment row per assignment of a skill version to an agent, with each method
 * opening its own connection through db.withConnection. assign writes a full row with zeroed
 * counters, and the other write methods update individual columns in place. Every read maps rows
 * through mapRow, and toDto turns a mapped row into the HTTP contract type. Booleans are stored as
 * 0/1 integers and timestamps as Instant.toString text, which is parsed back with Instant.parse.
 */
package app.host.persistence

import app.shared.contracts.http.SkillAssignmentDto
import java.sql.ResultSet
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class SkillAssignmentRepository(private val db: Database) {

    /**
     * Mirrors one table row after mapRow has turned the integer flags into Booleans and the
     * timestamp text into Instant values.
     */
    data class SkillAssignmentRow(
        val id: String,
        val agentId: String,
        val skillId: String,
        val skillVersionId: String,
        val skillVersion: String,
        val enabled: Boolean,
        val priority: Int,
        val agentConfig: String?,
        val assignedBy: String,
        val assignedAt: Instant,
        val lastUsedAt: Instant?,
        val usageCount: Int,
        val successCount: Int,
        val failureCount: Int,
        val retired: Boolean,
    )

    /**
     * INSERT OR REPLACE rewrites an existing row with the same id in full, so re-assigning resets
     * usage_count, success_count and failure_count to 0, sets last_used_at to NULL and clears
     * retired.
     */
    fun assign(
        id: String,
        agentId: String,
        skillId: String,
        skillVersionId: String,
        skillVersion: String,
        priority: Int,
        enabled: Boolean,
        agentConfig: String?,
        assignedBy: String,
    ): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT OR REPLACE INTO skill_assignment(id, agent_id, skill_id, skill_version_id,
               skill_version, enabled, priority, agent_config, assigned_by, assigned_at, last_used_at,
               usage_count, success_count, failure_count, retired)
               VALUES(?,?,?,?,?,?,?,?,?, ?, NULL, 0, 0, 0, 0)"""
        ).use { ps ->
            ps.setString(1, id)
            ps.setString(2, agentId)
            ps.setString(3, skillId)
            ps.setString(4, skillVersionId)
            ps.setString(5, skillVersion)
            // mapRow treats only 1 as true, so this must stay 1 and not another non-zero value.
            ps.setInt(6, if (enabled) 1 else 0)
            ps.setInt(7, priority)
            ps.setString(8, agentConfig)
            ps.setString(9, assignedBy)
            ps.setString(10, now)
            ps.executeUpdate()
        }
        /**
         * Parsing the stored string, rather than keeping the Clock value, makes the result match
         * what a later read returns.
         */
        Instant.parse(now)
    }

    /**
     * Returns true when at least one row was deleted, and false for an unknown id.
     */
    fun remove(id: String): Boolean = db.withConnection { c ->
        c.prepareStatement("DELETE FROM skill_assignment WHERE id=?").use { ps ->
            ps.setString(1, id)
            ps.executeUpdate() > 0
        }
    }

    /**
     * Nothing is reported back, so an unknown id passes silently.
     */
    fun setEnabled(id: String, enabled: Boolean): Unit = db.withConnection { c ->
        c.prepareStatement("UPDATE skill_assignment SET enabled=? WHERE id=?").use { ps ->
            ps.setInt(1, if (enabled) 1 else 0)
            ps.setString(2, id)
            ps.executeUpdate()
        }
    }

    /**
     * Moves the assignment to another version and clears retired, so a row retired by
     * markRetiredByVersion becomes active again. Returns false when no row has this id.
     */
    fun retarget(id: String, skillVersionId: String, skillVersion: String): Boolean =
        db.withConnection { c ->
            c.prepareStatement(
                "UPDATE skill_assignment SET skill_version_id=?, skill_version=?, retired=0 WHERE id=?"
            ).use { ps ->
                ps.setString(1, skillVersionId)
                ps.setString(2, skillVersion)
                ps.setString(3, id)
                ps.executeUpdate() > 0
            }
        }

    /**
     * Flags every assignment pinned to this version and returns how many rows changed, 0 when none
     * match. The rows are kept, not deleted.
     */
    fun markRetiredByVersion(versionId: String): Int = db.withConnection { c ->
        c.prepareStatement("UPDATE skill_assignment SET retired=1 WHERE skill_version_id=?").use { ps ->
            ps.setString(1, versionId)
            ps.executeUpdate()
        }
    }

    /**
     * Same as markRetiredByVersion, but covers assignments to any version of the skill.
     */
    fun markRetiredBySkill(skillId: String): Int = db.withConnection { c ->
        c.prepareStatement("UPDATE skill_assignment SET retired=1 WHERE skill_id=?").use { ps ->
            ps.setString(1, skillId)
            ps.executeUpdate()
        }
    }

    fun row(id: String): SkillAssignmentRow? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM skill_assignment WHERE id=?").use { ps ->
            ps.setString(1, id)
            // Only the first matching row is mapped, and null is returned when none match.
            ps.executeQuery().use { rs -> if (rs.next()) mapRow(rs) else null }
        }
    }

    fun forAgent(agentId: String): List<SkillAssignmentRow> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM skill_assignment WHERE agent_id=? ORDER BY priority DESC, assigned_at DESC").use { ps ->
            ps.setString(1, agentId)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<SkillAssignmentRow>()
                while (rs.next()) out += mapRow(rs)
                out
            }
        }
    }

    /**
     * Ordered by assigned_at only, with priority ignored.
     */
    fun forSkill(skillId: String): List<SkillAssignmentRow> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM skill_assignment WHERE skill_id=? ORDER BY assigned_at DESC").use { ps ->
            ps.setString(1, skillId)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<SkillAssignmentRow>()
                while (rs.next()) out += mapRow(rs)
                out
            }
        }
    }

    /**
     * There is no ORDER BY, so the row order is whatever the database returns.
     */
    fun forVersion(versionId: String): List<SkillAssignmentRow> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM skill_assignment WHERE skill_version_id=?").use { ps ->
            ps.setString(1, versionId)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<SkillAssignmentRow>()
                while (rs.next()) out += mapRow(rs)
                out
            }
        }
    }

    /**
     * Adds 1 to usage_count and to exactly one of success_count or failure_count, so counts (3, 2,
     * 1) become (4, 3, 1) on success. The SQL fragment comes from the Boolean, while the values
     * are bound parameters.
     */
    fun recordUsage(id: String, success: Boolean): Unit = db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement(
            "UPDATE skill_assignment SET usage_count=usage_count+1, " +
            (if (success) "success_count=success_count+1, " else "failure_count=failure_count+1, ") +
            "last_used_at=? WHERE id=?"
        ).use { ps ->
            ps.setString(1, now)
            ps.setString(2, id)
            ps.executeUpdate()
        }
    }

    /**
     * Columns are read by name from SELECT *, so renaming a column breaks every read.
     */
    private fun mapRow(rs: ResultSet): SkillAssignmentRow {
        val id = rs.getString("id")
        val agentId = rs.getString("agent_id")
        val skillId = rs.getString("skill_id")
        val skillVersionId = rs.getString("skill_version_id")
        val skillVersion = rs.getString("skill_version")
        val enabled = rs.getInt("enabled") == 1
        val priority = rs.getInt("priority")
        val agentConfig = rs.getString("agent_config")
        val assignedBy = rs.getString("assigned_by")
        // Instant.parse throws if the stored text is not a valid instant, which fails the whole
        // read.
        val assignedAt = Instant.parse(rs.getString("assigned_at"))
        // Stays null until the first recordUsage call, because assign stores NULL.
        val lastUsedAt = rs.getString("last_used_at")?.let { Instant.parse(it) }
        val usageCount = rs.getInt("usage_count")
        val successCount = rs.getInt("success_count")
        val failureCount = rs.getInt("failure_count")
        val retired = rs.getInt("retired") == 1
        return SkillAssignmentRow(
            id, agentId, skillId, skillVersionId, skillVersion, enabled, priority,
            agentConfig, assignedBy, assignedAt, lastUsedAt,
            usageCount, successCount, failureCount, retired,
        )
    }

    /**
     * A field-for-field copy with no conversion, so the DTO exposes the same retired and counter
     * values as the row.
     */
    fun toDto(row: SkillAssignmentRow): SkillAssignmentDto = SkillAssignmentDto(
        id = row.id,
        agentId = row.agentId,
        skillId = row.skillId,
        skillVersionId = row.skillVersionId,
        skillVersion = row.skillVersion,
        enabled = row.enabled,
        priority = row.priority,
        agentConfig = row.agentConfig,
        assignedBy = row.assignedBy,
        assignedAt = row.assignedAt,
        lastUsedAt = row.lastUsedAt,
        usageCount = row.usageCount,
        successCount = row.successCount,
        failureCount = row.failureCount,
        retired = row.retired,
    )
}
