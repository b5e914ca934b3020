/*
 * Four instruction stages, PROPOSED through DONE, serialized by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class InstructionStageDto { PROPOSED, EXECUTING, AWAITING_RESULTS, DONE }
