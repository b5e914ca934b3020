/*
 * Holds a company objective with its ownership, classification, lifecycle and key results. It
 * defaults to the PROPOSED stage, LIVE data mode and revision 1. Correlation and trace ids default
 * to empty strings rather than null.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A company-level objective led by one executive; tenant-owned and revisioned for optimistic edits. */
@Serializable
data class CompanyObjective(
    val objectiveId: String,
    val title: String,
    val description: String,
    val objectiveType: CompanyScope,
    val requestedBy: String,
    val requiredDomains: Set<String>,
    val leadExecutive: String,
    val contributingExecutives: Set<String> = emptySet(),
    val evidence: List<String> = emptyList(),
    val expectedOutcome: List<String> = emptyList(),
    val constraints: List<String> = emptyList(),
    val priority: CompanyPriority,
    val budgetClass: CompanyBudgetClass,
    val riskClass: CompanyRiskClass,
    val privacyClassification: CompanyPrivacyClassification,
    val lifecycleStage: CompanyObjectiveLifecycle = CompanyObjectiveLifecycle.PROPOSED,
    val idempotencyKey: String? = null,
    val reviewCadenceId: String? = null,
    val correlationId: String = "",
    val traceId: String = "",
    val createdAt: Instant,
    val updatedAt: Instant,
    val tenantId: String,
    val dataMode: CompanyDataMode = CompanyDataMode.LIVE,
    val businessOutcome: String? = null,
    val keyResults: List<CompanyKeyResult> = emptyList(),
    val assignedExecutives: Set<String> = emptySet(),
    val priorityRank: Int? = null,
    val reviewAt: Instant? = null,
    val archivedAt: Instant? = null,
    val revision: Long = 1,
) {
    /**
     * An alias with no backing field, so it is never serialized and always equals objectiveType.
     */
    val companyScope: CompanyScope get() = objectiveType
}
