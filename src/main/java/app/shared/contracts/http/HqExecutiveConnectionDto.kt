/*
 * Describes one executive connection with its platform and status, whether access is permitted,
 * and the reason.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqExecutiveConnectionDto(
    val connectionId: String,
    val displayName: String,
    val platform: String,
    val status: String,
    val accessPermitted: Boolean,
    val reason: String,
)
