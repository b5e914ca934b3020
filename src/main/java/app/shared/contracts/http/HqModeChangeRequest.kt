/*
 * Requests an operating mode change, with the mode given as a string, along with a reason.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqModeChangeRequest(
    val mode: String,
    val reason: String,
)
