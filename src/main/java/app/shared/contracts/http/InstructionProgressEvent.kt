/*
 * One progress event for an instruction: the stage it reached, an optional note and when it
 * occurred.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class InstructionProgressEvent(
    val id: String,
    val instructionId: String,
    val stage: InstructionStageDto,
    val note: String?,
    val occurredAt: Instant,
)
