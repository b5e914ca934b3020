package app.shared.domain

import kotlinx.serialization.Serializable

/** One column of a domain's readiness: the state reached, its evidence, and what blocks more. */
@Serializable
data class DomainReadinessEvidence(
    val state: ConditionState,
    val evidenceClass: EvidenceClass,
    val artefact: String,
    val blocker: String = "",
    val requiredHonestLevel: ConditionState = ConditionState.RUNTIME_PROVEN,
) {
    /**
     * status and evidenceRef alias state and artefact; neither is serialized.
     */
    val status: ConditionState get() = state
    val evidenceRef: String get() = artefact
}
