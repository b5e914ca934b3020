package app.host.commercial

import java.sql.Connection
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Persists Orion intelligence records as indexed columns plus a full JSON copy of each DTO. The
 * list functions rebuild DTOs from that JSON only, so the columns serve filtering and ordering.
 */
class OrionIntelligenceExecutiveService(
    private val json: Json,
    private val stringListSerializer: KSerializer<List<String>>) {

    /**
     * Writes one fixed set of SANDBOX_FIXTURE records for a tenant: a source, one evidence item, a
     * market entity, a competitor entity and a claim. Every write is an upsert keyed on a stable
     * id, so running it again refreshes the same rows instead of duplicating them. The entities
     * and the claim refer to the source and evidence by canonical code, so those codes must stay
     * in step across the five records.
     */
    private fun seedSandboxBaseline(
        conn: Connection,
        tenantId: String,
        nowIso: String,
    ) {
        // One classification is applied to every record, which keeps the seeded rows inside the
        // SANDBOX_FIXTURE partition read by the list queries.
        val classification = OrionDataClassification.SANDBOX_FIXTURE
        // Row ids are keyed on the last six characters of tenantId, for example "tenant-00ab12"
        // gives "0ab12"? No: it gives "00ab12". A tenantId of six characters or fewer is used
        // whole. Two tenants that share a final six characters get the same row ids, and each
        // upsert, matching on id alone, overwrites the other tenant's row.
        val suffix = tenantId.takeLast(6)

        // 1. Sandbox Intelligence Source
        val sandboxSource = OrionSourceDto(
            sourceId = "orion-src-sbx-" + suffix + "-001",
            tenantId = tenantId,
            canonicalSourceCode = "SRC-SANDBOX-001",
            displayName = "Sandbox Synthetic Market Fixture Source (Non-Live)",
            sourceType = "PRIMARY_DOCUMENTATION",
            trustLevel = OrionConfidenceBand.MEDIUM,
            rightsPosture = OrionSourceRightsPosture.ALLOWED,
            collectionMethod = "GOVERNED_STATIC_INGEST",
            locator = "sandbox://orion/fixtures/market-001",
            costCategory = "FREE_PUBLIC",
            freshnessState = OrionFreshnessState.FRESH,
            refreshFrequencyHours = 24 * 7,
            lastValidatedAt = nowIso,
            status = "ACTIVE",
            dataClassification = classification,
            createdBy = "orion-sandbox",
            createdAt = nowIso,
            updatedAt = nowIso,
        )
        upsertSourceInternal(conn, sandboxSource)

        // 2. Sandbox Evidence Item
        val sandboxEv = OrionEvidenceItemDto(
            evidenceId = "orion-ev-sbx-" + suffix + "-001",
            tenantId = tenantId,
            sourceId = "SRC-SANDBOX-001",
            canonicalEvidenceCode = "EV-SANDBOX-001",
            domain = "MARKET",
            title = "Sandbox Synthetic Market Evidence",
            excerptOrObservation = "Synthetic sandbox market observation isolated from production intelligence.",
            contentLocator = "sandbox://orion/fixtures/market-001",
            factKind = OrionFactKind.HYPOTHESIS,
            outcome = "SUPPORTS",
            confidenceBand = OrionConfidenceBand.MEDIUM,
            freshnessState = OrionFreshnessState.FRESH,
            capturedAt = nowIso,
            dataClassification = classification,
            createdBy = "orion-sandbox",
        )
        upsertEvidenceInternal(conn, sandboxEv)

        // 3. Sandbox Tracked Entity (Market)
        val sandboxEntity = OrionTrackedEntityDto(
            entityId = "orion-ent-sbx-" + suffix + "-mk-001",
            tenantId = tenantId,
            canonicalCode = "MK-SANDBOX-SYNTHETIC",
            entityCategory = OrionEntityCategory.MARKET,
            name = "Sandbox Synthetic Simulation Market (Non-Live)",
            vendorOrAuthority = "Sandbox Fixture Authority",
            relationshipClassification = "TARGET_MARKET",
            positioningOrScope = "Synthetic sandbox market used strictly for non-production simulation.",
            pricingModelSummary = "Sandbox simulation pricing",
            priceRangeSummary = "USD 0 (Sandbox)",
            strengths = listOf("Isolated from LIVE production intelligence"),
            weaknesses = listOf("Synthetic fixture only"),
            strategicImplication = "Never mix SANDBOX_FIXTURE records into LIVE executive decisions.",
            confidenceBand = OrionConfidenceBand.MEDIUM,
            confidenceScore = 0.65,
            freshnessState = OrionFreshnessState.FRESH,
            factKind = OrionFactKind.HYPOTHESIS,
            isSelfObserved = true,
            evidenceRefs = listOf("EV-SANDBOX-001"),
            sourceIds = listOf("SRC-SANDBOX-001"),
            status = "ACTIVE",
            dataClassification = classification,
            lastReviewedAt = nowIso,
            createdAt = nowIso,
            updatedAt = nowIso,
        )
        upsertEntityInternal(conn, sandboxEntity)

        // 4. Sandbox Tracked Entity (Competitor)
        val sandboxCompetitor = OrionTrackedEntityDto(
            entityId = "orion-ent-sbx-" + suffix + "-comp-001",
            tenantId = tenantId,
            canonicalCode = "COMP-SANDBOX-001",
            entityCategory = OrionEntityCategory.COMPETITOR,
            name = "Sandbox Synthetic Competitor (Non-Live)",
            vendorOrAuthority = "Sandbox Fixture Corp",
            relationshipClassification = "DIRECT_COMPETITOR",
            positioningOrScope = "Synthetic sandbox competitor fixture isolated from production intelligence.",
            pricingModelSummary = "Sandbox simulation tier",
            priceRangeSummary = "USD 0 (Sandbox)",
            strengths = listOf("Sandbox fixture"),
            weaknesses = listOf("Non-live simulation record"),
            strategicImplication = "Excluded from LIVE intelligence workspace.",
            confidenceBand = OrionConfidenceBand.MEDIUM,
            confidenceScore = 0.65,
            freshnessState = OrionFreshnessState.FRESH,
            factKind = OrionFactKind.HYPOTHESIS,
            isSelfObserved = true,
            evidenceRefs = listOf("EV-SANDBOX-001"),
            sourceIds = listOf("SRC-SANDBOX-001"),
            status = "ACTIVE",
            dataClassification = classification,
            lastReviewedAt = nowIso,
            createdAt = nowIso,
            updatedAt = nowIso,
        )
        upsertEntityInternal(conn, sandboxCompetitor)

        // 5. Sandbox Intelligence Claim
        val sandboxClaim = OrionIntelligenceClaimDto(
            claimId = "orion-clm-sbx-" + suffix + "-001",
            tenantId = tenantId,
            canonicalClaimCode = "CLM-SANDBOX-001",
            domain = "MARKET",
            subjectEntityRef = "MK-SANDBOX-SYNTHETIC",
            claim = "Sandbox Isolation Verification Claim",
            statement = "SANDBOX_FIXTURE intelligence claims are strictly isolated from LIVE production intelligence.",
            factKind = OrionFactKind.HYPOTHESIS,
            confidenceBand = OrionConfidenceBand.MEDIUM,
            confidenceScore = 0.65,
            confidenceRationale = "Sandbox synthetic fixture.",
            freshnessState = OrionFreshnessState.FRESH,
            isDecisionForcing = true,
            conflictFlag = false,
            evidenceRefs = listOf("EV-SANDBOX-001"),
            counterEvidenceRefs = emptyList(),
            sourceIds = listOf("SRC-SANDBOX-001"),
            status = "PUBLISHED",
            dataClassification = classification,
            createdBy = "orion-sandbox",
            createdAt = nowIso,
            updatedAt = nowIso,
        )
        upsertClaimInternal(conn, sandboxClaim)
    }

    // ---------------------------------------------------------------------------
    // Private upsert primitives
    // ---------------------------------------------------------------------------

    // ---- Source ----

    private fun upsertSourceInternal(conn: Connection, dto: OrionSourceDto) {
        // The payload is encoded before either statement runs, so the UPDATE and the INSERT store
        // the same JSON. The list queries return this JSON rather than the columns, so a column
        // changed without the DTO is not visible to readers.
        val payload = json.encodeToString(OrionSourceDto.serializer(), dto)
        // The UPDATE leaves created_at alone, so the first insert's creation time survives every
        // later upsert.
        val updated = conn.prepareStatement(
            """UPDATE orion_intelligence_source
               SET tenant_id = ?, canonical_source_code = ?, display_name = ?, source_type = ?,
                   trust_level = ?, rights_posture = ?, collection_method = ?, locator = ?,
                   cost_category = ?, freshness_state = ?, refresh_frequency_hours = ?,
                   last_validated_at = ?, status = ?, data_classification = ?, created_by = ?,
                   updated_at = ?, source_json = ?
               WHERE source_id = ?""",
        ).use { ps ->
            var i = 0
            // The placeholders are numbered by a running counter, so each setter must appear in
            // exactly the order of the columns in the SQL. Inserting or dropping one shifts every
            // later binding.
            ps.setString(++i, dto.tenantId)
            ps.setString(++i, dto.canonicalSourceCode)
            ps.setString(++i, dto.displayName)
            ps.setString(++i, dto.sourceType)
            ps.setString(++i, dto.trustLevel.name)
            ps.setString(++i, dto.rightsPosture.name)
            ps.setString(++i, dto.collectionMethod)
            ps.setString(++i, dto.locator)
            ps.setString(++i, dto.costCategory)
            ps.setString(++i, dto.freshnessState.name)
            ps.setInt(++i, dto.refreshFrequencyHours)
            ps.setString(++i, dto.lastValidatedAt)
            ps.setString(++i, dto.status)
            ps.setString(++i, dto.dataClassification.name)
            ps.setString(++i, dto.createdBy)
            ps.setString(++i, dto.updatedAt)
            ps.setString(++i, payload)
            ps.setString(++i, dto.sourceId)
            ps.executeUpdate()
        }
        // A zero count means no row has this sourceId yet, so the insert runs. Without a unique
        // key on source_id, two callers that both see zero would both insert. Run under one
        // transaction or lock if seeding can be concurrent.
        if (updated == 0) {
            conn.prepareStatement(
                """INSERT INTO orion_intelligence_source(
                       source_id, tenant_id, canonical_source_code, display_name, source_type,
                       trust_level, rights_posture, collection_method, locator, cost_category,
                       freshness_state, refresh_frequency_hours, last_validated_at, status,
                       data_classification, created_by, created_at, updated_at, source_json
                   ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
            ).use { ps ->
                var i = 0
                ps.setString(++i, dto.sourceId)
                ps.setString(++i, dto.tenantId)
                ps.setString(++i, dto.canonicalSourceCode)
                ps.setString(++i, dto.displayName)
                ps.setString(++i, dto.sourceType)
                ps.setString(++i, dto.trustLevel.name)
                ps.setString(++i, dto.rightsPosture.name)
                ps.setString(++i, dto.collectionMethod)
                ps.setString(++i, dto.locator)
                ps.setString(++i, dto.costCategory)
                ps.setString(++i, dto.freshnessState.name)
                ps.setInt(++i, dto.refreshFrequencyHours)
                ps.setString(++i, dto.lastValidatedAt)
                ps.setString(++i, dto.status)
                ps.setString(++i, dto.dataClassification.name)
                ps.setString(++i, dto.createdBy)
                ps.setString(++i, dto.createdAt)
                ps.setString(++i, dto.updatedAt)
                ps.setString(++i, payload)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Returns only rows that match both tenant and classification, so sandbox and live records
     * never mix in one result. The order is canonical code ascending. No match gives an empty
     * list.
     */
    private fun listSourcesInternal(
        conn: Connection,
        tenantId: String,
        classification: OrionDataClassification,
    ): List<OrionSourceDto> = conn.prepareStatement(
        """SELECT source_json
           FROM orion_intelligence_source
           WHERE tenant_id = ? AND data_classification = ?
           ORDER BY canonical_source_code ASC""",
    ).use { ps ->
        ps.setString(1, tenantId)
        ps.setString(2, classification.name)
        ps.executeQuery().use { rs ->
            buildList {
                while (rs.next()) {
                    // A row whose JSON no longer fits the current DTO makes decoding throw, and
                    // the whole list call fails rather than skipping that row.
                    add(json.decodeFromString(OrionSourceDto.serializer(), rs.getString("source_json")))
                }
            }
        }
    }

    // ---- Evidence Item ----

    private fun upsertEvidenceInternal(conn: Connection, dto: OrionEvidenceItemDto) {
        val payload = json.encodeToString(OrionEvidenceItemDto.serializer(), dto)
        // This table's UPDATE and INSERT set neither created_at nor updated_at. Record times exist
        // only as capturedAt and inside the JSON payload.
        val updated = conn.prepareStatement(
            """UPDATE orion_evidence_item
               SET tenant_id = ?, source_id = ?, canonical_evidence_code = ?, domain = ?,
                   title = ?, excerpt_or_observation = ?, content_locator = ?, fact_kind = ?,
                   outcome = ?, confidence_band = ?, freshness_state = ?, captured_at = ?,
                   expires_at = ?, superseded_by = ?, data_classification = ?, created_by = ?,
                   evidence_json = ?
               WHERE evidence_id = ?""",
        ).use { ps ->
            var i = 0
            ps.setString(++i, dto.tenantId)
            ps.setString(++i, dto.sourceId)
            ps.setString(++i, dto.canonicalEvidenceCode)
            ps.setString(++i, dto.domain)
            ps.setString(++i, dto.title)
            ps.setString(++i, dto.excerptOrObservation)
            ps.setString(++i, dto.contentLocator)
            ps.setString(++i, dto.factKind.name)
            ps.setString(++i, dto.outcome)
            ps.setString(++i, dto.confidenceBand.name)
            ps.setString(++i, dto.freshnessState.name)
            ps.setString(++i, dto.capturedAt)
            // The nullable expiry and supersession values are bound with setString, which stores
            // SQL NULL when the value is null.
            ps.setString(++i, dto.expiresAt)
            ps.setString(++i, dto.supersededBy)
            ps.setString(++i, dto.dataClassification.name)
            ps.setString(++i, dto.createdBy)
            ps.setString(++i, payload)
            ps.setString(++i, dto.evidenceId)
            ps.executeUpdate()
        }
        if (updated == 0) {
            conn.prepareStatement(
                """INSERT INTO orion_evidence_item(
                       evidence_id, tenant_id, source_id, canonical_evidence_code, domain,
                       title, excerpt_or_observation, content_locator, fact_kind, outcome,
                       confidence_band, freshness_state, captured_at, expires_at, superseded_by,
                       data_classification, created_by, evidence_json
                   ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
            ).use { ps ->
                var i = 0
                ps.setString(++i, dto.evidenceId)
                ps.setString(++i, dto.tenantId)
                ps.setString(++i, dto.sourceId)
                ps.setString(++i, dto.canonicalEvidenceCode)
                ps.setString(++i, dto.domain)
                ps.setString(++i, dto.title)
                ps.setString(++i, dto.excerptOrObservation)
                ps.setString(++i, dto.contentLocator)
                ps.setString(++i, dto.factKind.name)
                ps.setString(++i, dto.outcome)
                ps.setString(++i, dto.confidenceBand.name)
                ps.setString(++i, dto.freshnessState.name)
                ps.setString(++i, dto.capturedAt)
                ps.setString(++i, dto.expiresAt)
                ps.setString(++i, dto.supersededBy)
                ps.setString(++i, dto.dataClassification.name)
                ps.setString(++i, dto.createdBy)
                ps.setString(++i, payload)
                ps.executeUpdate()
            }
        }
    }

    private fun listEvidenceInternal(
        conn: Connection,
        tenantId: String,
        classification: OrionDataClassification,
    ): List<OrionEvidenceItemDto> = conn.prepareStatement(
        """SELECT evidence_json
           FROM orion_evidence_item
           WHERE tenant_id = ? AND data_classification = ?
           ORDER BY canonical_evidence_code ASC""",
    ).use { ps ->
        ps.setString(1, tenantId)
        ps.setString(2, classification.name)
        ps.executeQuery().use { rs ->
            buildList {
                while (rs.next()) {
                    add(json.decodeFromString(OrionEvidenceItemDto.serializer(), rs.getString("evidence_json")))
                }
            }
        }
    }

    // ---- Tracked Entity ----

    private fun upsertEntityInternal(conn: Connection, dto: OrionTrackedEntityDto) {
        val payload = json.encodeToString(OrionTrackedEntityDto.serializer(), dto)
        // The list fields are stored as JSON array text so the columns can be read without
        // decoding the whole entity. An empty list is stored as "[]", not NULL.
        val strengthsJson = json.encodeToString(stringListSerializer, dto.strengths)
        val weaknessesJson = json.encodeToString(stringListSerializer, dto.weaknesses)
        val evJson = json.encodeToString(stringListSerializer, dto.evidenceRefs)
        val srcJson = json.encodeToString(stringListSerializer, dto.sourceIds)
        val updated = conn.prepareStatement(
            """UPDATE orion_tracked_entity
               SET tenant_id = ?, canonical_code = ?, entity_category = ?, name = ?,
                   vendor_or_authority = ?, relationship_classification = ?, positioning_or_scope = ?,
                   pricing_model_summary = ?, price_range_summary = ?, strengths_json = ?,
                   weaknesses_json = ?, strategic_implication = ?, confidence_band = ?,
                   confidence_score = ?, freshness_state = ?, fact_kind = ?, is_self_observed = ?,
                   evidence_refs_json = ?, source_ids_json = ?, status = ?, data_classification = ?,
                   last_reviewed_at = ?, updated_at = ?, entity_json = ?
               WHERE entity_id = ?""",
        ).use { ps ->
            var i = 0
            ps.setString(++i, dto.tenantId)
            ps.setString(++i, dto.canonicalCode)
            ps.setString(++i, dto.entityCategory.name)
            ps.setString(++i, dto.name)
            ps.setString(++i, dto.vendorOrAuthority)
            ps.setString(++i, dto.relationshipClassification)
            ps.setString(++i, dto.positioningOrScope)
            ps.setString(++i, dto.pricingModelSummary)
            ps.setString(++i, dto.priceRangeSummary)
            ps.setString(++i, strengthsJson)
            ps.setString(++i, weaknessesJson)
            ps.setString(++i, dto.strategicImplication)
            ps.setString(++i, dto.confidenceBand.name)
            ps.setDouble(++i, dto.confidenceScore)
            ps.setString(++i, dto.freshnessState.name)
            ps.setString(++i, dto.factKind.name)
            // The Boolean is stored as 1 or 0 so the column can be filtered with an integer
            // comparison.
            ps.setInt(++i, if (dto.isSelfObserved) 1 else 0)
            ps.setString(++i, evJson)
            ps.setString(++i, srcJson)
            ps.setString(++i, dto.status)
            ps.setString(++i, dto.dataClassification.name)
            ps.setString(++i, dto.lastReviewedAt)
            ps.setString(++i, dto.updatedAt)
            ps.setString(++i, payload)
            ps.setString(++i, dto.entityId)
            ps.executeUpdate()
        }
        // An entity whose id is not yet present is inserted with its own createdAt. Later upserts
        // keep that creation time and refresh only updatedAt and lastReviewedAt.
        if (updated == 0) {
            conn.prepareStatement(
                """INSERT INTO orion_tracked_entity(
                       entity_id, tenant_id, canonical_code, entity_category, name,
                       vendor_or_authority, relationship_classification, positioning_or_scope,
                       pricing_model_summary, price_range_summary, strengths_json, weaknesses_json,
                       strategic_implication, confidence_band, confidence_score, freshness_state,
                       fact_kind, is_self_observed, evidence_refs_json, source_ids_json, status,
                       data_classification, last_reviewed_at, created_at, updated_at, entity_json
                   ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
            ).use { ps ->
                var i = 0
                ps.setString(++i, dto.entityId)
                ps.setString(++i, dto.tenantId)
                ps.setString(++i, dto.canonicalCode)
                ps.setString(++i, dto.entityCategory.name)
                ps.setString(++i, dto.name)
                ps.setString(++i, dto.vendorOrAuthority)
                ps.setString(++i, dto.relationshipClassification)
                ps.setString(++i, dto.positioningOrScope)
                ps.setString(++i, dto.pricingModelSummary)
                ps.setString(++i, dto.priceRangeSummary)
                ps.setString(++i, strengthsJson)
                ps.setString(++i, weaknessesJson)
                ps.setString(++i, dto.strategicImplication)
                ps.setString(++i, dto.confidenceBand.name)
                ps.setDouble(++i, dto.confidenceScore)
                ps.setString(++i, dto.freshnessState.name)
                ps.setString(++i, dto.factKind.name)
                ps.setInt(++i, if (dto.isSelfObserved) 1 else 0)
                ps.setString(++i, evJson)
                ps.setString(++i, srcJson)
                ps.setString(++i, dto.status)
                ps.setString(++i, dto.dataClassification.name)
                ps.setString(++i, dto.lastReviewedAt)
                ps.setString(++i, dto.createdAt)
                ps.setString(++i, dto.updatedAt)
                ps.setString(++i, payload)
                ps.executeUpdate()
            }
        }
    }

}
