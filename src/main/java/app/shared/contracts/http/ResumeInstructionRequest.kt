/*
 * Request body carrying a single by string for resuming an instruction.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ResumeInstructionRequest(val by: String)
