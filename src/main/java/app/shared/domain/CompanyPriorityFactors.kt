package app.shared.domain

import kotlinx.serialization.Serializable

/** Evidence-backed prioritisation factors, each scored 1 (low) to 5 (high). */
@Serializable
data class CompanyPriorityFactors(
    val impact: Int,
    val urgency: Int,
    val confidence: Int,
    val effort: Int,
)
