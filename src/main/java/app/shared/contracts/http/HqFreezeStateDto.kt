/*
 * Lists kill switches and whether outreach is frozen, with an optional freeze id.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqFreezeStateDto(
    val killSwitches: List<HqKillSwitchDto>,
    val outreachFrozen: Boolean,
    val outreachFreezeId: String?,
)
