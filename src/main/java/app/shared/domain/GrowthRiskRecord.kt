/*
 * Serializable growth risk record holding what the risk is and who raised it. It names the
 * objective, experiment or metric it concerns, and gives likelihood, impact and severity as free
 * text. It also holds the proposed mitigation, containment, owner and next action.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * traceId uses myelinId when one is set and riskId otherwise; resolvedAt defaults to null.
 */
@Serializable
data class GrowthRiskRecord(
    val riskId: String,
    val type: GrowthRiskType,
    val description: String,
    val raisedBy: String,
    val objectiveId: String? = null,
    val experimentId: String? = null,
    val metricId: String? = null,
    val likelihood: String,
    val impact: String,
    val severity: String,
    val evidenceRefs: List<String> = emptyList(),
    val mitigation: String,
    val containment: String,
    val recommendedOwner: String,
    val nextAction: String,
    val status: RiskStatus,
    val resolvedAt: Instant? = null,
    val myelinId: String? = null,
    val createdAt: Instant = Clock.System.now(),
    val traceId: String = myelinId ?: riskId,
)
