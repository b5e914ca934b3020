package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A controlled ARIA growth objective; real objectives use [AriaRealObjective]. */
@Serializable
data class AriaObjective(
    val objectiveId: String,
    val objectiveType: Type,
    val lifecycleStage: AriaRealObjectiveLifecycle,
    val companyObjective: String,
    val requester: String,
    val isRealObjective: Boolean = false,
    val createdAt: Instant,
) {
    @Serializable
    enum class Type { ACQUISITION, ACTIVATION, RETENTION, EXPANSION, REFERRAL, MEASUREMENT }
}
