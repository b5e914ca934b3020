/*
 * Serializable request pairing a GovernanceChangeKind with free-form subject and summary strings.
 */
package app.host.security

import kotlinx.serialization.Serializable

@Serializable
data class GovernanceChangeRequest(
    val kind: GovernanceChangeKind,
    val subject: String,
    val summary: String,
)
