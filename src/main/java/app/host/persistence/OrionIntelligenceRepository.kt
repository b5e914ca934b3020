/*
 * Stores the ORION domain objects in SQLite tables and reads them back by id or as lists. Each
 * write binds the object's fields into separate columns and also writes the whole object,
 * serialized with the shared `json` instance, into one text column. Every loader except the
 * contradiction ones decodes that text column. Contradiction refs have no such column and are
 * rebuilt from their fields. Most writes are upserts keyed on the id that update the row in place
 * and raise its `version` by one. Reuse matrices and both kinds of objective use INSERT OR REPLACE
 * instead, and `loadRestartState` gathers the list methods into one snapshot.
 */
package app.host.persistence

import app.shared.domain.ConfidenceFactor
import app.shared.domain.ContradictionSeverity
import app.shared.domain.EvidenceConflictReason
import app.shared.domain.EvidenceItem
import app.shared.domain.ExecutiveBrief
import app.shared.domain.ExplainWhy
import app.shared.domain.IntelligenceContradictionRef
import app.shared.domain.IntelligenceRecord
import app.shared.domain.IntelligenceType
import app.shared.domain.ObjectiveLifecycle
import app.shared.domain.OrionCapabilityReuse
import app.shared.domain.OrionProofObjective
import app.shared.domain.OrionRealObjective
import app.shared.domain.OrionReuseMatrix
import app.shared.domain.Recommendation
import app.shared.domain.RecommendationState
import app.shared.domain.RegistryLifecycle
import app.shared.domain.SourceRecord
import app.shared.domain.SourceType

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * ORION intelligence repository.
 *
 * Persists sources, evidence, intelligence records, recommendations,
 * explanations, briefs, contradictions, reuse matrices and objectives in the
 * database so they survive a process restart. Each entity is stored both as
 * indexed columns and as its full JSON form, which is what the loaders read.
 */
class OrionIntelligenceRepository(private val db: Database) {

    /**
     * `encodeDefaults` writes fields that still hold their default values, so each stored JSON
     * blob lists every property. `ignoreUnknownKeys` lets rows whose JSON carries keys the current
     * classes lack still decode instead of throwing.
     */
    private val json: Json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    /**
     * Used for every `List<String>` column. A list encodes as a JSON array such as `["a","b"]`,
     * and an empty list encodes as `[]`.
     */
    private val stringList = ListSerializer(String.serializer())
    /**
     * Serializer for `OrionReuseMatrix.capabilities`, stored in `capabilities_json`.
     */
    private val capabilityReuseList = ListSerializer(OrionCapabilityReuse.serializer())
    /**
     * Encodes the confidence factor map of records and recommendations as a JSON object keyed by
     * factor, with string values. It is written to `confidence_factors_json` only; loaders get
     * factors back from the full JSON instead.
     */
    private val confidenceFactors = MapSerializer(ConfidenceFactor.serializer(), String.serializer())

    // ----- Sources -----

    fun upsertSource(source: SourceRecord): Instant {
        // Rejects a duplicate locator before any write, then inserts or updates by `source_id`.
        // The id, `source_type`, `created_at` and `superseded_by` are absent from the update list,
        // so they keep the values from the first insert. The stored `version` is incremented
        // rather than taken from the argument. Returns the instant written to `updated_at`.
        return db.withConnection { c ->
            // Duplicate prevention: same locator + source_type with a different id is rejected.
            if (sourceLocatorExists(source.locator, source.sourceType, source.sourceId)) {
                // Example: source S1 is stored as a WEB type at locator L. Upserting S2 with the
                // same type and locator throws here, and nothing is written. Re-upserting S1
                // itself passes, because its own id is excluded from the check.
                throw IllegalStateException(
                    "duplicate source: ${source.sourceType} at ${source.locator} already registered under a different source id"
                )
            }
            // The same ISO-8601 text goes into `updated_at` and is parsed back for the return
            // value, so the caller receives exactly the stored timestamp.
            val now = Clock.System.now().toString()
            c.prepareStatement(
                """INSERT INTO orion_source(
                 source_id, owner, source_type, trust_level, collection_method,
                 refresh_frequency_hours, terms_of_use, last_validated_at, lineage_json,
                 confidence, display_name, locator, cost_category, access_credentials_ref,
                 status, created_at, updated_at, version, superseded_by, source_json)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
               ON CONFLICT(source_id) DO UPDATE SET
                 owner = excluded.owner,
                 trust_level = excluded.trust_level,
                 collection_method = excluded.collection_method,
                 refresh_frequency_hours = excluded.refresh_frequency_hours,
                 terms_of_use = excluded.terms_of_use,
                 last_validated_at = excluded.last_validated_at,
                 lineage_json = excluded.lineage_json,
                 confidence = excluded.confidence,
                 display_name = excluded.display_name,
                 locator = excluded.locator,
                 cost_category = excluded.cost_category,
                 access_credentials_ref = excluded.access_credentials_ref,
                 status = excluded.status,
                 version = orion_source.version + 1,
                 updated_at = excluded.updated_at,
                 source_json = excluded.source_json""".trimIndent()
            ).use { ps ->
                ps.setString(1, source.sourceId)
                ps.setString(2, source.owner)
                // Enums are stored by constant name. Renaming a constant changes what new rows
                // hold, and `listSources(status)` filters on these names.
                ps.setString(3, source.sourceType.name)
                ps.setString(4, source.trustLevel.name)
                ps.setString(5, source.collectionMethod.name)
                // Bound as a long to match `refreshFrequencyHours`.
                ps.setLong(6, source.refreshFrequencyHours)
                ps.setString(7, source.termsOfUse.name)
                ps.setString(8, source.lastValidatedAt.toString())
                // Lineage is stored as a JSON array of strings.
                ps.setString(9, json.encodeToString(stringList, source.lineage))
                ps.setString(10, source.confidence.name)
                ps.setString(11, source.displayName)
                ps.setString(12, source.locator)
                ps.setString(13, source.costCategory)
                ps.setString(14, source.accessCredentialsRef)
                ps.setString(15, source.status.name)
                // Written only on the first insert. On conflict the stored `created_at` is left
                // unchanged.
                ps.setString(16, source.createdAt.toString())
                ps.setString(17, now)
                // Used only when the row is new. On conflict the SQL sets `version` to the stored
                // value plus one.
                ps.setInt(18, source.version)
                // A nullable string. A null is bound as SQL NULL, and this column is set only on
                // insert.
                ps.setString(19, source.supersededBy)
                // The full object is encoded from the argument as passed, including its own
                // version and timestamps.
                ps.setString(20, json.encodeToString(SourceRecord.serializer(), source))
                ps.executeUpdate()
            }
            Instant.parse(now)
        }
    }

