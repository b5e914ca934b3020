/*
 * Serializable coordination turn states, including partial failure alongside completed, failed,
 * cancelled and interrupted.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class CoordinationTurnStateDto { RUNNING, COMPLETED, PARTIAL_FAILURE, FAILED, CANCELLED, INTERRUPTED }
