/*
 * Persists the growth domain's records in relational tables and reads them back through one shared
 * kotlinx JSON codec. Each write binds a few scalar columns for SQL filtering and keys, plus a
 * full JSON copy of the object; each record read decodes only that JSON column, so callers always
 * get back what was last encoded. Mutable records go through INSERT ... ON CONFLICT upserts that
 * bump a stored version column, while results, decisions, lessons, handoffs, assessments, reuse
 * matrices and evaluations are plain inserts. loadRestartState chains fourteen list calls into one
 * AriaRestartState, and handoffs and reuse matrices are not among them.
 */
package app.host.persistence

import app.shared.domain.AriaCapabilityReuse
import app.shared.domain.AriaObjective
import app.shared.domain.AriaRealObjective
import app.shared.domain.AriaReuseMatrix
import app.shared.domain.AriaRuntimeEvaluation
import app.shared.domain.DataQualityAssessment
import app.shared.domain.DataQualityState
import app.shared.domain.GrowthApprovalRequest
import app.shared.domain.GrowthDecisionRecord
import app.shared.domain.GrowthExperiment
import app.shared.domain.GrowthFunnel
import app.shared.domain.GrowthHypothesis
import app.shared.domain.GrowthLessonRecord
import app.shared.domain.GrowthMetric
import app.shared.domain.GrowthResult
import app.shared.domain.GrowthRiskRecord
import app.shared.domain.NorthStarCandidate

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Holds no connection or statement between calls: each method opens its own db.withConnection
 * block and closes its statement and result set through use.
 */
class AriaGrowthRepository(private val db: Database) {

    /**
     * One codec serves every encode and decode below, so stored JSON and the objects read back
     * stay symmetric.
     */
    private val json: Json = Json {
        // Default-valued properties are written too, so each stored JSON copy holds every field
        // explicitly rather than only those that differ from defaults.
        encodeDefaults = true
        // Rows whose stored JSON carries keys the current class no longer declares still decode
        // instead of throwing.
        ignoreUnknownKeys = true
    }

    /**
     * Built once and used only by insertReuseMatrix, which stores a JSON array of capabilities
     * rather than one object.
     */
    private val reuseList: KSerializer<List<AriaCapabilityReuse>> =
        ListSerializer(AriaCapabilityReuse.serializer())

    /**
     * Returns the same configured instance, so callers can build JSON with identical settings, for
     * example the payload they pass to insertHandoffJson.
     */
    fun json(): Json = json

    // ── Metrics ───────────────────────────────────────────────────────────────

    fun upsertMetric(metric: GrowthMetric): Instant = db.withConnection { c ->
        val now = Clock.System.now()
        // On a new metric_id every column comes from the arguments. On conflict only the listed
        // columns change, so created_at and trace_id keep their first-insert values and version
        // becomes the stored value plus one, ignoring metric.version. Example: a first write with
        // version 1 stores 1; two more upserts store 2 then 3 even if the object still says 1. The
        // JSON copy is replaced each time, so loaders see the object's own version field, not this
        // counter.
        c.prepareStatement("""INSERT INTO aria_growth_metric(
                 metric_id, metric_name, hierarchy_level, metric_state, data_source,
                 instrumentation_complete, version, created_at, updated_at, trace_id,
                 metric_json)
               VALUES(?,?,?,?,?,?,?,?,?,?,?)
               ON CONFLICT(metric_id) DO UPDATE SET
                 metric_name=excluded.metric_name, hierarchy_level=excluded.hierarchy_level,
                 metric_state=excluded.metric_state, data_source=excluded.data_source,
                 instrumentation_complete=excluded.instrumentation_complete,
                 version=aria_growth_metric.version+1, updated_at=excluded.updated_at,
                 metric_json=excluded.metric_json
            """).use { ps ->
            ps.setString(1, metric.metricId)
            // The metric_name column takes the canonical name.
            ps.setString(2, metric.canonicalName)
            ps.setString(3, metric.hierarchyLevel.name)
            ps.setString(4, metric.state.name)
            // The data_source column is filled from the system of record.
            ps.setString(5, metric.systemOfRecord)
            // Only UNTRUSTED yields 0; every other data quality state stores 1.
            ps.setInt(6, if (metric.dataQualityState != DataQualityState.UNTRUSTED) 1 else 0)
            // Used only when the row is new; the conflict branch ignores this bound value.
            ps.setInt(7, metric.version)
            ps.setString(8, metric.createdAt.toString())
            // updated_at is the clock time read once at the start, the same instant the method
            // returns.
            ps.setString(9, now.toString())
            ps.setString(10, metric.traceId)
            // Encoded from the same object as the scalar columns, so on each write both describe
            // one state.
            ps.setString(11, json.encodeToString(GrowthMetric.serializer(), metric))
            ps.executeUpdate()
        }
        // Returns the write time, which equals the row's updated_at.
        now
    }

