package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A product change ARIA proposes; the implementation owner decides, ARIA never implements. */
@Serializable
data class ProductProposal(
    val proposalId: String,
    val type: Type,
    val description: String,
    val evidenceRefs: List<String> = emptyList(),
    val implementationOwner: String,
    val traceId: String,
    val createdAt: Instant = Clock.System.now(),
) {
    /**
     * Nested enum encoded by constant name; renaming a type breaks decoding of stored proposals.
     */
    @Serializable
    enum class Type { ONBOARDING_CHANGE, ACTIVATION_IMPROVEMENT, RETENTION_FEATURE, INSTRUMENTATION, EXPERIMENT_SUPPORT }
}
