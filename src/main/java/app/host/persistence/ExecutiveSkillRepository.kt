/*
 * Stores versioned skill definitions in executive_skill_definition, with one row per skill key and
 * version. Each row copies a few fields into columns for filtering and sorting, and
 * definition_json holds the whole serialized definition. All reads decode only that JSON.
 * updateStatus first loads the current definition, copies it with the new status, then rewrites
 * both the status column and the JSON so the two stay the same.
 */
package app.host.persistence

import app.shared.domain.ExecutiveSkillDefinition
import app.shared.domain.ExecutiveSkillStatus
import kotlinx.serialization.json.Json

class ExecutiveSkillRepository(private val db: Database) {
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    /**
     * Returns the row count from executeUpdate.
     */
    fun insertDefinition(definition: ExecutiveSkillDefinition): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO executive_skill_definition(skill_key, version, owner_executive_id,
               status, created_at, definition_json) VALUES(?, ?, ?, ?, ?, ?)""",
        ).use { ps ->
            ps.setString(1, definition.skillKey)
            ps.setInt(2, definition.version)
            ps.setString(3, definition.ownerExecutiveId)
            ps.setString(4, definition.status.name)
            ps.setString(5, definition.createdAt.toString())
            ps.setString(6, json.encodeToString(ExecutiveSkillDefinition.serializer(), definition))
            ps.executeUpdate()
        }
    }

    /**
     * A missing (skillKey, version) is a silent no-op; the lookup runs on its own connection
     * before this statement. A null evaluationRef keeps the stored one.
     */
    fun updateStatus(skillKey: String, version: Int, status: ExecutiveSkillStatus, evaluationRef: String? = null): Any = db.withConnection { c ->
        val existing = loadDefinition(skillKey, version) ?: return@withConnection
        // For example, calling with evaluationRef null on a definition whose ref is already set
        // keeps that ref and changes only the status.
        val updated = existing.copy(status = status, evaluationRef = evaluationRef ?: existing.evaluationRef)
        c.prepareStatement(
            "UPDATE executive_skill_definition SET status = ?, definition_json = ? WHERE skill_key = ? AND version = ?",
        ).use { ps ->
            ps.setString(1, status.name)
            // The status is written into the JSON as well as the column, because every loader
            // reads only definition_json.
            ps.setString(2, json.encodeToString(ExecutiveSkillDefinition.serializer(), updated))
            ps.setString(3, skillKey)
            ps.setInt(4, version)
            ps.executeUpdate()
        }
        Unit
    }

    fun loadDefinition(skillKey: String, version: Int): ExecutiveSkillDefinition? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT definition_json FROM executive_skill_definition WHERE skill_key = ? AND version = ?",
        ).use { ps ->
            ps.setString(1, skillKey)
            ps.setInt(2, version)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@withConnection null
                // Decoding uses the shared json settings, so extra stored keys are ignored.
                json.decodeFromString(ExecutiveSkillDefinition.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Of all versions stored for the key, the one with the highest version number is returned. For
     * example, with stored versions 1, 2 and 5, version 5 is returned.
     */
    fun loadLatestDefinition(skillKey: String): ExecutiveSkillDefinition? = db.withConnection { c ->
        c.prepareStatement(
            """SELECT definition_json FROM executive_skill_definition
               WHERE skill_key = ? ORDER BY version DESC LIMIT 1""",
        ).use { ps ->
            ps.setString(1, skillKey)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@withConnection null
                json.decodeFromString(ExecutiveSkillDefinition.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Results are ordered by skill key and then by version, so the versions of each skill are
     * adjacent and go from oldest to newest.
     */
    fun loadAllForOwner(ownerExecutiveId: String): List<ExecutiveSkillDefinition> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT definition_json FROM executive_skill_definition
               WHERE owner_executive_id = ? ORDER BY skill_key ASC, version ASC""",
        ).use { ps ->
            ps.setString(1, ownerExecutiveId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        add(json.decodeFromString(ExecutiveSkillDefinition.serializer(), rs.getString(1)))
                    }
                }
            }
        }
    }
}
