package app.shared.domain

import kotlinx.serialization.Serializable

/** Acquisition funnel projection; stage counts are cumulative milestones, not exclusive buckets. */
@Serializable
data class AcquisitionDashboard(
    val prospectsResearched: Int,
    val pipelineTotal: Int,
    val qualifiedProspects: Int,
    val contacted: Int,
    val responses: Int,
    val meetings: Int,
    val discoveryStage: Int,
    val offers: Int,
    val readyForP44: Int,
    val lost: Int,
    val responseRate: Double,
    val qualificationRate: Double,
    val p44ReadinessRate: Double,
    val costUsd: Double,
    val humanMinutes: Int,
    val autonomyRatio: Double,
)
