/*
 * Carries the reason given with the request to disable shadow mode.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqDisableNettstayShadowRequest(
    val reason: String,
)
