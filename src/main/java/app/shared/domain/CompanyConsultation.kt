package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The company's answer to a founder question: executive inputs plus the projected workspace state. */
@Serializable
data class CompanyConsultation(
    val question: String,
    val inputs: List<CompanyExecutiveInput>,
    val facts: List<String>,
    val conflicts: List<CompanyOperatingPayload.Conflict>,
    val blockers: List<String>,
    val recommendations: List<String>,
    val decisions: List<CompanyOperatingPayload.Decision>,
    val evidenceRefs: List<String>,
    val createdAt: Instant,
) {
    /**
     * An alias of inputs. Like content and decisionRequired below, it is a getter with no backing
     * field, so it is recomputed on each read and never serialized.
     */
    val executiveInputs: List<CompanyExecutiveInput> get() = inputs

    /** Plain-text answer: facts, then blockers and recommendations. */
    val content: String
        get() = (facts + blockers.map { "Blocker: $it" } + recommendations.map { "Recommendation: $it" }).joinToString("\n")

    /** The first open founder decision, if the answer needs one. */
    val decisionRequired: String? get() = decisions.firstOrNull()?.question
}
