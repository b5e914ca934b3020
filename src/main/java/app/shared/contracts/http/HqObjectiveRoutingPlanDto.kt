/*
 * Records how one objective was routed: priority, budget and risk classes, the lead and
 * contributors, the domain signals read, the executive selection and the decomposed work items,
 * with the creation instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqObjectiveRoutingPlanDto(
    val objectiveId: String,
    val title: String,
    val scope: String,
    val priority: String,
    val budgetClass: String,
    val riskClass: String,
    val lead: String,
    val contributors: List<String>,
    val signals: List<HqDomainSignalDto>,
    val selection: List<HqExecutiveSelectionDto>,
    val decomposition: List<HqDecomposedWorkDto>,
    val createdAt: Instant,
)
