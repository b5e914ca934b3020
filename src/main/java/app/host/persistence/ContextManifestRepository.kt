/*
 * Stores context manifests as single rows in context_manifest and reads them back. insert flattens
 * a manifest into 17 bound parameters, encoding the item lists and compaction ids as JSON text
 * with mentalThinkingAndContextJson, while both finders run a query and hand any first row to
 * rowToManifest. rowToManifest reverses that mapping, so column names and encodings must stay in
 * step across insert, rowToManifest and rowToItems.
 */
package app.host.persistence

import app.shared.contracts.http.ContextItemDto
import app.shared.contracts.http.ContextManifestDto
import app.shared.contracts.http.PrivacyClassificationDto
import java.sql.ResultSet
import java.sql.Types
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Immutable persistence for [ContextManifestDto] records.
 * INSERT-only; no UPDATE/DELETE.
 */
class ContextManifestRepository(private val db: Database) {

    fun insert(manifest: ContextManifestDto): Unit = db.withConnection { c ->
        val selectedJson = mentalThinkingAndContextJson.encodeToString(ListSerializer(ContextItemDto.serializer()), manifest.selectedItems)
        val excludedJson = mentalThinkingAndContextJson.encodeToString(ListSerializer(ContextItemDto.serializer()), manifest.excludedItems)
        val compactionJson = mentalThinkingAndContextJson.encodeToString(ListSerializer(String.serializer()), manifest.compactionRecordIds)
        c.prepareStatement("""
            INSERT INTO context_manifest(
                id, instruction_id, agent_run_id, model_id, provider_id, conversation_id,
                context_capacity, reserved_output_budget, estimated_input_tokens,
                actual_input_tokens, selected_items_json, excluded_items_json,
                compaction_record_ids, privacy_decision, version, created_at, content_hash
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
        """.trimIndent()).use { ps ->
            ps.setString(1, manifest.id)
            ps.setString(2, manifest.instructionId)
            ps.setString(3, manifest.agentRunId)
            ps.setString(4, manifest.modelId)
            ps.setString(5, manifest.providerId)
            // conversation_id is always written as SQL NULL here, and rowToManifest does not read
            // it back.
            ps.setNull(6, Types.VARCHAR)
            ps.setInt(7, manifest.contextCapacity)
            ps.setInt(8, manifest.reservedOutputBudget)
            ps.setInt(9, manifest.estimatedInputTokens)
            // setObject is used because this field is nullable, unlike the setInt columns, and
            // rowToManifest turns a NULL back into null through wasNull.
            ps.setObject(10, manifest.actualInputTokens)
            ps.setString(11, selectedJson)
            ps.setString(12, excludedJson)
            ps.setString(13, compactionJson)
            // The enum constant's name is stored, so renaming a constant makes
            // PrivacyClassificationDto.valueOf throw on rows written under the old name.
            ps.setString(14, manifest.privacyDecision.name)
            ps.setInt(15, manifest.version)
            // Instant.toString gives ISO-8601 text that rowToManifest parses back with
            // Instant.parse, and findLatestForRun sorts on this text.
            ps.setString(16, manifest.createdAt.toString())
            ps.setString(17, manifest.contentHash)
            ps.executeUpdate()
        }
    }

    fun findById(id: String): ContextManifestDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM context_manifest WHERE id = ?").use { ps ->
            ps.setString(1, id)
            // Only the first row is mapped, and an empty result gives null.
            ps.executeQuery().use { rs -> if (rs.next()) rowToManifest(rs) else null }
        }
    }

    /**
     * Returns the row whose created_at text sorts highest for the run, or null if the run has
     * none.
     */
    fun findLatestForRun(agentRunId: String): ContextManifestDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM context_manifest WHERE agent_run_id = ? ORDER BY created_at DESC LIMIT 1").use { ps ->
            ps.setString(1, agentRunId)
            ps.executeQuery().use { rs -> if (rs.next()) rowToManifest(rs) else null }
        }
    }

    /**
     * Columns are read by name, so the column order of SELECT * does not matter.
     */
    private fun rowToManifest(rs: ResultSet) = ContextManifestDto(
        id = rs.getString("id"),
        instructionId = rs.getString("instruction_id"),
        agentRunId = rs.getString("agent_run_id"),
        modelId = rs.getString("model_id"),
        providerId = rs.getString("provider_id"),
        contextCapacity = rs.getInt("context_capacity"),
        reservedOutputBudget = rs.getInt("reserved_output_budget"),
        estimatedInputTokens = rs.getInt("estimated_input_tokens"),
        // SQL NULL is kept as null instead of 0
        actualInputTokens = rs.getInt("actual_input_tokens").takeIf { !rs.wasNull() },
        selectedItems = rowToItems(rs, "selected_items_json"),
        excludedItems = rowToItems(rs, "excluded_items_json"),
        compactionRecordIds = rs.getString("compaction_record_ids")?.let {
            mentalThinkingAndContextJson.decodeFromString(ListSerializer(String.serializer()), it)
        } ?: emptyList(),
        createdAt = Instant.parse(rs.getString("created_at")),
        contentHash = rs.getString("content_hash"),
        privacyDecision = PrivacyClassificationDto.valueOf(rs.getString("privacy_decision")),
        version = rs.getInt("version"),
    )

    /**
     * A NULL column gives an empty list, and stored "[]" also decodes to an empty list, so callers
     * cannot tell the two apart.
     */
    private fun rowToItems(rs: ResultSet, col: String): List<ContextItemDto> {
        val json = rs.getString(col) ?: return emptyList()
        return mentalThinkingAndContextJson.decodeFromString(ListSerializer(ContextItemDto.serializer()), json)
    }
}