    /**
     * Returns only a row whose superseded_by is null, so a superseded metric gives null exactly
     * like a missing one; nothing in this class writes superseded_by.
     */
    fun loadMetric(metricId: String): GrowthMetric? = db.withConnection { c ->
        c.prepareStatement("SELECT metric_json FROM aria_growth_metric WHERE metric_id = ? AND superseded_by IS NULL").use { ps ->
            ps.setString(1, metricId)
            // metric_id is the conflict key, so at most one row can match; no row maps to null.
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(GrowthMetric.serializer(), rs.getString("metric_json")) else null
            }
        }
    }

    /**
     * Unlike loadMetric there is no superseded_by filter, so superseded rows are listed too.
     * decodeFromString throws on malformed JSON, so one bad row fails the whole list.
     */
    fun listMetrics(): List<GrowthMetric> = db.withConnection { c ->
        c.prepareStatement("SELECT metric_json FROM aria_growth_metric ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(GrowthMetric.serializer(), rs.getString("metric_json"))) }
            }
        }
    }

    // ── Funnels ───────────────────────────────────────────────────────────────

    fun upsertFunnel(funnel: GrowthFunnel): Instant = db.withConnection { c ->
        val now = Clock.System.now()
        // created_at and updated_at are both bound to the clock time, but the conflict branch
        // leaves created_at alone, so it keeps the first upsert's time while updated_at moves on
        // every write; version becomes the stored value plus one.
        c.prepareStatement("""INSERT INTO aria_growth_funnel(
                 funnel_id, funnel_name, version, created_at, updated_at, trace_id, funnel_json)
               VALUES(?,?,?,?,?,?,?)
               ON CONFLICT(funnel_id) DO UPDATE SET
                 funnel_name=excluded.funnel_name,
                 version=aria_growth_funnel.version+1, updated_at=excluded.updated_at,
                 funnel_json=excluded.funnel_json
            """).use { ps ->
            ps.setString(1, funnel.funnelId); ps.setString(2, funnel.audience); ps.setInt(3, funnel.version)
            ps.setString(4, now.toString()); ps.setString(5, now.toString())
            ps.setString(6, funnel.traceId); ps.setString(7, json.encodeToString(GrowthFunnel.serializer(), funnel))
            ps.executeUpdate()
        }
        // Returns the clock time used for updated_at.
        now
    }

    /**
     * Ordered by created_at, which holds the first upsert time, so re-upserting a funnel does not
     * move it in the list.
     */
    fun listFunnels(): List<GrowthFunnel> = db.withConnection { c ->
        c.prepareStatement("SELECT funnel_json FROM aria_growth_funnel ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(GrowthFunnel.serializer(), rs.getString("funnel_json"))) }
            }
        }
    }

    // ── Hypotheses ────────────────────────────────────────────────────────────

    fun upsertHypothesis(hypothesis: GrowthHypothesis): Instant = db.withConnection { c ->
        val now = Clock.System.now()
        // Conflict refreshes only state, version, updated_at and JSON. objective_id is fixed at
        // first insert, so if a later object names another objective, the column keeps the old id
        // while the JSON holds the new one.
        c.prepareStatement("""INSERT INTO aria_growth_hypothesis(
                 hypothesis_id, objective_id, hypothesis_state, version, created_at,
                 updated_at, trace_id, hypothesis_json)
               VALUES(?,?,?,?,?,?,?,?)
               ON CONFLICT(hypothesis_id) DO UPDATE SET
                 hypothesis_state=excluded.hypothesis_state,
                 version=aria_growth_hypothesis.version+1, updated_at=excluded.updated_at,
                 hypothesis_json=excluded.hypothesis_json
            """).use { ps ->
            ps.setString(1, hypothesis.hypothesisId); ps.setString(2, hypothesis.objectiveId)
            ps.setString(3, hypothesis.status.name); ps.setInt(4, hypothesis.version)
            // created_at comes from the object and updated_at from the clock, so these two columns
            // can come from different sources.
            ps.setString(5, hypothesis.createdAt.toString()); ps.setString(6, now.toString())
            ps.setString(7, hypothesis.traceId); ps.setString(8, json.encodeToString(GrowthHypothesis.serializer(), hypothesis))
            ps.executeUpdate()
        }
        now
    }

    /**
     * hypothesis_id is the conflict key, so at most one row matches; an unknown id gives null.
     */
    fun loadHypothesis(hypothesisId: String): GrowthHypothesis? = db.withConnection { c ->
        c.prepareStatement("SELECT hypothesis_json FROM aria_growth_hypothesis WHERE hypothesis_id = ?").use { ps ->
            ps.setString(1, hypothesisId)
            // The JSON is replaced on every upsert, so this reflects the latest write even where
            // scalar columns stayed fixed.
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(GrowthHypothesis.serializer(), rs.getString("hypothesis_json")) else null
            }
        }
    }

    /**
     * Sorted by the stored created_at text, which is the object's own createdAt rather than the
     * time of writing.
     */
    fun listHypotheses(): List<GrowthHypothesis> = db.withConnection { c ->
        c.prepareStatement("SELECT hypothesis_json FROM aria_growth_hypothesis ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(GrowthHypothesis.serializer(), rs.getString("hypothesis_json"))) }
            }
        }
    }

    // ── Experiments ───────────────────────────────────────────────────────────

    fun upsertExperiment(experiment: GrowthExperiment): Instant = db.withConnection { c ->
        val now = Clock.System.now()
        // Same upsert pattern: hypothesis_id, objective_id and assignment_method are written only
        // on first insert, while experiment_state, version, updated_at and JSON follow each later
        // call.
        c.prepareStatement("""INSERT INTO aria_growth_experiment(
                 experiment_id, hypothesis_id, objective_id, experiment_state,
                 assignment_method, version, created_at, updated_at, trace_id, experiment_json)
               VALUES(?,?,?,?,?,?,?,?,?,?)
               ON CONFLICT(experiment_id) DO UPDATE SET
                 experiment_state=excluded.experiment_state,
                 version=aria_growth_experiment.version+1, updated_at=excluded.updated_at,
                 experiment_json=excluded.experiment_json
            """).use { ps ->
            ps.setString(1, experiment.experimentId); ps.setString(2, experiment.hypothesisId)
            ps.setString(3, experiment.objectiveId); ps.setString(4, experiment.status.name)
            // Enums are stored by name, so renaming a constant changes the text of new writes
            // while existing rows keep the old text.
            ps.setString(5, experiment.assignmentMethod.name); ps.setInt(6, experiment.version)
            ps.setString(7, experiment.createdAt.toString()); ps.setString(8, now.toString())
            ps.setString(9, experiment.traceId); ps.setString(10, json.encodeToString(GrowthExperiment.serializer(), experiment))
            // executeUpdate reports one affected row for both the insert and the conflict-update
            // path; the result is discarded.
            ps.executeUpdate()
        }
        now
    }

    /**
     * experiment_id is the conflict key, so this returns the single latest JSON copy or null.
     */
    fun loadExperiment(experimentId: String): GrowthExperiment? = db.withConnection { c ->
        c.prepareStatement("SELECT experiment_json FROM aria_growth_experiment WHERE experiment_id = ?").use { ps ->
            ps.setString(1, experimentId)
            // No row maps to null rather than an exception.
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(GrowthExperiment.serializer(), rs.getString("experiment_json")) else null
            }
        }
    }

    /**
     * Ordering follows the object's createdAt as stored at first insert.
     */
    fun listExperiments(): List<GrowthExperiment> = db.withConnection { c ->
        c.prepareStatement("SELECT experiment_json FROM aria_growth_experiment ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(GrowthExperiment.serializer(), rs.getString("experiment_json"))) }
            }
        }
    }

    // ── Results ───────────────────────────────────────────────────────────────

    fun insertResult(result: GrowthResult): Instant = db.withConnection { c ->
        val now = result.createdAt
        // Plain INSERT with no conflict clause, so results are append-only here and a repeated
        // result_id is never merged into an existing row. The returned instant is
        // result.createdAt, not the clock.
        c.prepareStatement("""INSERT INTO aria_growth_result(
                 result_id, experiment_id, causal_confidence, data_quality_state,
                 created_at, trace_id, result_json)
               VALUES(?,?,?,?,?,?,?)""").use { ps ->
            ps.setString(1, result.resultId); ps.setString(2, result.experimentId)
            // Causal confidence and data quality are stored as enum names for filtering; full
            // values stay in the JSON.
            ps.setString(3, result.causalConfidence.name); ps.setString(4, result.dataQualityState.name)
            ps.setString(5, now.toString()); ps.setString(6, result.traceId)
            ps.setString(7, json.encodeToString(GrowthResult.serializer(), result))
            ps.executeUpdate()
        }
        // Callers get the record's own timestamp, which is also the created_at column.
        now
    }

    /**
     * Sorted by each result's own createdAt; results with equal timestamps have no defined
     * relative order.
     */
    fun listResults(): List<GrowthResult> = db.withConnection { c ->
        c.prepareStatement("SELECT result_json FROM aria_growth_result ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(GrowthResult.serializer(), rs.getString("result_json"))) }
            }
        }
    }

    // ── Decisions ─────────────────────────────────────────────────────────────

    fun insertDecision(decision: GrowthDecisionRecord): Instant = db.withConnection { c ->
        val now = decision.createdAt
        // Append-only like results; created_at and the returned instant both come from
        // decision.createdAt.
        c.prepareStatement("""INSERT INTO aria_growth_decision(
                 decision_id, objective_id, decision_type, decision_status, created_at,
                 trace_id, decision_json)
               VALUES(?,?,?,?,?,?,?)""").use { ps ->
            ps.setString(1, decision.decisionId); ps.setString(2, decision.objectiveId)
            // type and status are copied into columns once; nothing in this class updates a
            // decision row afterwards.
            ps.setString(3, decision.type.name); ps.setString(4, decision.status.name)
            ps.setString(5, now.toString()); ps.setString(6, decision.traceId)
            ps.setString(7, json.encodeToString(GrowthDecisionRecord.serializer(), decision))
            ps.executeUpdate()
        }
        now
    }

    /**
     * Returns every decision ever inserted, in createdAt order.
     */
    fun listDecisions(): List<GrowthDecisionRecord> = db.withConnection { c ->
        c.prepareStatement("SELECT decision_json FROM aria_growth_decision ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(GrowthDecisionRecord.serializer(), rs.getString("decision_json"))) }
            }
        }
    }

    // ── Lessons ───────────────────────────────────────────────────────────────

    fun insertLesson(lesson: GrowthLessonRecord): Instant = db.withConnection { c ->
        val now = lesson.createdAt
        // Lesson rows carry only ids, timestamp, trace and JSON; all other lesson content is
        // reachable only through lesson_json.
        c.prepareStatement("""INSERT INTO aria_growth_lesson(
                 lesson_id, objective_id, created_at, trace_id, lesson_json)
               VALUES(?,?,?,?,?)""").use { ps ->
            ps.setString(1, lesson.lessonId); ps.setString(2, lesson.objectiveId)
            ps.setString(3, now.toString()); ps.setString(4, lesson.traceId)
            ps.setString(5, json.encodeToString(GrowthLessonRecord.serializer(), lesson))
            ps.executeUpdate()
        }
        // Returns lesson.createdAt, not the clock.
        now
    }

    /**
     * Decodes each lesson_json in createdAt order.
     */
    fun listLessons(): List<GrowthLessonRecord> = db.withConnection { c ->
        c.prepareStatement("SELECT lesson_json FROM aria_growth_lesson ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(GrowthLessonRecord.serializer(), rs.getString("lesson_json"))) }
            }
        }
    }

    // ── Risks ─────────────────────────────────────────────────────────────────

    fun upsertRisk(risk: GrowthRiskRecord): Instant = db.withConnection { c ->
        val now = Clock.System.now()
        // On conflict only status, version, updated_at and JSON change; risk_type and created_at
        // stay as first written. Example: three upserts of one riskId leave version 3.
        c.prepareStatement("""INSERT INTO aria_growth_risk(
                 risk_id, risk_type, risk_status, version, created_at, updated_at, trace_id,
                 risk_json)
               VALUES(?,?,?,?,?,?,?,?)
               ON CONFLICT(risk_id) DO UPDATE SET
                 risk_status=excluded.risk_status,
                 version=aria_growth_risk.version+1, updated_at=excluded.updated_at,
                 risk_json=excluded.risk_json
            """).use { ps ->
            ps.setString(1, risk.riskId); ps.setString(2, risk.type.name)
            // A literal 1 rather than a field of the record: a new risk always starts at 1 and the
            // count then lives only in the column.
            ps.setString(3, risk.status.name); ps.setInt(4, 1)
            ps.setString(5, risk.createdAt.toString()); ps.setString(6, now.toString())
            ps.setString(7, risk.traceId); ps.setString(8, json.encodeToString(GrowthRiskRecord.serializer(), risk))
            // The JSON copy is encoded from the record as passed in.
            ps.executeUpdate()
        }
        now
    }

    /**
     * Returns each risk's latest JSON, ordered by its first createdAt.
     */
    fun listRisks(): List<GrowthRiskRecord> = db.withConnection { c ->
        c.prepareStatement("SELECT risk_json FROM aria_growth_risk ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(GrowthRiskRecord.serializer(), rs.getString("risk_json"))) }
            }
        }
    }

    // ── Approvals ─────────────────────────────────────────────────────────────

    fun upsertApproval(approval: GrowthApprovalRequest): Instant = db.withConnection { c ->
        val now = Clock.System.now()
        // On conflict approval_state and approver are refreshed with version and JSON, while
        // approval_domain and requested_approver stay as first written.
        c.prepareStatement("""INSERT INTO aria_growth_approval(
                 approval_request_id, approval_domain, requested_approver, approval_state,
                 approver, version, created_at, updated_at, trace_id, approval_json)
               VALUES(?,?,?,?,?,?,?,?,?,?)
               ON CONFLICT(approval_request_id) DO UPDATE SET
                 approval_state=excluded.approval_state, approver=excluded.approver,
                 version=aria_growth_approval.version+1, updated_at=excluded.updated_at,
                 approval_json=excluded.approval_json
            """).use { ps ->
            ps.setString(1, approval.requestId); ps.setString(2, approval.domain.name)
            // requested_approver comes from approverId, and approver from approvedBy.
            ps.setString(3, approval.approverId); ps.setString(4, approval.state.name)
            // Version starts at 1 on insert, as for risks; later upserts add one to the stored
            // value.
            ps.setString(5, approval.approvedBy); ps.setInt(6, 1)
            ps.setString(7, approval.createdAt.toString()); ps.setString(8, now.toString())
            ps.setString(9, approval.traceId); ps.setString(10, json.encodeToString(GrowthApprovalRequest.serializer(), approval))
            ps.executeUpdate()
        }
        // Returns the clock time written to updated_at.
        now
    }

    /**
     * approval_request_id is the conflict key, so at most one row; an unknown id returns null.
     */
    fun loadApproval(requestId: String): GrowthApprovalRequest? = db.withConnection { c ->
        c.prepareStatement("SELECT approval_json FROM aria_growth_approval WHERE approval_request_id = ?").use { ps ->
            ps.setString(1, requestId)
            // Decodes the latest JSON, which carries fields that have no column of their own.
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(GrowthApprovalRequest.serializer(), rs.getString("approval_json")) else null
            }
        }
    }

    /**
     * Ordered by the approval's createdAt as first written.
     */
    fun listApprovals(): List<GrowthApprovalRequest> = db.withConnection { c ->
        c.prepareStatement("SELECT approval_json FROM aria_growth_approval ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(GrowthApprovalRequest.serializer(), rs.getString("approval_json"))) }
            }
        }
    }

    // ── Handoffs ──────────────────────────────────────────────────────────────

    fun insertHandoffJson(
        handoffId: String,
        targetExecutive: String,
        handoffType: String,
        traceId: String,
        payloadJson: String,
    ): Instant = db.withConnection { c ->
        val now = Clock.System.now()
        // Plain insert of the caller's payload string as-is: it never passes through the json
        // codec here, so its shape is whatever the caller built and it is not checked.
        c.prepareStatement("""INSERT INTO aria_growth_handoff(
                 handoff_id, target_executive, handoff_type, created_at, trace_id, handoff_json)
               VALUES(?,?,?,?,?,?)""").use { ps ->
            ps.setString(1, handoffId); ps.setString(2, targetExecutive)
            // created_at is the clock time, unlike the record inserts that take a timestamp from
            // their object.
            ps.setString(3, handoffType); ps.setString(4, now.toString())
            ps.setString(5, traceId); ps.setString(6, payloadJson)
            ps.executeUpdate()
        }
        // Returns the clock time written to created_at.
        now
    }

    /**
     * Returns only the number of handoff rows, falling back to 0 if the query yields no row; no
     * handoff content is read back in this class.
     */
    fun listHandoffs(): Int = db.withConnection { c ->
        c.prepareStatement("SELECT COUNT(*) FROM aria_growth_handoff").use { ps ->
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    // ── Data Quality ──────────────────────────────────────────────────────────

    fun insertDataQuality(assessment: DataQualityAssessment): Instant = db.withConnection { c ->
        val now = assessment.assessedAt
        // Append-only insert; created_at and the returned instant both come from assessedAt.
        c.prepareStatement("""INSERT INTO aria_data_quality_assessment(
                 assessment_id, data_quality_state, blocks_conclusion, created_at, trace_id,
                 assessment_json)
               VALUES(?,?,?,?,?,?)""").use { ps ->
            ps.setString(1, assessment.assessmentId); ps.setString(2, assessment.state.name)
            // blocks_conclusion is taken from the state's blocksConclusion property at write time;
            // rows already stored keep the value they were written with.
            ps.setInt(3, if (assessment.state.blocksConclusion) 1 else 0)
            ps.setString(4, now.toString()); ps.setString(5, assessment.traceId)
            ps.setString(6, json.encodeToString(DataQualityAssessment.serializer(), assessment))
            ps.executeUpdate()
        }
        now
    }

    /**
     * Returns every assessment ever inserted, ordered by assessedAt.
     */
    fun listDataQuality(): List<DataQualityAssessment> = db.withConnection { c ->
        c.prepareStatement("SELECT assessment_json FROM aria_data_quality_assessment ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(DataQualityAssessment.serializer(), rs.getString("assessment_json"))) }
            }
        }
    }

    // ── Re-use Matrix ─────────────────────────────────────────────────────────

    fun insertReuseMatrix(matrix: AriaReuseMatrix): Instant = db.withConnection { c ->
        val now = matrix.publishedAt
        // created_at takes matrix.publishedAt. The row has no trace_id and stores only the
        // capability list, not the whole matrix, and there is no reader for this table in this
        // class.
        c.prepareStatement("""INSERT INTO aria_reuse_matrix(
                 matrix_id, created_at, source_prompt, reuse_count, reuse_items_json)
               VALUES(?,?,?,?,?)""").use { ps ->
            ps.setString(1, matrix.matrixId); ps.setString(2, now.toString())
            // source_prompt is the same literal for every row. reuse_count adds two list sizes: 3
            // reused as-is plus 2 extended stores 5.
            ps.setString(3, "prompt-25"); ps.setInt(4, matrix.reusedAsIs.size + matrix.extended.size)
            // Encoded with reuseList into a JSON array of AriaCapabilityReuse.
            ps.setString(5, json.encodeToString(reuseList, matrix.capabilities))
            ps.executeUpdate()
        }
        now
    }

    // ── North Star Candidates ─────────────────────────────────────────────────

    fun upsertNorthStar(candidate: NorthStarCandidate): Instant = db.withConnection { c ->
        val now = Clock.System.now()
        // Both timestamps are the clock time on first insert; the conflict branch changes only
        // validation_state, version, updated_at and JSON, so created_at keeps the first write.
        c.prepareStatement("""INSERT INTO aria_north_star_candidate(
                 candidate_id, validation_state, version, created_at, updated_at, trace_id,
                 candidate_json)
               VALUES(?,?,?,?,?,?,?)
               ON CONFLICT(candidate_id) DO UPDATE SET
                 validation_state=excluded.validation_state,
                 version=aria_north_star_candidate.version+1, updated_at=excluded.updated_at,
                 candidate_json=excluded.candidate_json
            """).use { ps ->
            ps.setString(1, candidate.candidateId); ps.setString(2, candidate.validationState.name)
            ps.setInt(3, candidate.version); ps.setString(4, now.toString()); ps.setString(5, now.toString())
            // trace_id is a fixed literal rather than a candidate field, and since the conflict
            // branch omits it, it is written only on insert.
            ps.setString(6, "aria-north-star"); ps.setString(7, json.encodeToString(NorthStarCandidate.serializer(), candidate))
            ps.executeUpdate()
        }
        now
    }

    /**
     * Ordered by first-upsert time, since created_at is never updated.
     */
    fun listNorthStars(): List<NorthStarCandidate> = db.withConnection { c ->
        c.prepareStatement("SELECT candidate_json FROM aria_north_star_candidate ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(NorthStarCandidate.serializer(), rs.getString("candidate_json"))) }
            }
        }
    }

    // ── Objectives (generic) ──────────────────────────────────────────────────

    fun insertObjective(objective: AriaObjective): Instant = db.withConnection { c ->
        val now = objective.createdAt
        // Upserts on objective_id even though it is named insert. assigned_by and created_at keep
        // their first-write values, and this table has no version column.
        c.prepareStatement("""INSERT INTO aria_objective(
                 objective_id, objective_type, lifecycle_stage, company_objective,
                 assigned_by, is_real_objective, created_at, updated_at, objective_json)
               VALUES(?,?,?,?,?,?,?,?,?)
               ON CONFLICT(objective_id) DO UPDATE SET
                 objective_type=excluded.objective_type,
                 lifecycle_stage=excluded.lifecycle_stage,
                 company_objective=excluded.company_objective,
                 is_real_objective=excluded.is_real_objective, updated_at=excluded.updated_at,
                 objective_json=excluded.objective_json
            """).use { ps ->
            ps.setString(1, objective.objectiveId); ps.setString(2, objective.objectiveType.name)
            ps.setString(3, objective.lifecycleStage.name); ps.setString(4, objective.companyObjective)
            // assigned_by comes from requester and is not refreshed on conflict.
            ps.setString(5, objective.requester)
            ps.setInt(6, if (objective.isRealObjective) 1 else 0)
            // Both timestamps are bound to objective.createdAt, so a conflicting write sets
            // updated_at to the object's createdAt rather than the time of the write.
            ps.setString(7, now.toString()); ps.setString(8, now.toString())
            ps.setString(9, json.encodeToString(AriaObjective.serializer(), objective))
            ps.executeUpdate()
        }
        // Returns objective.createdAt on insert and on update alike.
        now
    }

    /**
     * objective_id is the conflict key, so at most one row; an unknown id gives null.
     */
    fun loadObjective(objectiveId: String): AriaObjective? = db.withConnection { c ->
        c.prepareStatement("SELECT objective_json FROM aria_objective WHERE objective_id = ?").use { ps ->
            ps.setString(1, objectiveId)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(AriaObjective.serializer(), rs.getString("objective_json")) else null
            }
        }
    }

    /**
     * Lists generic objectives only; typed ones live in aria_real_objective and come from
     * listRealObjectives.
     */
    fun listObjectives(): List<AriaObjective> = db.withConnection { c ->
        c.prepareStatement("SELECT objective_json FROM aria_objective ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(AriaObjective.serializer(), rs.getString("objective_json"))) }
            }
        }
    }

    // ── Objectives (real typed) ───────────────────────────────────────────────

    fun insertRealObjective(objective: AriaRealObjective): Instant = db.withConnection { c ->
        val now = objective.createdAt
        // Also an upsert: title, lifecycle, description, scope, flag, updated_at and JSON refresh
        // on conflict, while assigned_by and created_at stay from the first write.
        c.prepareStatement("""INSERT INTO aria_real_objective(
                 objective_id, title, lifecycle, description, objective_scope, assigned_by,
                 is_real_objective, created_at, updated_at, objective_json)
               VALUES(?,?,?,?,?,?,?,?,?,?)
               ON CONFLICT(objective_id) DO UPDATE SET
                 title=excluded.title, lifecycle=excluded.lifecycle,
                 description=excluded.description,
                 objective_scope=excluded.objective_scope,
                 is_real_objective=excluded.is_real_objective, updated_at=excluded.updated_at,
                 objective_json=excluded.objective_json
            """).use { ps ->
            ps.setString(1, objective.objectiveId); ps.setString(2, objective.title)
            ps.setString(3, objective.lifecycle.name); ps.setString(4, objective.description)
            ps.setString(5, objective.objectiveScope); ps.setString(6, objective.assignedBy)
            ps.setInt(7, if (objective.isRealObjective) 1 else 0)
            // Unlike insertObjective, updated_at comes from the object's own updatedAt, so the
            // caller decides what it holds.
            ps.setString(8, now.toString()); ps.setString(9, objective.updatedAt.toString())
            ps.setString(10, json.encodeToString(AriaRealObjective.serializer(), objective))
            ps.executeUpdate()
        }
        // Returns createdAt, not updatedAt, even when the call updated an existing row.
        now
    }

    /**
     * An unknown id yields null.
     */
    fun loadRealObjective(id: String): AriaRealObjective? = db.withConnection { c ->
        c.prepareStatement("SELECT objective_json FROM aria_real_objective WHERE objective_id = ?").use { ps ->
            ps.setString(1, id)
            // At most one row, since objective_id is the conflict key.
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(AriaRealObjective.serializer(), rs.getString("objective_json")) else null
            }
        }
    }

    /**
     * Ordered by the stored created_at, which an update never changes.
     */
    fun listRealObjectives(): List<AriaRealObjective> = db.withConnection { c ->
        c.prepareStatement("SELECT objective_json FROM aria_real_objective ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(AriaRealObjective.serializer(), rs.getString("objective_json"))) }
            }
        }
    }

    // ── Evaluations ───────────────────────────────────────────────────────────

    fun insertEvaluation(evaluation: AriaRuntimeEvaluation): Instant = db.withConnection { c ->
        val now = evaluation.createdAt
        // Append-only insert. objective_id is always bound to null and trace_id to a fixed
        // literal, so an evaluation's links exist only inside evaluation_json.
        c.prepareStatement("""INSERT INTO aria_evaluation(
                 evaluation_id, objective_id, classification, created_at, trace_id, evaluation_json)
               VALUES(?,?,?,?,?,?)""").use { ps ->
            ps.setString(1, evaluation.evaluationId); ps.setString(2, null)
            // Only the final classification gets its own column for SQL filtering.
            ps.setString(3, evaluation.finalClassification.name)
            ps.setString(4, now.toString()); ps.setString(5, "aria-evaluation")
            ps.setString(6, json.encodeToString(AriaRuntimeEvaluation.serializer(), evaluation))
            ps.executeUpdate()
        }
        // Returns evaluation.createdAt, the same value stored in created_at.
        now
    }

    /**
     * Returns every evaluation ever inserted, in createdAt order.
     */
    fun listEvaluations(): List<AriaRuntimeEvaluation> = db.withConnection { c ->
        c.prepareStatement("SELECT evaluation_json FROM aria_evaluation ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(AriaRuntimeEvaluation.serializer(), rs.getString("evaluation_json"))) }
            }
        }
    }

    // ── Summary counts ────────────────────────────────────────────────────────

    fun metricCount(): Int = db.withConnection { c ->
        c.prepareStatement("SELECT COUNT(*) FROM aria_growth_metric").use { ps ->
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    /**
     * Counts every experiment row; metricCount likewise counts every metric row, superseded ones
     * included, and both return 0 if the query yields no row.
     */
    fun experimentCount(): Int = db.withConnection { c ->
        c.prepareStatement("SELECT COUNT(*) FROM aria_growth_experiment").use { ps ->
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    // ── Snapshot ──────────────────────────────────────────────────────────────

    fun loadRestartState(): AriaRestartState = AriaRestartState(
        metrics = listMetrics(),
        funnels = listFunnels(),
        hypotheses = listHypotheses(),
        experiments = listExperiments(),
        results = listResults(),
        decisions = listDecisions(),
        lessons = listLessons(),
        risks = listRisks(),
        objectives = listObjectives(),
        realObjectives = listRealObjectives(),
        approvals = listApprovals(),
        dataQuality = listDataQuality(),
        northStars = listNorthStars(),
        evaluations = listEvaluations(),
    )
}
