/*
 * Stores the Mental Thinking configuration in mt_config and maps rows to the configuration DTO.
 * current returns the row with the latest updated_at, or null when the table is empty. upsert
 * updates the first row found, or inserts one with the id "mt-config" when none exists. It then
 * builds its result from its own inputs and defaults rather than reading the row back. rowToConfig
 * is the single place that decodes the JSON list columns, the integer flags and the timestamps.
 */
package app.host.persistence

import app.shared.contracts.http.MentalThinkingConfigurationDto
import app.shared.contracts.http.MentalThinkingModeDto
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import java.sql.ResultSet

class MentalThinkingConfigRepository(private val db: Database) {

    fun current(): MentalThinkingConfigurationDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM mt_config ORDER BY updated_at DESC LIMIT 1").use { ps ->
            ps.executeQuery().use { rs -> if (rs.next()) rowToConfig(rs) else null }
        }
    }

    /**
     * The existence check and the write run on the same connection, one after the other.
     */
    fun upsert(rootDir: String, mode: MentalThinkingModeDto, allowedSubdirs: List<String>): MentalThinkingConfigurationDto = db.withConnection { c ->
        val existing = c.prepareStatement("SELECT id FROM mt_config LIMIT 1").use { ps ->
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString("id") else null }
        }
        // An existing row keeps its id, so later updates go to whichever row the LIMIT 1 query
        // returned.
        val id = existing ?: "mt-config"
        val now = Clock.System.now()
        // Auto-publication rules are written only on insert, and always as an empty list.
        val autoRules = emptyList<String>()
        val subdirsJson = mentalThinkingAndContextJson.encodeToString(ListSerializer(String.serializer()), allowedSubdirs)
        val rulesJson = mentalThinkingAndContextJson.encodeToString(ListSerializer(String.serializer()), autoRules)
        // The insert sets both indexing and search to 1, and created_at and updated_at to the same
        // instant.
        if (existing == null) {
            c.prepareStatement(
                "INSERT INTO mt_config(\n                    id, root_dir, mode, allowed_subdirs, auto_publication_rules,\n                    indexing_enabled, search_enabled, created_at, updated_at\n                ) VALUES(?,?,?,?,?,1,1,?,?)",
            ).use { ps ->
                ps.setString(1, id); ps.setString(2, rootDir); ps.setString(3, mode.name)
                ps.setString(4, subdirsJson); ps.setString(5, rulesJson)
                ps.setString(6, now.toString()); ps.setString(7, now.toString())
                ps.executeUpdate()
            }
        } else {
            // The update leaves auto_publication_rules, indexing_enabled, search_enabled and
            // created_at as they were stored.
            c.prepareStatement(
                "UPDATE mt_config SET root_dir=?, mode=?, allowed_subdirs=?, updated_at=? WHERE id=?",
            ).use { ps ->
                ps.setString(1, rootDir); ps.setString(2, mode.name)
                ps.setString(3, subdirsJson); ps.setString(4, now.toString()); ps.setString(5, id)
                ps.executeUpdate()
            }
        }
        // Even on the update path this reports empty rules, both flags true and createdAt equal to
        // now, so it can differ from what current() later reads back.
        MentalThinkingConfigurationDto(rootDir, mode, allowedSubdirs, autoRules, true, true, now, now)
    }

    /**
     * Flags are true only when the stored integer is exactly 1, so a stored 2 reads as false;
     * timestamps must be in the text form written by Instant.toString.
     */
    private fun rowToConfig(rs: ResultSet) = MentalThinkingConfigurationDto(
        rootDir = rs.getString("root_dir"),
        mode = MentalThinkingModeDto.valueOf(rs.getString("mode")),
        allowedSubdirs = mentalThinkingAndContextJson.decodeFromString(ListSerializer(String.serializer()), rs.getString("allowed_subdirs")),
        autoPublicationRules = mentalThinkingAndContextJson.decodeFromString(ListSerializer(String.serializer()), rs.getString("auto_publication_rules")),
        indexingEnabled = rs.getInt("indexing_enabled") == 1,
        searchEnabled = rs.getInt("search_enabled") == 1,
        createdAt = Instant.parse(rs.getString("created_at")),
        updatedAt = Instant.parse(rs.getString("updated_at")),
    )
}
