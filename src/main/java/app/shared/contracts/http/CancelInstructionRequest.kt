/*
 * Serializable instruction cancel body; the reason is optional and defaults to null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CancelInstructionRequest(val reason: String? = null)
