package app.host.commercial

import java.sql.Connection
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class CalderCommercialEngine {
    private val json = Json {
        prettyPrint = false
        ignoreUnknownKeys = true
    }

    @Serializable
    data class StoredBoardPackRecord(
        val summary: CalderBoardPackSummaryDto,
        val boardNotes: String? = null,
        val htmlContent: String
    )

    /**
     * Parsing goes through the passed engine's json, which ignores unknown keys, so stored records
     * carrying extra fields still load.
     */
    private fun loadBoardPackRecordOn(
        tenantId: String,
        packId: String,
        engine: CalderCommercialEngine,
        conn: Connection
    ): StoredBoardPackRecord? {
        conn.prepareStatement(
            """
            SELECT decision_json FROM commercial_decision
            WHERE tenant_id = ? AND decision_id = ? AND executive_instance_id = 'calder-board-pack'
        """.trimIndent()
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, packId)
            ps.executeQuery().use { rs ->
                return if (rs.next()) {
                    // Only the first matching row is read.
                    runCatching {
                        // A row whose JSON does not decode yields null, the same as a missing
                        // pack, so callers cannot tell corruption from absence.
                        engine.json.decodeFromString<StoredBoardPackRecord>(rs.getString("decision_json"))
                    }.getOrNull()
                } else {
                    null
                }
            }
        }
    }

    private fun listBoardPacksOn(
        tenantId: String,
        engine: CalderCommercialEngine,
        conn: Connection
    ): List<CalderBoardPackSummaryDto> {
        // Results come back newest first by decided_at, which is stored as a string, so that order
        // relies on the string format sorting chronologically.
        conn.prepareStatement(
            """
            SELECT decision_json FROM commercial_decision
            WHERE tenant_id = ? AND executive_instance_id = 'calder-board-pack'
            ORDER BY decided_at DESC
        """.trimIndent()
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                val results = mutableListOf<CalderBoardPackSummaryDto>()
                // An empty or fully undecodable result set gives an empty list, never null.
                while (rs.next()) {
                    // Rows that fail to decode are skipped.
                    runCatching {
                        engine.json.decodeFromString<StoredBoardPackRecord>(rs.getString("decision_json"))
                    }.getOrNull()?.also { results += it.summary }
                }
                return results
            }
        }
    }

    // Updates the stored board pack, inserting it when no row exists yet.
    private fun upsertBoardPack(
        tenantId: String,
        now: String,
        encodedRecord: String,
        packId: String,
        conn: Connection
    ) {
        // The UPDATE matches on decision_id alone and rewrites tenant_id and
        // executive_instance_id, so an existing row with this id is taken over whatever tenant or
        // kind it had before.
        val updated = conn.prepareStatement(
            """
            UPDATE commercial_decision
            SET tenant_id = ?, executive_instance_id = 'calder-board-pack', decided_at = ?, decision_json = ?
            WHERE decision_id = ?
        """.trimIndent()
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, now)
            ps.setString(3, encodedRecord)
            ps.setString(4, packId)
            ps.executeUpdate()
        }
        // Zero rows updated means no row has this id yet; update-then-insert is not atomic, so two
        // concurrent calls for a new id can both reach the INSERT.
        if (updated == 0) {
            conn.prepareStatement(
                """
                INSERT INTO commercial_decision
                (decision_id, tenant_id, executive_instance_id, decided_at, decision_json)
                VALUES (?, ?, 'calder-board-pack', ?, ?)
            """.trimIndent()
            ).use { ps ->
                ps.setString(1, packId)
                ps.setString(2, tenantId)
                ps.setString(3, now)
                ps.setString(4, encodedRecord)
                ps.executeUpdate()
            }
        }
    }

    private fun formatRecommendation(recommendation: CalderPortalService.CalderRecommendationDto): CharSequence =
        "[${recommendation.priority}] ${recommendation.title}"

    private fun citationTagOf(citation: CalderKnowledgeService.CalderKnowledgeCitationDto): CharSequence =
        citation.citationTag
}
