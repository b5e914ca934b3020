/*
 * Serializable kinds of collaboration conflict, from withheld specialists and confidence spread to
 * fact, evidence-version, calculation and stance mismatches, or an escalation request.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class CollaborationConflictKind {
    WITHHELD_SPECIALIST,
    LEAD_LESS_CAUTIOUS_THAN_SPECIALIST,
    CONFIDENCE_SPREAD,
    UNSUPPORTED_CONSENSUS_CLAIM,
    FACT_VALUE_CONFLICT,
    EVIDENCE_VERSION_MISMATCH,
    CALCULATION_RESULT_CONFLICT,
    STANCE_DIVERGENCE,
    ESCALATION_REQUESTED,
}
