/*
 * Groups fourteen separate lists of growth and objective domain records into one value, so the
 * whole set can be passed, compared or replaced together.
 */
package app.host.persistence

import app.shared.domain.AriaObjective
import app.shared.domain.AriaRealObjective
import app.shared.domain.AriaRuntimeEvaluation
import app.shared.domain.DataQualityAssessment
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

/**
 * As a data class, equals and hashCode compare all fourteen lists element by element, and copy can
 * replace one list while keeping the other thirteen; read-only List hides mutators but does not
 * stop the backing list changing elsewhere.
 */
data class AriaRestartState(
    val metrics: List<GrowthMetric>,
    val funnels: List<GrowthFunnel>,
    val hypotheses: List<GrowthHypothesis>,
    val experiments: List<GrowthExperiment>,
    val results: List<GrowthResult>,
    val decisions: List<GrowthDecisionRecord>,
    val lessons: List<GrowthLessonRecord>,
    val risks: List<GrowthRiskRecord>,
    val objectives: List<AriaObjective>,
    val realObjectives: List<AriaRealObjective>,
    val approvals: List<GrowthApprovalRequest>,
    val dataQuality: List<DataQualityAssessment>,
    val northStars: List<NorthStarCandidate>,
    val evaluations: List<AriaRuntimeEvaluation>
)
