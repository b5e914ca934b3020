package app.host.commercial

import java.security.MessageDigest
import java.sql.Connection
import java.util.UUID

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

// Persistence side of the intelligence executive service: writes and reads
// recommendations, handoffs, runs and audit events through JDBC, with payloads
// stored as JSON.
class OrionIntelligenceExecutiveService {

    /**
     * encodeDefaults keeps default-valued fields in the stored JSON, so a row read back holds
     * every field even if defaults change later; ignoreUnknownKeys lets older code read JSON that
     * carries newer fields.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val stringListSerializer = ListSerializer(String.serializer())

    private fun upsertRecommendationInternal(conn: Connection, dto: OrionStrategicRecommendationDto) {
        // The whole DTO is stored as recommendation_json and is what the list query decodes; the
        // separate columns duplicate fields for filtering and must be written from the same dto to
        // stay in step.
        val recJson = json.encodeToString(OrionStrategicRecommendationDto.serializer(), dto)
        val optionsJson = json.encodeToString(stringListSerializer, dto.optionsConsidered)
        val risksJson = json.encodeToString(stringListSerializer, dto.risksAndTradeoffs)
        val evidenceJson = json.encodeToString(stringListSerializer, dto.evidenceRefs)
        val sourceJson = json.encodeToString(stringListSerializer, dto.sourceIds)

        // The UPDATE never sets created_at, so the first insert's creation time is kept on later
        // writes even if the DTO carries a different createdAt.
        val updated = conn.prepareStatement(
            """
            UPDATE orion_strategic_recommendation
            SET tenant_id = ?, canonical_code = ?, target_executive = ?, recommendation_type = ?,
                priority = ?, confidence_band = ?, confidence_score = ?, title = ?,
                summary = ?, what_is_happening = ?, why_it_is_happening = ?,
                what_colter_should_do = ?, options_considered_json = ?, risks_and_tradeoffs_json = ?,
                what_would_change_view = ?, approval_required = ?, approval_state = ?,
                status = ?, explain_why_id = ?, evidence_refs_json = ?, source_ids_json = ?,
                data_classification = ?, created_by = ?, updated_at = ?, recommendation_json = ?
            WHERE recommendation_id = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, dto.tenantId)
            ps.setString(2, dto.canonicalCode)
            ps.setString(3, dto.targetExecutive)
            ps.setString(4, dto.recommendationType)
            // Enums are stored by name, so renaming a constant breaks matching on rows already
            // written.
            ps.setString(5, dto.priority.name)
            ps.setString(6, dto.confidenceBand.name)
            ps.setDouble(7, dto.confidenceScore)
            ps.setString(8, dto.title)
            ps.setString(9, dto.summary)
            ps.setString(10, dto.whatIsHappening)
            ps.setString(11, dto.whyItIsHappening)
            ps.setString(12, dto.whatColterShouldDo)
            ps.setString(13, optionsJson)
            ps.setString(14, risksJson)
            ps.setString(15, dto.whatWouldChangeView)
            // The boolean is stored as 1 or 0 rather than through setBoolean.
            ps.setInt(16, if (dto.approvalRequired) 1 else 0)
            ps.setString(17, dto.approvalState.name)
            ps.setString(18, dto.status)
            ps.setString(19, dto.explainWhyId)
            ps.setString(20, evidenceJson)
            ps.setString(21, sourceJson)
            ps.setString(22, dto.dataClassification.name)
            ps.setString(23, dto.createdBy)
            ps.setString(24, dto.updatedAt)
            ps.setString(25, recJson)
            ps.setString(26, dto.recommendationId)
            ps.executeUpdate()
        }
        // Update-then-insert: a row count of zero means no row has this recommendation_id yet, so
        // the row is inserted with the same values plus recommendation_id and created_at. Two
        // writers doing this together for a new id can both see zero and both try to insert; which
        // one fails depends on the table's key.
        if (updated == 0) {
            conn.prepareStatement(
                """
                INSERT INTO orion_strategic_recommendation(
                    recommendation_id, tenant_id, canonical_code, target_executive,
                    recommendation_type, priority, confidence_band, confidence_score,
                    title, summary, what_is_happening, why_it_is_happening,
                    what_colter_should_do, options_considered_json, risks_and_tradeoffs_json,
                    what_would_change_view, approval_required, approval_state, status,
                    explain_why_id, evidence_refs_json, source_ids_json, data_classification,
                    created_by, created_at, updated_at, recommendation_json
                ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, dto.recommendationId)
                ps.setString(2, dto.tenantId)
                ps.setString(3, dto.canonicalCode)
                ps.setString(4, dto.targetExecutive)
                ps.setString(5, dto.recommendationType)
                ps.setString(6, dto.priority.name)
                ps.setString(7, dto.confidenceBand.name)
                ps.setDouble(8, dto.confidenceScore)
                ps.setString(9, dto.title)
                ps.setString(10, dto.summary)
                ps.setString(11, dto.whatIsHappening)
                ps.setString(12, dto.whyItIsHappening)
                ps.setString(13, dto.whatColterShouldDo)
                ps.setString(14, optionsJson)
                ps.setString(15, risksJson)
                ps.setString(16, dto.whatWouldChangeView)
                ps.setInt(17, if (dto.approvalRequired) 1 else 0)
                ps.setString(18, dto.approvalState.name)
                ps.setString(19, dto.status)
                ps.setString(20, dto.explainWhyId)
                ps.setString(21, evidenceJson)
                ps.setString(22, sourceJson)
                ps.setString(23, dto.dataClassification.name)
                ps.setString(24, dto.createdBy)
                ps.setString(25, dto.createdAt)
                ps.setString(26, dto.updatedAt)
                ps.setString(27, recJson)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Returns only rows of one tenant and one classification, ordered by canonical_code; an empty
     * list when none match.
     */
    private fun listRecommendationsInternal(
        conn: Connection,
        tenantId: String,
        classification: OrionDataClassification,
    ): List<OrionStrategicRecommendationDto> =
        conn.prepareStatement(
            """
            SELECT recommendation_json
            FROM orion_strategic_recommendation
            WHERE tenant_id = ? AND data_classification = ?
            ORDER BY canonical_code ASC
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, classification.name)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        // Rows are rebuilt only from recommendation_json, so column values changed
                        // outside this class are not reflected. ignoreUnknownKeys lets JSON
                        // written with extra fields still decode.
                        add(json.decodeFromString(OrionStrategicRecommendationDto.serializer(), rs.getString("recommendation_json")))
                    }
                }
            }
        }

    private fun upsertHandoffInternal(conn: Connection, dto: OrionExecutiveHandoffDto) {
        val handoffJson = json.encodeToString(OrionExecutiveHandoffDto.serializer(), dto)
        val evidenceJson = json.encodeToString(stringListSerializer, dto.evidenceRefs)
        val sourceJson = json.encodeToString(stringListSerializer, dto.sourceIds)
        // Same update-then-insert pattern as recommendations, keyed on handoff_id; created_at is
        // written only by the insert below.
        val updated = conn.prepareStatement(
            """
            UPDATE orion_executive_handoff
            SET tenant_id = ?, source_executive = ?, target_executive = ?, handoff_category = ?,
                entity_id = ?, entity_name = ?, recommendation_id = ?, signal_id = ?,
                subject = ?, intelligence_summary = ?, recommended_action = ?,
                confidence_band = ?, confidence_score = ?, evidence_refs_json = ?,
                source_ids_json = ?, status = ?, outcome_notes = ?, data_classification = ?,
                created_by = ?, acknowledged_at = ?, handoff_json = ?
            WHERE handoff_id = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, dto.tenantId)
            ps.setString(2, dto.sourceExecutive)
            ps.setString(3, dto.targetExecutive)
            ps.setString(4, dto.handoffCategory)
            ps.setString(5, dto.entityId)
            ps.setString(6, dto.entityName)
            ps.setString(7, dto.recommendationId)
            ps.setString(8, dto.signalId)
            ps.setString(9, dto.subject)
            ps.setString(10, dto.intelligenceSummary)
            ps.setString(11, dto.recommendedAction)
            ps.setString(12, dto.confidenceBand.name)
            ps.setDouble(13, dto.confidenceScore)
            ps.setString(14, evidenceJson)
            ps.setString(15, sourceJson)
            ps.setString(16, dto.status.name)
            ps.setString(17, dto.outcomeNotes)
            ps.setString(18, dto.dataClassification.name)
            ps.setString(19, dto.createdBy)
            ps.setString(20, dto.acknowledgedAt)
            ps.setString(21, handoffJson)
            ps.setString(22, dto.handoffId)
            ps.executeUpdate()
        }
        if (updated == 0) {
            conn.prepareStatement(
                """
                INSERT INTO orion_executive_handoff(
                    handoff_id, tenant_id, source_executive, target_executive, handoff_category,
                    entity_id, entity_name, recommendation_id, signal_id, subject,
                    intelligence_summary, recommended_action, confidence_band, confidence_score,
                    evidence_refs_json, source_ids_json, status, outcome_notes,
                    data_classification, created_by, created_at, acknowledged_at, handoff_json
                ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, dto.handoffId)
                ps.setString(2, dto.tenantId)
                ps.setString(3, dto.sourceExecutive)
                ps.setString(4, dto.targetExecutive)
                ps.setString(5, dto.handoffCategory)
                ps.setString(6, dto.entityId)
                ps.setString(7, dto.entityName)
                ps.setString(8, dto.recommendationId)
                ps.setString(9, dto.signalId)
                ps.setString(10, dto.subject)
                ps.setString(11, dto.intelligenceSummary)
                ps.setString(12, dto.recommendedAction)
                ps.setString(13, dto.confidenceBand.name)
                ps.setDouble(14, dto.confidenceScore)
                ps.setString(15, evidenceJson)
                ps.setString(16, sourceJson)
                ps.setString(17, dto.status.name)
                ps.setString(18, dto.outcomeNotes)
                ps.setString(19, dto.dataClassification.name)
                ps.setString(20, dto.createdBy)
                ps.setString(21, dto.createdAt)
                ps.setString(22, dto.acknowledgedAt)
                ps.setString(23, handoffJson)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Returns one tenant's handoffs of one classification, ordered by handoff_id as text.
     */
    private fun listHandoffsInternal(
        conn: Connection,
        tenantId: String,
        classification: OrionDataClassification,
    ): List<OrionExecutiveHandoffDto> =
        conn.prepareStatement(
            """
            SELECT handoff_json
            FROM orion_executive_handoff
            WHERE tenant_id = ? AND data_classification = ?
            ORDER BY handoff_id ASC
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, classification.name)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        add(json.decodeFromString(OrionExecutiveHandoffDto.serializer(), rs.getString("handoff_json")))
                    }
                }
            }
        }

    /**
     * Runs are only inserted, never updated, so recording the same runId twice depends on the
     * table's key to reject the duplicate.
     */
    private fun recordExecutiveRunInternal(conn: Connection, run: OrionExecutiveRunDto) {
        val runJson = json.encodeToString(OrionExecutiveRunDto.serializer(), run)
        val evidenceJson = json.encodeToString(stringListSerializer, run.evidenceRefs)
        conn.prepareStatement(
            """
            INSERT INTO orion_executive_run(
                run_id, tenant_id, executive_id, trigger_type, tool_name, research_domain,
                data_mode, sources_inspected, claims_evaluated, contradictions_detected,
                signals_detected, recommendations_produced, handoffs_created, decision_outcome,
                approval_state, duration_ms, provider, model_id, input_tokens, output_tokens,
                estimated_cost_usd, evidence_refs_json, correlation_id, actor_id, summary,
                started_at, completed_at, run_json
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, run.runId)
            ps.setString(2, run.tenantId)
            ps.setString(3, run.executiveId)
            ps.setString(4, run.triggerType)
            ps.setString(5, run.toolName)
            ps.setString(6, run.researchDomain)
            ps.setString(7, run.dataMode.name)
            ps.setInt(8, run.sourcesInspected)
            ps.setInt(9, run.claimsEvaluated)
            ps.setInt(10, run.contradictionsDetected)
            ps.setInt(11, run.signalsDetected)
            ps.setInt(12, run.recommendationsProduced)
            ps.setInt(13, run.handoffsCreated)
            ps.setString(14, run.decisionOutcome)
            ps.setString(15, run.approvalState)
            ps.setLong(16, run.durationMs)
            ps.setString(17, run.provider)
            ps.setString(18, run.modelId)
            ps.setInt(19, run.inputTokens)
            ps.setInt(20, run.outputTokens)
            ps.setDouble(21, run.estimatedCostUsd)
            ps.setString(22, evidenceJson)
            ps.setString(23, run.correlationId)
            ps.setString(24, run.actorId)
            ps.setString(25, run.summary)
            ps.setString(26, run.startedAt)
            ps.setString(27, run.completedAt)
            ps.setString(28, runJson)
            ps.executeUpdate()
        }
    }

    /**
     * Newest first by completed_at; since it is stored as text, this ordering is chronological
     * only if every value uses the same sortable format.
     */
    private fun listRecentRunsInternal(
        conn: Connection,
        tenantId: String,
        limit: Int,
    ): List<OrionExecutiveRunDto> =
        conn.prepareStatement(
            """
            SELECT run_json
            FROM orion_executive_run
            WHERE tenant_id = ?
            ORDER BY completed_at DESC
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<OrionExecutiveRunDto>()
                // The limit is applied while reading rows, not in SQL, so the query still selects
                // every run for the tenant; a limit of zero or less returns an empty list without
                // decoding anything. The size check comes after rs.next(), so one extra row is
                // advanced past once the list is full.
                while (rs.next() && out.size < limit) {
                    out.add(json.decodeFromString(OrionExecutiveRunDto.serializer(), rs.getString("run_json")))
                }
                out
            }
        }

    /**
     * Writes one audit row per call; aggregate_type is always ORION_INTELLIGENCE and occurred_at
     * is the caller's nowIso rather than a database clock.
     */
    private fun recordCommercialAudit(
        conn: Connection,
        tenantId: String,
        eventType: String,
        aggregateId: String,
        payload: Map<String, String>,
        nowIso: String,
    ) {
        // Map entries are encoded in the map's own iteration order, so equal maps with a different
        // order give different payload JSON and a different content hash.
        val payloadJson = json.encodeToString(
            MapSerializer(String.serializer(), String.serializer()),
            payload,
        )
        // Hex SHA-256 over the event fields, stored as the content hash
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$tenantId|$eventType|$aggregateId|$payloadJson|$nowIso".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        conn.prepareStatement(
            """
            INSERT INTO commercial_audit_event(
                event_id, tenant_id, event_type, aggregate_type, aggregate_id,
                payload_json, content_hash, occurred_at
            ) VALUES(?,?,?,?,?,?,?,?)
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, "orion-aud-${UUID.randomUUID().toString().take(12)}")
            ps.setString(2, tenantId)
            ps.setString(3, eventType)
            ps.setString(4, "ORION_INTELLIGENCE")
            ps.setString(5, aggregateId)
            ps.setString(6, payloadJson)
            ps.setString(7, digest)
            ps.setString(8, nowIso)
            ps.executeUpdate()
        }
    }

    /**
     * The when covers both modes without an else, so adding a mode makes this fail to compile
     * until it is mapped.
     */
    private fun classificationForMode(mode: OrionDataMode): OrionDataClassification =
        when (mode) {
            OrionDataMode.SANDBOX -> OrionDataClassification.SANDBOX_FIXTURE
            OrionDataMode.LIVE -> OrionDataClassification.LIVE
        }

}
