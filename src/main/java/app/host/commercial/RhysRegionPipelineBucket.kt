package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Pipeline totals for one region: how many opportunities arrived for it and
 * their summed evidenced value in minor currency units.
 */
@Serializable
public data class RhysRegionPipelineBucket(
    val region: String,
    val opportunityCount: Int,
    val totalEvidencedValueMinor: Long,
)
