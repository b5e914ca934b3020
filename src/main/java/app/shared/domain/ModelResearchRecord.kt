package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** What engineering research found about one model; one record per model. */
@Serializable
data class ModelResearchRecord(
    val model: String,
    val provider: String,
    val modelClass: EngineeringModelClass,
    val availability: ProviderAvailability,
    val findings: String,
    val sourceRefs: List<String> = emptyList(),
    val researchedAt: Instant = Clock.System.now(),
)
