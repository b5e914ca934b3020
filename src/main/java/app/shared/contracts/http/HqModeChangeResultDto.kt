/*
 * Returns whether a mode change was accepted, the resulting mode and policy version, who set it
 * and when, and an optional denial reason and detail.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqModeChangeResultDto(
    val accepted: Boolean,
    val executiveId: String,
    val operatingMode: String,
    val modePolicySetBy: String?,
    val modePolicySetAt: Instant?,
    val modeChangeReason: String?,
    val policyVersion: Int,
    val denialReason: String?,
    val denialDetail: String?,
)
