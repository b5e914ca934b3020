/*
 * Delegation outcome; childRunId and rejectionReason may be null but, lacking defaults, must still
 * appear in the JSON.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class DelegationResultDto(
    val delegationId: String,
    val childRunId: String?,
    val accepted: Boolean,
    val rejectionReason: String?,
    val limits: DelegationLimitsDto,
)
