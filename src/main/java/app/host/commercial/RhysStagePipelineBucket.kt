package app.host.commercial

import kotlinx.serialization.Serializable

/** Aggregate grouped by RhysOpportunityStage. */
@Serializable
data class RhysStagePipelineBucket(
    val stage: RhysOpportunityStage,
    val opportunityCount: Int,
    val evidencedValueOpportunityCount: Int,
    val totalEvidencedValueMinor: Long,
    val weightedValueMinor: Long?,
)
