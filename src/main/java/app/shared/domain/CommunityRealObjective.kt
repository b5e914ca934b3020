/*
 * Describes a real objective tied to one community and purpose, defaulting isRealObjective to true
 * and using CommunityObjective.Lifecycle stages.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CommunityRealObjective(
    val objectiveId: String,
    val communityId: String,
    val purpose: String,
    val lifecycleStage: CommunityObjective.Lifecycle,
    val isRealObjective: Boolean = true,
    val createdAt: Instant,
)
