package app.shared.domain

import kotlinx.serialization.Serializable

/** Recomputed gate state: PROVEN only when the stored row meets the full PROVEN contract. */
@Serializable
enum class CommercialProofSummaryStatus { PROVEN, NOT_PROVEN, REVOKED, MISSING }
