package app.host.commercial

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Persists four record kinds, one table each, for a single tenant and data classification. Every
 * row keeps the full serialized DTO in a *_json column, and the list methods rebuild objects from
 * that column alone. The other columns exist only for filtering, ordering and keying, so they must
 * be written from the same DTO as the JSON.
 */
class OrionIntelligenceExecutiveService {
    private val json = Json {
        // Lets rows written when a DTO had more fields still decode after those fields are
        // removed.
        ignoreUnknownKeys = true
        // Null properties are left out of the stored JSON rather than written as explicit nulls.
        explicitNulls = false
        // Default values are written out, so each stored JSON records every field's value
        // explicitly.
        encodeDefaults = true
    }
    /**
     * Encodes the id lists into their own *_json columns, for example ["a","b"], separate from the
     * full DTO JSON.
     */
    private val stringListSerializer: KSerializer<List<String>> = ListSerializer(String.serializer())

    /**
     * Returns every stored entity for the tenant and classification, ordered by canonical_code.
     * Returns an empty list when nothing matches.
     */
    private fun listEntitiesInternal(conn: java.sql.Connection, tenantId: String, classification: OrionDataClassification): List<OrionTrackedEntityDto> {
        conn.prepareStatement(
            """
            SELECT entity_json
            FROM orion_tracked_entity
            WHERE tenant_id = ? AND data_classification = ?
            ORDER BY canonical_code ASC
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            // Classification and the other enums are stored by constant name. Renaming a constant
            // stops existing rows from matching this filter and from writing back the same value.
            ps.setString(2, classification.name)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<OrionTrackedEntityDto>()
                while (rs.next()) {
                    // Only entity_json is read, so what comes back is exactly what was serialized,
                    // whatever the other columns hold.
                    out += json.decodeFromString(OrionTrackedEntityDto.serializer(), rs.getString("entity_json"))
                }
                // Returning inside both use blocks still closes the result set and the statement,
                // because use is inline.
                return out
            }
        }
    }

    /**
     * Upserts by claim_id. It tries an UPDATE first and INSERTs only when no row changed. The JSON
     * and the id-list columns are encoded once and shared by both statements.
     */
    private fun upsertClaimInternal(conn: java.sql.Connection, dto: OrionIntelligenceClaimDto) {
        val serialized = json.encodeToString(OrionIntelligenceClaimDto.serializer(), dto)
        val supJson = json.encodeToString(stringListSerializer, dto.supportingEvidenceIds)
        val conJson = json.encodeToString(stringListSerializer, dto.contradictingEvidenceIds)
        val srcJson = json.encodeToString(stringListSerializer, dto.sourceIds)
        // The UPDATE has no created_at, so an existing row keeps its original creation time.
        // created_by, however, is overwritten with the DTO's value.
        val updated = conn.prepareStatement(
            """
            UPDATE orion_intelligence_claim
            SET tenant_id = ?, canonical_code = ?, domain = ?, entity_id = ?, title = ?,
                claim_statement = ?, fact_kind = ?, confidence_band = ?, confidence_score = ?,
                confidence_rationale = ?, freshness_state = ?, is_self_observed = ?,
                has_contradiction = ?, contradiction_summary = ?, supporting_evidence_ids_json = ?,
                contradicting_evidence_ids_json = ?, source_ids_json = ?, status = ?,
                superseded_by = ?, data_classification = ?, created_by = ?, updated_at = ?,
                claim_json = ?
            WHERE claim_id = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, dto.tenantId)
            ps.setString(2, dto.canonicalCode)
            ps.setString(3, dto.domain)
            ps.setString(4, dto.entityId)
            ps.setString(5, dto.title)
            ps.setString(6, dto.claimStatement)
            ps.setString(7, dto.factKind.name)
            ps.setString(8, dto.confidenceBand.name)
            // The score is stored as a double in its own column. It is not derived from the band,
            // and both are copied from the DTO as given.
            ps.setDouble(9, dto.confidenceScore)
            ps.setString(10, dto.confidenceRationale)
            ps.setString(11, dto.freshnessState.name)
            // Booleans are stored as 1 or 0.
            ps.setInt(12, if (dto.isSelfObserved) 1 else 0)
            ps.setInt(13, if (dto.hasContradiction) 1 else 0)
            ps.setString(14, dto.contradictionSummary)
            ps.setString(15, supJson)
            ps.setString(16, conJson)
            ps.setString(17, srcJson)
            ps.setString(18, dto.status)
            ps.setString(19, dto.supersededBy)
            ps.setString(20, dto.dataClassification.name)
            ps.setString(21, dto.createdBy)
            ps.setString(22, dto.updatedAt)
            ps.setString(23, serialized)
            // claim_id is the last placeholder because it sits in the WHERE clause after the 23
            // SET columns. Adding a SET column shifts this index.
            ps.setString(24, dto.claimId)
            ps.executeUpdate()
        }
        // No existing row was updated, so insert a new one.
        if (updated == 0) {
            // Reached only when the UPDATE matched zero rows. The placeholder order here differs
            // from the UPDATE: claim_id comes first and created_at is added, so indexes are not
            // interchangeable between the two statements.
            conn.prepareStatement(
                """
                INSERT INTO orion_intelligence_claim(
                    claim_id, tenant_id, canonical_code, domain, entity_id, title,
                    claim_statement, fact_kind, confidence_band, confidence_score,
                    confidence_rationale, freshness_state, is_self_observed, has_contradiction,
                    contradiction_summary, supporting_evidence_ids_json, contradicting_evidence_ids_json,
                    source_ids_json, status, superseded_by, data_classification, created_by,
                    created_at, updated_at, claim_json
                ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, dto.claimId)
                ps.setString(2, dto.tenantId)
                ps.setString(3, dto.canonicalCode)
                ps.setString(4, dto.domain)
                ps.setString(5, dto.entityId)
                ps.setString(6, dto.title)
                ps.setString(7, dto.claimStatement)
                ps.setString(8, dto.factKind.name)
                ps.setString(9, dto.confidenceBand.name)
                ps.setDouble(10, dto.confidenceScore)
                ps.setString(11, dto.confidenceRationale)
                ps.setString(12, dto.freshnessState.name)
                ps.setInt(13, if (dto.isSelfObserved) 1 else 0)
                ps.setInt(14, if (dto.hasContradiction) 1 else 0)
                ps.setString(15, dto.contradictionSummary)
                ps.setString(16, supJson)
                ps.setString(17, conJson)
                ps.setString(18, srcJson)
                ps.setString(19, dto.status)
                ps.setString(20, dto.supersededBy)
                ps.setString(21, dto.dataClassification.name)
                ps.setString(22, dto.createdBy)
                // created_at is set only here, on first insert.
                ps.setString(23, dto.createdAt)
                ps.setString(24, dto.updatedAt)
                ps.setString(25, serialized)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Returns claims for the tenant and classification, ordered by canonical_code. The result is
     * decoded solely from claim_json.
     */
    private fun listClaimsInternal(conn: java.sql.Connection, tenantId: String, classification: OrionDataClassification): List<OrionIntelligenceClaimDto> {
        conn.prepareStatement(
            """
            SELECT claim_json
            FROM orion_intelligence_claim
            WHERE tenant_id = ? AND data_classification = ?
            ORDER BY canonical_code ASC
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, classification.name)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<OrionIntelligenceClaimDto>()
                while (rs.next()) {
                    out += json.decodeFromString(OrionIntelligenceClaimDto.serializer(), rs.getString("claim_json"))
                }
                return out
            }
        }
    }

    /**
     * Upserts by change_id, the same way as claims. This table has no created_at or updated_at.
     * detected_at is overwritten on every update.
     */
    private fun upsertCompetitorChangeInternal(conn: java.sql.Connection, dto: OrionCompetitorChangeDto) {
        val serialized = json.encodeToString(OrionCompetitorChangeDto.serializer(), dto)
        val evJson = json.encodeToString(stringListSerializer, dto.evidenceRefs)
        val srcJson = json.encodeToString(stringListSerializer, dto.sourceIds)
        val updated = conn.prepareStatement(
            """
            UPDATE orion_competitor_change
            SET tenant_id = ?, competitor_entity_id = ?, competitor_name = ?, change_type = ?,
                severity = ?, headline = ?, summary = ?, commercial_impact = ?,
                recommended_response = ?, confidence_band = ?, evidence_refs_json = ?,
                source_ids_json = ?, detected_at = ?, data_classification = ?, change_json = ?
            WHERE change_id = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, dto.tenantId)
            ps.setString(2, dto.competitorEntityId)
            ps.setString(3, dto.competitorName)
            ps.setString(4, dto.changeType)
            ps.setString(5, dto.severity.name)
            ps.setString(6, dto.headline)
            ps.setString(7, dto.summary)
            ps.setString(8, dto.commercialImpact)
            ps.setString(9, dto.recommendedResponse)
            ps.setString(10, dto.confidenceBand.name)
            ps.setString(11, evJson)
            ps.setString(12, srcJson)
            ps.setString(13, dto.detectedAt)
            ps.setString(14, dto.dataClassification.name)
            ps.setString(15, serialized)
            // change_id follows the 15 SET columns.
            ps.setString(16, dto.changeId)
            ps.executeUpdate()
        }
        // No existing row was updated, so insert a new one.
        if (updated == 0) {
            // The INSERT puts change_id first, so every later index is one higher than in the
            // UPDATE.
            conn.prepareStatement(
                """
                INSERT INTO orion_competitor_change(
                    change_id, tenant_id, competitor_entity_id, competitor_name, change_type,
                    severity, headline, summary, commercial_impact, recommended_response,
                    confidence_band, evidence_refs_json, source_ids_json, detected_at,
                    data_classification, change_json
                ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, dto.changeId)
                ps.setString(2, dto.tenantId)
                ps.setString(3, dto.competitorEntityId)
                ps.setString(4, dto.competitorName)
                ps.setString(5, dto.changeType)
                ps.setString(6, dto.severity.name)
                ps.setString(7, dto.headline)
                ps.setString(8, dto.summary)
                ps.setString(9, dto.commercialImpact)
                ps.setString(10, dto.recommendedResponse)
                ps.setString(11, dto.confidenceBand.name)
                ps.setString(12, evJson)
                ps.setString(13, srcJson)
                ps.setString(14, dto.detectedAt)
                ps.setString(15, dto.dataClassification.name)
                ps.setString(16, serialized)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Returns newest changes first, by detected_at. This is a string ordering, so it is
     * chronological only if every stored detected_at uses the same sortable text format.
     */
    private fun listCompetitorChangesInternal(conn: java.sql.Connection, tenantId: String, classification: OrionDataClassification): List<OrionCompetitorChangeDto> {
        conn.prepareStatement(
            """
            SELECT change_json
            FROM orion_competitor_change
            WHERE tenant_id = ? AND data_classification = ?
            ORDER BY detected_at DESC
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, classification.name)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<OrionCompetitorChangeDto>()
                while (rs.next()) {
                    out += json.decodeFromString(OrionCompetitorChangeDto.serializer(), rs.getString("change_json"))
                }
                return out
            }
        }
    }

    /**
     * Upserts by signal_id. targetExecutives, evidenceRefs and sourceIds each get their own JSON
     * list column.
     */
    private fun upsertSignalInternal(conn: java.sql.Connection, dto: OrionIntelligenceSignalDto) {
        val serialized = json.encodeToString(OrionIntelligenceSignalDto.serializer(), dto)
        val execJson = json.encodeToString(stringListSerializer, dto.targetExecutives)
        val evJson = json.encodeToString(stringListSerializer, dto.evidenceRefs)
        val srcJson = json.encodeToString(stringListSerializer, dto.sourceIds)
        val updated = conn.prepareStatement(
            """
            UPDATE orion_intelligence_signal
            SET tenant_id = ?, signal_direction = ?, signal_category = ?, domain = ?,
                entity_id = ?, entity_name = ?, severity = ?, confidence_band = ?,
                confidence_score = ?, title = ?, what_happened = ?, why_it_matters = ?,
                recommended_next_step = ?, target_executives_json = ?, evidence_refs_json = ?,
                source_ids_json = ?, status = ?, data_classification = ?, detected_at = ?,
                updated_at = ?, signal_json = ?
            WHERE signal_id = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, dto.tenantId)
            ps.setString(2, dto.signalDirection.name)
            ps.setString(3, dto.signalCategory)
            ps.setString(4, dto.domain)
            ps.setString(5, dto.entityId)
            ps.setString(6, dto.entityName)
            ps.setString(7, dto.severity.name)
            ps.setString(8, dto.confidenceBand.name)
            ps.setDouble(9, dto.confidenceScore)
            ps.setString(10, dto.title)
            ps.setString(11, dto.whatHappened)
            ps.setString(12, dto.whyItMatters)
            ps.setString(13, dto.recommendedNextStep)
            ps.setString(14, execJson)
            ps.setString(15, evJson)
            ps.setString(16, srcJson)
            ps.setString(17, dto.status)
            ps.setString(18, dto.dataClassification.name)
            ps.setString(19, dto.detectedAt)
            ps.setString(20, dto.updatedAt)
            ps.setString(21, serialized)
            // signal_id follows the 21 SET columns.
            ps.setString(22, dto.signalId)
            ps.executeUpdate()
        }
        // No existing row was updated, so insert a new one.
        if (updated == 0) {
            // The INSERT has no created_at. detected_at and updated_at come from the DTO and are
            // overwritten by later updates too.
            conn.prepareStatement(
                """
                INSERT INTO orion_intelligence_signal(
                    signal_id, tenant_id, signal_direction, signal_category, domain,
                    entity_id, entity_name, severity, confidence_band, confidence_score,
                    title, what_happened, why_it_matters, recommended_next_step,
                    target_executives_json, evidence_refs_json, source_ids_json, status,
                    data_classification, detected_at, updated_at, signal_json
                ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, dto.signalId)
                ps.setString(2, dto.tenantId)
                ps.setString(3, dto.signalDirection.name)
                ps.setString(4, dto.signalCategory)
                ps.setString(5, dto.domain)
                ps.setString(6, dto.entityId)
                ps.setString(7, dto.entityName)
                ps.setString(8, dto.severity.name)
                ps.setString(9, dto.confidenceBand.name)
                ps.setDouble(10, dto.confidenceScore)
                ps.setString(11, dto.title)
                ps.setString(12, dto.whatHappened)
                ps.setString(13, dto.whyItMatters)
                ps.setString(14, dto.recommendedNextStep)
                ps.setString(15, execJson)
                ps.setString(16, evJson)
                ps.setString(17, srcJson)
                ps.setString(18, dto.status)
                ps.setString(19, dto.dataClassification.name)
                ps.setString(20, dto.detectedAt)
                ps.setString(21, dto.updatedAt)
                ps.setString(22, serialized)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Signals are ordered by signal_id, not by time or severity.
     */
    private fun listSignalsInternal(conn: java.sql.Connection, tenantId: String, classification: OrionDataClassification): List<OrionIntelligenceSignalDto> {
        conn.prepareStatement(
            """
            SELECT signal_json
            FROM orion_intelligence_signal
            WHERE tenant_id = ? AND data_classification = ?
            ORDER BY signal_id ASC
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, classification.name)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<OrionIntelligenceSignalDto>()
                while (rs.next()) {
                    out += json.decodeFromString(OrionIntelligenceSignalDto.serializer(), rs.getString("signal_json"))
                }
                return out
            }
        }
    }

}
