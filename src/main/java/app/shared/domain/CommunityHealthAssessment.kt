/*
 * Records one community's health as one state per named dimension. UNKNOWN is a value of its own,
 * not the same as a missing key.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CommunityHealthAssessment(
    val assessmentId: String,
    val communityId: String,
    val dimensions: Map<String, HealthState>,
    val createdAt: Instant,
) {
    @Serializable
    enum class HealthState { HEALTHY, WATCH, AT_RISK, UNKNOWN }
}
