/*
 * Serializable gate with OPEN, PARTIAL or CLOSED status, verified sections, unmet requirements,
 * permitted actions and verification ids, plus who decided it and when.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The framework-level legal decision for sending into one jurisdiction. */
@Serializable
data class LegalSendGate(
    val gateId: String,
    val jurisdiction: String,
    val status: LegalSendGateStatus,
    val verifiedSections: List<String> = emptyList(),
    val unsatisfiedRequirements: List<String> = emptyList(),
    val permittedActions: List<String> = emptyList(),
    val verificationIds: List<String> = emptyList(),
    val decidedAt: Instant,
    val decidedBy: String,
) {
    /**
     * These aliases re-expose the stored lists under other names and add no data; closedReasons,
     * for example, returns exactly unsatisfiedRequirements.
     */
    val closedReasons: List<String> get() = unsatisfiedRequirements
    val openSections: List<String> get() = verifiedSections
    val requiredForOpen: List<String> get() = permittedActions
}
