/*
 * Names one kill switch, whether it is engaged, and an optional reason.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqKillSwitchDto(
    val name: String,
    val engaged: Boolean,
    val reason: String?,
)
