/*
 * Serializable response whose kind is a plain String, unlike the enum-typed kind in the request.
 */
package app.host.security

import kotlinx.serialization.Serializable

@Serializable
data class GovernanceChangeResponse(
    val kind: String,
    val subject: String,
    val result: String,
)
