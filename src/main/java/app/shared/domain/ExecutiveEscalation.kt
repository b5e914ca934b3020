/*
 * Serializable escalation record, optionally tied to an objective or conflict; severity defaults
 * to MEDIUM, status to PENDING, evidence to empty.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

/** An escalation to COLTER for arbitration. */
@Serializable
data class ExecutiveEscalation(
    val escalationId: String,
    val objectiveId: String? = null,
    val conflictId: String? = null,
    val sourceExecutive: String,
    val reason: String,
    val severity: CompanyPriority = CompanyPriority.MEDIUM,
    val requestedDecision: String? = null,
    val evidence: List<String> = emptyList(),
    val status: EscalationStatus = EscalationStatus.PENDING,
    val traceId: String,
) {
    /**
     * Alias of sourceExecutive, not serialized.
     */
    val escalatingExecutiveId: String get() = sourceExecutive
}
