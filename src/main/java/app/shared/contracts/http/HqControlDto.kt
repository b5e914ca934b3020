/*
 * Combines freeze state, an optional authority state and the reconciliation instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqControlDto(
    val freezeState: HqFreezeStateDto,
    val authorityState: HqAuthorityStateDto?,
    val reconciledAt: Instant,
)
