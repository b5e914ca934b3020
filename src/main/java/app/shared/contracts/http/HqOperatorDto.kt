/*
 * Carries one operator's user id, display name, role strings, MFA flag and nullable step-up
 * authentication instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqOperatorDto(
    val userId: String,
    val displayName: String,
    val roles: List<String>,
    val mfaVerified: Boolean,
    val stepUpAuthAt: Instant?,
)
