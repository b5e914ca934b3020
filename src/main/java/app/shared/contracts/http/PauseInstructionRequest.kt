/*
 * Request body carrying a single by string for pausing an instruction.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class PauseInstructionRequest(
    val by: String,
)
