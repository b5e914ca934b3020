/*
 * Reports an executive's operating mode and whether a mode policy is set; who set it, when, why,
 * and the policy version are all nullable.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqExecutiveModeDto(
    val operatingMode: String,
    val modePolicySet: Boolean,
    val modePolicySetBy: String?,
    val modePolicySetAt: Instant?,
    val modeChangeReason: String?,
    val policyVersion: Int?,
)
