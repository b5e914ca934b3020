package app.shared.domain

import kotlinx.serialization.Serializable

/**
 * Produced by CompanyOperatingPolicy.priority; inactive objectives always carry score 0.
 */
@Serializable
data class CompanyWorkPriority(
    val objectiveId: String,
    val ownerExecutive: String,
    val band: CompanyWorkBand,
    /** 0-100; higher is more urgent within a band. */
    val score: Int,
    val explanation: String,
)