    /**
     * Existence check shared only by `upsertSource`. It finds a different source with the same
     * locator and type. `LIMIT 1` stops at the first hit, since only presence matters.
     */
    private fun sourceLocatorExists(locator: String, type: SourceType, excluding: String): Boolean =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT 1 FROM orion_source WHERE locator = ? AND source_type = ? AND source_id != ? LIMIT 1"
            ).use { ps ->
                ps.setString(1, locator)
                ps.setString(2, type.name)
                // Excluding the caller's own id keeps updates to an existing source from tripping
                // the duplicate check.
                ps.setString(3, excluding)
                // `next()` is true when at least one matching row exists. `use` closes the result
                // set before the answer returns.
                ps.executeQuery().use { it.next() }
            }
        }

    /**
     * Decodes `source_json` for the id and returns null when no row matches. A row whose JSON
     * fails to decode makes the call throw rather than return null.
     */
    fun loadSource(sourceId: String): SourceRecord? = db.withConnection { c ->
        c.prepareStatement("SELECT source_json FROM orion_source WHERE source_id = ?").use { ps ->
            ps.setString(1, sourceId)
            // `source_id` is the upsert conflict target, so it is unique and at most one row can
            // match.
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(SourceRecord.serializer(), rs.getString("source_json"))
                else null
            }
        }
    }

    /**
     * A null `status` lists every source. Otherwise only rows whose `status` column equals the
     * constant's name are returned. Rows come back in ascending order of the `updated_at` text.
     */
    fun listSources(status: RegistryLifecycle? = null): List<SourceRecord> = db.withConnection { c ->
        val sql = if (status != null)
            "SELECT source_json FROM orion_source WHERE status = ? ORDER BY updated_at"
        else "SELECT source_json FROM orion_source ORDER BY updated_at"
        // The placeholder exists only in the filtered SQL, so the parameter is bound only in that
        // branch.
        c.prepareStatement(sql).use { ps ->
            if (status != null) ps.setString(1, status.name)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<SourceRecord>()
                // Decodes each row in query order into a new list. An empty table yields an empty
                // list.
                while (rs.next()) out.add(
                    json.decodeFromString(SourceRecord.serializer(), rs.getString("source_json"))
                )
                out
            }
        }
    }

    // ----- Evidence -----

    fun upsertEvidence(item: EvidenceItem): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // On conflict only validation, lineage, freshness, confidence, executives, topics, risk,
        // status, version and the JSON are updated. `source_ref`, `intelligence_type`,
        // observation, locator, `collected_at`, `created_at` and `superseded_by` keep their first
        // values. The table has no `updated_at` column, so `now` is not stored.
        c.prepareStatement(
            """INSERT INTO orion_evidence(
                 evidence_id, source_ref, intelligence_type, observation, content_locator,
                 collected_at, validation_outcome, validation_notes, lineage_json, freshness,
                 confidence, affected_executives_json, related_topics_json, risk, status,
                 created_at, version, superseded_by, evidence_json)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
               ON CONFLICT(evidence_id) DO UPDATE SET
                 validation_outcome = excluded.validation_outcome,
                 validation_notes = excluded.validation_notes,
                 lineage_json = excluded.lineage_json,
                 freshness = excluded.freshness,
                 confidence = excluded.confidence,
                 affected_executives_json = excluded.affected_executives_json,
                 related_topics_json = excluded.related_topics_json,
                 risk = excluded.risk,
                 status = excluded.status,
                 version = orion_evidence.version + 1,
                 evidence_json = excluded.evidence_json""".trimIndent()
        ).use { ps ->
            ps.setString(1, item.evidenceId)
            // The id of the source this evidence came from, stored as plain text.
            ps.setString(2, item.sourceRef)
            ps.setString(3, item.intelligenceType.name)
            ps.setString(4, item.observation)
            ps.setString(5, item.contentLocator)
            // Instants are stored as ISO-8601 text.
            ps.setString(6, item.collectedAt.toString())
            // The validation result is stored by enum name and is overwritten on every upsert.
            ps.setString(7, item.validationOutcome.name)
            ps.setString(8, item.validationNotes)
            ps.setString(9, json.encodeToString(stringList, item.lineage))
            ps.setString(10, item.freshness.name)
            ps.setString(11, item.confidence.name)
            // The executive and topic lists are each stored as a JSON array of strings.
            ps.setString(12, json.encodeToString(stringList, item.affectedExecutives))
            ps.setString(13, json.encodeToString(stringList, item.relatedTopics))
            ps.setString(14, item.risk)
            ps.setString(15, item.status.name)
            ps.setString(16, item.createdAt.toString())
            // Only applies on first insert. An update increments the stored version instead.
            ps.setInt(17, item.version)
            ps.setString(18, item.supersededBy)
            // The loaders read this column, so it carries every field of the item as passed,
            // including the ones the column update skips.
            ps.setString(19, json.encodeToString(EvidenceItem.serializer(), item))
            ps.executeUpdate()
        }
        // Returns the time of the call. This table has no column that holds it.
        Instant.parse(now)
    }

    /**
     * Returns null when the id is unknown.
     */
    fun loadEvidence(evidenceId: String): EvidenceItem? = db.withConnection { c ->
        c.prepareStatement("SELECT evidence_json FROM orion_evidence WHERE evidence_id = ?").use { ps ->
            ps.setString(1, evidenceId)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(EvidenceItem.serializer(), rs.getString("evidence_json"))
                else null
            }
        }
    }

    /**
     * Filters on the `intelligence_type` column, which keeps its first-insert value. Rows are
     * ordered by the `created_at` text.
     */
    fun listEvidence(intelligenceType: IntelligenceType? = null): List<EvidenceItem> = db.withConnection { c ->
        val sql = if (intelligenceType != null)
            "SELECT evidence_json FROM orion_evidence WHERE intelligence_type = ? ORDER BY created_at"
        else "SELECT evidence_json FROM orion_evidence ORDER BY created_at"
        // The type is bound only when the filtered SQL with its single placeholder was chosen.
        c.prepareStatement(sql).use { ps ->
            if (intelligenceType != null) ps.setString(1, intelligenceType.name)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<EvidenceItem>()
                // Collects decoded items in query order. No matching rows yields an empty list.
                while (rs.next()) out.add(
                    json.decodeFromString(EvidenceItem.serializer(), rs.getString("evidence_json"))
                )
                out
            }
        }
    }

    // ----- Intelligence records -----

    fun upsertIntelligenceRecord(record: IntelligenceRecord): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // Nearly every column is refreshed on conflict. Only `intelligence_type`, `created_at` and
        // `superseded_by` keep their first values, and `version` is incremented instead of copied.
        c.prepareStatement(
            """INSERT INTO orion_intelligence_record(
                 record_id, intelligence_type, fact_kind, observation,
                 supporting_evidence_json, contradicting_evidence_json, unknowns_json,
                 confidence_score, confidence_band, confidence_explanation, confidence_factors_json,
                 freshness, source_attribution_json, affected_executives_json,
                 related_objectives_json, related_decisions_json, recommended_action, risk,
                 related_topics_json, owner, lineage_json, status, created_at, updated_at,
                 version, superseded_by, record_json)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
               ON CONFLICT(record_id) DO UPDATE SET
                 fact_kind = excluded.fact_kind,
                 observation = excluded.observation,
                 supporting_evidence_json = excluded.supporting_evidence_json,
                 contradicting_evidence_json = excluded.contradicting_evidence_json,
                 unknowns_json = excluded.unknowns_json,
                 confidence_score = excluded.confidence_score,
                 confidence_band = excluded.confidence_band,
                 confidence_explanation = excluded.confidence_explanation,
                 confidence_factors_json = excluded.confidence_factors_json,
                 freshness = excluded.freshness,
                 source_attribution_json = excluded.source_attribution_json,
                 affected_executives_json = excluded.affected_executives_json,
                 related_objectives_json = excluded.related_objectives_json,
                 related_decisions_json = excluded.related_decisions_json,
                 recommended_action = excluded.recommended_action,
                 risk = excluded.risk,
                 related_topics_json = excluded.related_topics_json,
                 owner = excluded.owner,
                 lineage_json = excluded.lineage_json,
                 status = excluded.status,
                 version = orion_intelligence_record.version + 1,
                 updated_at = excluded.updated_at,
                 record_json = excluded.record_json""".trimIndent()
        ).use { ps ->
            ps.setString(1, record.recordId)
            ps.setString(2, record.intelligenceType.name)
            // `factKind` is stored by enum name and is refreshed on update.
            ps.setString(3, record.factKind.name)
            ps.setString(4, record.observation)
            // Supporting and contradicting evidence are lists of ids stored as JSON arrays.
            ps.setString(5, json.encodeToString(stringList, record.supportingEvidence))
            ps.setString(6, json.encodeToString(stringList, record.contradictingEvidence))
            ps.setString(7, json.encodeToString(stringList, record.unknowns))
            // The confidence object is split over four columns: score as a double, band by name,
            // explanation text, and factors as a JSON object.
            ps.setDouble(8, record.confidence.score)
            ps.setString(9, record.confidence.band.name)
            ps.setString(10, record.confidence.explanation)
            // Factors use the enum-keyed map serializer from the fields.
            ps.setString(11, json.encodeToString(confidenceFactors, record.confidence.factors))
            ps.setString(12, record.freshness.name)
            ps.setString(13, json.encodeToString(stringList, record.sourceAttribution))
            ps.setString(14, json.encodeToString(stringList, record.affectedExecutives))
            ps.setString(15, json.encodeToString(stringList, record.relatedObjectives))
            ps.setString(16, json.encodeToString(stringList, record.relatedDecisions))
            ps.setString(17, record.recommendedAction)
            ps.setString(18, record.risk)
            ps.setString(19, json.encodeToString(stringList, record.relatedTopics))
            ps.setString(20, record.owner)
            ps.setString(21, json.encodeToString(stringList, record.lineage))
            ps.setString(22, record.status.name)
            ps.setString(23, record.createdAt.toString())
            // Same timestamp that the method returns.
            ps.setString(24, now)
            ps.setInt(25, record.version)
            ps.setString(26, record.supersededBy)
            // The full record JSON, which `loadIntelligenceRecord`, `listIntelligenceRecords` and
            // `loadRestartState` decode.
            ps.setString(27, json.encodeToString(IntelligenceRecord.serializer(), record))
            ps.executeUpdate()
        }
        // The returned instant equals the stored `updated_at`.
        Instant.parse(now)
    }

    /**
     * Returns null for an unknown id.
     */
    fun loadIntelligenceRecord(recordId: String): IntelligenceRecord? = db.withConnection { c ->
        c.prepareStatement("SELECT record_json FROM orion_intelligence_record WHERE record_id = ?").use { ps ->
            ps.setString(1, recordId)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(IntelligenceRecord.serializer(), rs.getString("record_json"))
                else null
            }
        }
    }

    /**
     * The optional type filter matches the `intelligence_type` column, which keeps the value from
     * the first insert. Results are ordered by the `updated_at` text.
     */
    fun listIntelligenceRecords(type: IntelligenceType? = null): List<IntelligenceRecord> = db.withConnection { c ->
        val sql = if (type != null)
            "SELECT record_json FROM orion_intelligence_record WHERE intelligence_type = ? ORDER BY updated_at"
        else "SELECT record_json FROM orion_intelligence_record ORDER BY updated_at"
        // The type is bound only in the filtered branch, where the SQL has its one placeholder.
        c.prepareStatement(sql).use { ps ->
            if (type != null) ps.setString(1, type.name)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<IntelligenceRecord>()
                // Decodes each row's `record_json` into the result list, in query order.
                while (rs.next()) out.add(
                    json.decodeFromString(IntelligenceRecord.serializer(), rs.getString("record_json"))
                )
                out
            }
        }
    }

    // ----- Recommendations -----

    fun upsertRecommendation(rec: Recommendation): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // Every column except `recommendation_id` and `created_at` is refreshed on conflict, and
        // `version` is incremented. This table has no `superseded_by` column.
        c.prepareStatement(
            """INSERT INTO orion_recommendation(
                 recommendation_id, type, description, evidence_refs_json,
                 confidence_score, confidence_band, confidence_explanation, confidence_factors_json,
                 priority, owner, state, affected_executives_json, expected_benefit, expected_risk,
                 estimated_cost, required_approvals_json, required_evidence_json, review_date,
                 explain_why_ref, intelligence_refs_json, created_at, updated_at, version,
                 recommendation_json)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
               ON CONFLICT(recommendation_id) DO UPDATE SET
                 type = excluded.type,
                 description = excluded.description,
                 evidence_refs_json = excluded.evidence_refs_json,
                 confidence_score = excluded.confidence_score,
                 confidence_band = excluded.confidence_band,
                 confidence_explanation = excluded.confidence_explanation,
                 confidence_factors_json = excluded.confidence_factors_json,
                 priority = excluded.priority,
                 owner = excluded.owner,
                 state = excluded.state,
                 affected_executives_json = excluded.affected_executives_json,
                 expected_benefit = excluded.expected_benefit,
                 expected_risk = excluded.expected_risk,
                 estimated_cost = excluded.estimated_cost,
                 required_approvals_json = excluded.required_approvals_json,
                 required_evidence_json = excluded.required_evidence_json,
                 review_date = excluded.review_date,
                 explain_why_ref = excluded.explain_why_ref,
                 intelligence_refs_json = excluded.intelligence_refs_json,
                 version = orion_recommendation.version + 1,
                 updated_at = excluded.updated_at,
                 recommendation_json = excluded.recommendation_json""".trimIndent()
        ).use { ps ->
            ps.setString(1, rec.recommendationId)
            // `type`, `priority` and `state` are stored by enum name. `listRecommendations`
            // filters on `state`.
            ps.setString(2, rec.type.name)
            ps.setString(3, rec.description)
            ps.setString(4, json.encodeToString(stringList, rec.evidenceRefs))
            // Confidence is split over score, band, explanation and factors, the same way as for
            // intelligence records.
            ps.setDouble(5, rec.confidence.score)
            ps.setString(6, rec.confidence.band.name)
            ps.setString(7, rec.confidence.explanation)
            ps.setString(8, json.encodeToString(confidenceFactors, rec.confidence.factors))
            ps.setString(9, rec.priority.name)
            ps.setString(10, rec.owner)
            ps.setString(11, rec.state.name)
            ps.setString(12, json.encodeToString(stringList, rec.affectedExecutives))
            ps.setString(13, rec.expectedBenefit)
            ps.setString(14, rec.expectedRisk)
            ps.setString(15, rec.estimatedCost)
            // Required approvals and required evidence are each stored as JSON arrays.
            ps.setString(16, json.encodeToString(stringList, rec.requiredApprovals))
            ps.setString(17, json.encodeToString(stringList, rec.requiredEvidence))
            // `reviewDate` is optional. When it is null, the safe call passes null, and JDBC
            // `setString` stores SQL NULL.
            ps.setString(18, rec.reviewDate?.toString())
            // Reference to an explanation row, stored as plain text.
            ps.setString(19, rec.explainWhyRef)
            ps.setString(20, json.encodeToString(stringList, rec.intelligenceRefs))
            ps.setString(21, rec.createdAt.toString())
            // Same timestamp that the method returns.
            ps.setString(22, now)
            ps.setInt(23, rec.version)
            // The full recommendation, decoded by the loaders.
            ps.setString(24, json.encodeToString(Recommendation.serializer(), rec))
            ps.executeUpdate()
        }
        Instant.parse(now)
    }

    /**
     * Returns null when no row has this id.
     */
    fun loadRecommendation(id: String): Recommendation? = db.withConnection { c ->
        c.prepareStatement("SELECT recommendation_json FROM orion_recommendation WHERE recommendation_id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(Recommendation.serializer(), rs.getString("recommendation_json"))
                else null
            }
        }
    }

    /**
     * A null `state` lists all recommendations. Otherwise only rows whose `state` column matches
     * are returned. Rows are ordered by the `updated_at` text.
     */
    fun listRecommendations(state: RecommendationState? = null): List<Recommendation> = db.withConnection { c ->
        val sql = if (state != null)
            "SELECT recommendation_json FROM orion_recommendation WHERE state = ? ORDER BY updated_at"
        else "SELECT recommendation_json FROM orion_recommendation ORDER BY updated_at"
        // The state is bound only when the filtered SQL was chosen.
        c.prepareStatement(sql).use { ps ->
            if (state != null) ps.setString(1, state.name)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<Recommendation>()
                // Each row's `recommendation_json` is decoded in query order.
                while (rs.next()) out.add(
                    json.decodeFromString(Recommendation.serializer(), rs.getString("recommendation_json"))
                )
                out
            }
        }
    }

    // ----- ExplainWhy -----

    fun upsertExplainWhy(explain: ExplainWhy): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // On conflict the reasoning fields, confidence, risk, unknowns, `why_now`, assumptions,
        // receipt ref and JSON are replaced. `recommendation_ref` and `created_at` keep their
        // first values. There is no version or `updated_at` column here, so `now` is not stored.
        c.prepareStatement(
            """INSERT INTO orion_explain_why(
                 explain_id, recommendation_ref, observation, supporting_evidence_json,
                 reasoning, alternatives_json, rejected_options_json, confidence_score,
                 confidence_band, confidence_explanation, risk, unknowns_json, why_now,
                 assumptions_json, retrieval_receipt_ref, created_at, explain_json)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
               ON CONFLICT(explain_id) DO UPDATE SET
                 observation = excluded.observation,
                 supporting_evidence_json = excluded.supporting_evidence_json,
                 reasoning = excluded.reasoning,
                 alternatives_json = excluded.alternatives_json,
                 rejected_options_json = excluded.rejected_options_json,
                 confidence_score = excluded.confidence_score,
                 confidence_band = excluded.confidence_band,
                 confidence_explanation = excluded.confidence_explanation,
                 risk = excluded.risk,
                 unknowns_json = excluded.unknowns_json,
                 why_now = excluded.why_now,
                 assumptions_json = excluded.assumptions_json,
                 retrieval_receipt_ref = excluded.retrieval_receipt_ref,
                 explain_json = excluded.explain_json""".trimIndent()
        ).use { ps ->
            ps.setString(1, explain.explainId)
            // Links the explanation to a recommendation id. This column is not refreshed on
            // conflict.
            ps.setString(2, explain.recommendationRef)
            ps.setString(3, explain.observation)
            ps.setString(4, json.encodeToString(stringList, explain.supportingEvidence))
            ps.setString(5, explain.reasoning)
            ps.setString(6, json.encodeToString(stringList, explain.alternatives))
            ps.setString(7, json.encodeToString(stringList, explain.rejectedOptions))
            // Only score, band and explanation are stored as columns here. The factors exist only
            // inside `explain_json`.
            ps.setDouble(8, explain.confidence.score)
            ps.setString(9, explain.confidence.band.name)
            ps.setString(10, explain.confidence.explanation)
            ps.setString(11, explain.risk)
            ps.setString(12, json.encodeToString(stringList, explain.unknowns))
            ps.setString(13, explain.whyNow)
            ps.setString(14, json.encodeToString(stringList, explain.assumptions))
            // Plain text reference, refreshed on each upsert.
            ps.setString(15, explain.retrievalReceiptRef)
            ps.setString(16, explain.createdAt.toString())
            // The full explanation, which the loaders decode.
            ps.setString(17, json.encodeToString(ExplainWhy.serializer(), explain))
            ps.executeUpdate()
        }
        // Returns the call time, which no column of this table holds.
        Instant.parse(now)
    }

    /**
     * Returns null for an unknown id.
     */
    fun loadExplainWhy(id: String): ExplainWhy? = db.withConnection { c ->
        c.prepareStatement("SELECT explain_json FROM orion_explain_why WHERE explain_id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(ExplainWhy.serializer(), rs.getString("explain_json"))
                else null
            }
        }
    }

    /**
     * Lists every explanation, ordered by the `created_at` text.
     */
    fun listExplainWhys(): List<ExplainWhy> = db.withConnection { c ->
        c.prepareStatement("SELECT explain_json FROM orion_explain_why ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                val out = mutableListOf<ExplainWhy>()
                // Decodes each row in query order.
                while (rs.next()) out.add(
                    json.decodeFromString(ExplainWhy.serializer(), rs.getString("explain_json"))
                )
                out
            }
        }
    }

    // ----- Briefs -----

    fun upsertBrief(brief: ExecutiveBrief): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // On conflict `type` and `published_at` keep their first values, and there is no version
        // column. The returned instant is the call time, which this table does not store.
        c.prepareStatement(
            """INSERT INTO orion_brief(
                 brief_id, type, title, audience_json, facts_json, inferences_json,
                 contradictions_json, confidence_summary, recommendation_ref, scope,
                 approved_by, evidence_refs_json, obsidian_path, published_at, brief_json)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
               ON CONFLICT(brief_id) DO UPDATE SET
                 title = excluded.title,
                 audience_json = excluded.audience_json,
                 facts_json = excluded.facts_json,
                 inferences_json = excluded.inferences_json,
                 contradictions_json = excluded.contradictions_json,
                 confidence_summary = excluded.confidence_summary,
                 recommendation_ref = excluded.recommendation_ref,
                 scope = excluded.scope,
                 approved_by = excluded.approved_by,
                 evidence_refs_json = excluded.evidence_refs_json,
                 obsidian_path = excluded.obsidian_path,
                 brief_json = excluded.brief_json""".trimIndent()
        ).use { ps ->
            ps.setString(1, brief.briefId)
            // The brief type is stored by name and is not refreshed on conflict.
            ps.setString(2, brief.type.name)
            ps.setString(3, brief.title)
            // Audience, facts, inferences and contradictions are each stored as JSON arrays of
            // strings.
            ps.setString(4, json.encodeToString(stringList, brief.audience))
            ps.setString(5, json.encodeToString(stringList, brief.facts))
            ps.setString(6, json.encodeToString(stringList, brief.inferences))
            ps.setString(7, json.encodeToString(stringList, brief.contradictions))
            ps.setString(8, brief.confidenceSummary)
            ps.setString(9, brief.recommendationRef)
            // `scope` is stored by enum name.
            ps.setString(10, brief.scope.name)
            ps.setString(11, brief.approvedBy)
            ps.setString(12, json.encodeToString(stringList, brief.evidenceRefs))
            ps.setString(13, brief.obsidianPath)
            // Set only on first insert. `listBriefs` orders by this column.
            ps.setString(14, brief.publishedAt.toString())
            // The full brief, which the loaders decode.
            ps.setString(15, json.encodeToString(ExecutiveBrief.serializer(), brief))
            ps.executeUpdate()
        }
        Instant.parse(now)
    }

    /**
     * Returns null when the id is unknown.
     */
    fun loadBrief(id: String): ExecutiveBrief? = db.withConnection { c ->
        c.prepareStatement("SELECT brief_json FROM orion_brief WHERE brief_id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(ExecutiveBrief.serializer(), rs.getString("brief_json"))
                else null
            }
        }
    }

    /**
     * Lists every brief, ordered by the `published_at` text.
     */
    fun listBriefs(): List<ExecutiveBrief> = db.withConnection { c ->
        c.prepareStatement("SELECT brief_json FROM orion_brief ORDER BY published_at").use { ps ->
            ps.executeQuery().use { rs ->
                val out = mutableListOf<ExecutiveBrief>()
                // Decodes each row in query order.
                while (rs.next()) out.add(
                    json.decodeFromString(ExecutiveBrief.serializer(), rs.getString("brief_json"))
                )
                out
            }
        }
    }

    // ----- Contradictions -----

    fun upsertContradictionRef(ref: IntelligenceContradictionRef): Unit = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO orion_contradiction_ref(
                 contradiction_ref, evidence_a, evidence_b, reason, severity,
                 lowers_confidence, blocks_claim)
               VALUES(?,?,?,?,?,?,?)
               ON CONFLICT(contradiction_ref) DO UPDATE SET
                 reason = excluded.reason,
                 severity = excluded.severity,
                 lowers_confidence = excluded.lowers_confidence,
                 blocks_claim = excluded.blocks_claim""".trimIndent()
        ).use { ps ->
            ps.setString(1, ref.contradictionRef)
            // The two evidence ids are set on insert only. An upsert with the same ref but
            // different evidence leaves the stored pair unchanged.
            ps.setString(2, ref.evidenceA)
            ps.setString(3, ref.evidenceB)
            // `reason` and `severity` are stored by enum name. The readers fall back to defaults
            // for names they cannot match.
            ps.setString(4, ref.reason.name)
            ps.setString(5, ref.severity.name)
            // Booleans are stored as 1 or 0. Readers treat only 1 as true.
            ps.setInt(6, if (ref.lowersConfidence) 1 else 0)
            ps.setInt(7, if (ref.blocksClaim) 1 else 0)
            ps.executeUpdate()
        }
    }

    /**
     * Matches refs where the id appears on either side, so a ref is returned when queried by
     * either of its two evidence ids. There is no ORDER BY, so row order is left to the database.
     */
    fun listContradictionRefsForEvidence(evidenceId: String): List<IntelligenceContradictionRef> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT contradiction_ref, evidence_a, evidence_b, reason, severity, lowers_confidence, blocks_claim " +
                "FROM orion_contradiction_ref WHERE evidence_a = ? OR evidence_b = ?"
        ).use { ps ->
            ps.setString(1, evidenceId)
            // The same id is bound to both placeholders of the OR condition.
            ps.setString(2, evidenceId)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<IntelligenceContradictionRef>()
                // Each ref is rebuilt field by field from its columns, since this table has no
                // JSON column.
                while (rs.next()) {
                    // `valueOf` throws on a name no constant matches, and `runCatching` turns that
                    // into a default. Example: a stored reason of `LEGACY` reads as `UNRESOLVED`,
                    // and an unknown severity reads as `MEDIUM`.
                    out.add(
                        IntelligenceContradictionRef(
                            contradictionRef = rs.getString("contradiction_ref"),
                            evidenceA = rs.getString("evidence_a"),
                            evidenceB = rs.getString("evidence_b"),
                            reason = runCatching { EvidenceConflictReason.valueOf(rs.getString("reason")) }
                                .getOrDefault(EvidenceConflictReason.UNRESOLVED),
                            severity = runCatching { ContradictionSeverity.valueOf(rs.getString("severity")) }
                                .getOrDefault(ContradictionSeverity.MEDIUM),
                            lowersConfidence = rs.getInt("lowers_confidence") == 1,
                            blocksClaim = rs.getInt("blocks_claim") == 1,
                        )
                    )
                }
                // No matching rows yields an empty list.
                out
            }
        }
    }

    /**
     * Returns every contradiction ref, in no stated order.
     */
    fun listContradictionRefs(): List<IntelligenceContradictionRef> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT contradiction_ref, evidence_a, evidence_b, reason, severity, lowers_confidence, blocks_claim " +
                "FROM orion_contradiction_ref"
        ).use { ps ->
            ps.executeQuery().use { rs ->
                val out = mutableListOf<IntelligenceContradictionRef>()
                // Uses the same column-to-field mapping and enum fallbacks as
                // `listContradictionRefsForEvidence`, so a change to one should be mirrored in the
                // other.
                while (rs.next()) {
                    out.add(
                        IntelligenceContradictionRef(
                            contradictionRef = rs.getString("contradiction_ref"),
                            evidenceA = rs.getString("evidence_a"),
                            evidenceB = rs.getString("evidence_b"),
                            reason = runCatching { EvidenceConflictReason.valueOf(rs.getString("reason")) }
                                .getOrDefault(EvidenceConflictReason.UNRESOLVED),
                            severity = runCatching { ContradictionSeverity.valueOf(rs.getString("severity")) }
                                .getOrDefault(ContradictionSeverity.MEDIUM),
                            lowersConfidence = rs.getInt("lowers_confidence") == 1,
                            blocksClaim = rs.getInt("blocks_claim") == 1,
                        )
                    )
                }
                // The list is in whatever order the database returned the rows.
                out
            }
        }
    }

    // ----- Reuse matrix -----

    fun insertReuseMatrix(matrix: OrionReuseMatrix): Instant = db.withConnection { c ->
        val now = matrix.publishedAt.toString()
        // INSERT OR REPLACE deletes any row with the same `matrix_id` and inserts a fresh one.
        // Every column is replaced, and there is no version counter. The local `now` holds the
        // matrix's own `publishedAt`, not the clock.
        c.prepareStatement(
            """INSERT OR REPLACE INTO orion_reuse_matrix(
                 matrix_id, capabilities_json, reused_as_is_json, extended_json, new_built_json,
                 duplicates_avoided_json, do_not_touch_json, published_at, matrix_json)
               VALUES(?,?,?,?,?,?,?,?,?)""".trimIndent()
        ).use { ps ->
            ps.setString(1, matrix.matrixId)
            // Capabilities are stored as a JSON array of `OrionCapabilityReuse` objects.
            ps.setString(2, json.encodeToString(capabilityReuseList, matrix.capabilities))
            // The five category lists are each stored as a JSON array of ids.
            ps.setString(3, json.encodeToString(stringList, matrix.reusedAsIs))
            ps.setString(4, json.encodeToString(stringList, matrix.extended))
            ps.setString(5, json.encodeToString(stringList, matrix.newBuilt))
            ps.setString(6, json.encodeToString(stringList, matrix.duplicatesAvoided))
            ps.setString(7, json.encodeToString(stringList, matrix.doNotTouch))
            // Stores the matrix's own publication time.
            ps.setString(8, now)
            // The full matrix, which `loadReuseMatrix` decodes.
            ps.setString(9, json.encodeToString(OrionReuseMatrix.serializer(), matrix))
            ps.executeUpdate()
        }
        // Returns the matrix's own `publishedAt`, unlike the upserts, which return the clock time.
        matrix.publishedAt
    }

    /**
     * Returns null when no matrix has this id.
     */
    fun loadReuseMatrix(matrixId: String): OrionReuseMatrix? = db.withConnection { c ->
        c.prepareStatement("SELECT matrix_json FROM orion_reuse_matrix WHERE matrix_id = ?").use { ps ->
            ps.setString(1, matrixId)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(OrionReuseMatrix.serializer(), rs.getString("matrix_json"))
                else null
            }
        }
    }

    // ----- Proof objectives -----

    fun insertProofObjective(objective: OrionProofObjective): Unit = db.withConnection { c ->
        c.prepareStatement(
            """INSERT OR REPLACE INTO orion_proof_objective(
                 objective_id, title, description, bounded_scope, is_real_objective,
                 assigned_by, created_at, objective_json)
               VALUES(?,?,?,?,?,?,?,?)""".trimIndent()
        ).use { ps ->
            ps.setString(1, objective.objectiveId)
            // INSERT OR REPLACE rewrites the whole row for an existing id. Nothing is merged with
            // the old row.
            ps.setString(2, objective.title)
            ps.setString(3, objective.description)
            ps.setString(4, objective.boundedScope)
            // Stored as 1 or 0.
            ps.setInt(5, if (objective.isRealObjective) 1 else 0)
            ps.setString(6, objective.assignedBy)
            ps.setString(7, objective.createdAt.toString())
            // The full objective, read back by `loadProofObjective` and `listProofObjectives`.
            ps.setString(8, json.encodeToString(OrionProofObjective.serializer(), objective))
            ps.executeUpdate()
        }
    }

    /**
     * Returns null for an unknown id.
     */
    fun loadProofObjective(id: String): OrionProofObjective? = db.withConnection { c ->
        c.prepareStatement("SELECT objective_json FROM orion_proof_objective WHERE objective_id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(OrionProofObjective.serializer(), rs.getString("objective_json"))
                else null
            }
        }
    }

    /**
     * Lists every proof objective, ordered by the `created_at` text.
     */
    fun listProofObjectives(): List<OrionProofObjective> = db.withConnection { c ->
        c.prepareStatement("SELECT objective_json FROM orion_proof_objective ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                val out = mutableListOf<OrionProofObjective>()
                // Decodes each row in query order.
                while (rs.next()) out.add(
                    json.decodeFromString(OrionProofObjective.serializer(), rs.getString("objective_json"))
                )
                out
            }
        }
    }

    // ----- Real objectives (lifecycle-aware) -----

    /** Inserts a real objective, replacing any existing row with the same id. */
    fun insertRealObjective(objective: OrionRealObjective): Unit = db.withConnection { c ->
        c.prepareStatement(
            """INSERT OR REPLACE INTO orion_real_objective(
                 objective_id, title, description, objective_scope,
                 acceptance_criteria_json, research_questions_json,
                 assigned_by, status, is_real_objective,
                 created_at, updated_at, completed_at, objective_json)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)""".trimIndent()
        ).use { ps ->
            ps.setString(1, objective.objectiveId)
            // Every column is replaced. For an existing id, this includes any status set earlier
            // by `updateRealObjectiveStatus`.
            ps.setString(2, objective.title)
            ps.setString(3, objective.description)
            ps.setString(4, objective.objectiveScope)
            // Acceptance criteria and research questions are stored as JSON arrays.
            ps.setString(5, json.encodeToString(stringList, objective.acceptanceCriteria))
            ps.setString(6, json.encodeToString(stringList, objective.researchQuestions))
            ps.setString(7, objective.assignedBy)
            // The status is stored by enum name.
            ps.setString(8, objective.status.name)
            // Stored as 1 or 0.
            ps.setInt(9, if (objective.isRealObjective) 1 else 0)
            ps.setString(10, objective.createdAt.toString())
            ps.setString(11, objective.updatedAt.toString())
            // `completedAt` is optional. A null is stored as SQL NULL.
            ps.setString(12, objective.completedAt?.toString())
            // The full objective, which is what the loaders return.
            ps.setString(13, json.encodeToString(OrionRealObjective.serializer(), objective))
            ps.executeUpdate()
        }
    }

    /**
     * Returns null for an unknown id.
     */
    fun loadRealObjective(id: String): OrionRealObjective? = db.withConnection { c ->
        c.prepareStatement("SELECT objective_json FROM orion_real_objective WHERE objective_id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(OrionRealObjective.serializer(), rs.getString("objective_json"))
                else null
            }
        }
    }

    /**
     * Lists every real objective, ordered by the `created_at` text.
     */
    fun listRealObjectives(): List<OrionRealObjective> = db.withConnection { c ->
        c.prepareStatement("SELECT objective_json FROM orion_real_objective ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                val out = mutableListOf<OrionRealObjective>()
                // Decodes each row in query order.
                while (rs.next()) out.add(
                    json.decodeFromString(OrionRealObjective.serializer(), rs.getString("objective_json"))
                )
                out
            }
        }
    }

    /**
     * Reads the stored objective, copies it with the new status and the current time as
     * `updatedAt`, then writes both the columns and the JSON so they agree. A null `completedAt`
     * keeps the existing value. For example, stored T1 with null passed stays T1, and passing T2
     * gives T2. So this method cannot clear a completion time.
     */
    fun updateRealObjectiveStatus(objectiveId: String, status: ObjectiveLifecycle, completedAt: Instant? = null): Unit =
        db.withConnection { c ->
            val existing = loadRealObjective(objectiveId) ?: return@withConnection
            // `copy` keeps every other field, such as title and criteria, exactly as loaded.
            val updated = existing.copy(
                status = status,
                updatedAt = Clock.System.now(),
                completedAt = completedAt ?: existing.completedAt
            )
            // Only status, `updated_at`, `completed_at` and the JSON change. The other columns
            // keep their current values.
            c.prepareStatement(
                """UPDATE orion_real_objective
                 SET status = ?, updated_at = ?, completed_at = ?, objective_json = ?
               WHERE objective_id = ?""".trimIndent()
            ).use { ps ->
                ps.setString(1, status.name)
                // The same instant that is encoded into the JSON below.
                ps.setString(2, updated.updatedAt.toString())
                ps.setString(3, updated.completedAt?.toString())
                ps.setString(4, json.encodeToString(OrionRealObjective.serializer(), updated))
                // The WHERE clause uses the same id that was just loaded.
                ps.setString(5, objectiveId)
                ps.executeUpdate()
            }
        }

    // ----- Restart state -----

    /**
     * Restart snapshot: the stored objects needed to resume work after a
     * process restart (active intelligence records and sources, plus all
     * recommendations, objectives, evidence, explanations, briefs and
     * contradictions).
     */
    fun loadRestartState(): OrionRestartState = db.withConnection { _ ->
        val records = listIntelligenceRecords().filter { it.status == RegistryLifecycle.ACTIVE }
        // Recommendations are included in every state, not just active ones.
        val recs = listRecommendations()
        // Sources are filtered in SQL on the `status` column. Intelligence records above are
        // instead filtered in Kotlin on the decoded `status`.
        val sources = listSources(RegistryLifecycle.ACTIVE)
        val proofObjectives = listProofObjectives()
        val realObjectives = listRealObjectives()
        // All evidence is included, with no filter on status or type.
        val evidence = listEvidence()
        val explains = listExplainWhys()
        val briefs = listBriefs()
        // Contradiction refs come from their columns and are unordered.
        val contradictions = listContradictionRefs()
        // Each field of the snapshot is the output of one list call above, keeping that call's
        // ordering.
        OrionRestartState(
            records = records,
            recommendations = recs,
            sources = sources,
            proofObjectives = proofObjectives,
            realObjectives = realObjectives,
            evidence = evidence,
            explains = explains,
            briefs = briefs,
            contradictionRefs = contradictions,
        )
    }
}
