package app.host.commercial

import kotlinx.serialization.Serializable

/** Founder spend controls for ARIA; omitted fields take the policy's safe defaults (approval required, no spend). */
@Serializable
data class AriaUpdateFounderControlsRequest(
    val founderApprovalRequiredForSpend: Boolean = true,
    val approvedPaidSpendCeilingMinor: Long = 0L,
    val boundedAutonomyMaxRoutineExperimentCostMinor: Long = 0L,
    val emergencyPauseActive: Boolean = false,
)
