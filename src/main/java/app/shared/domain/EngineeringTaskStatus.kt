/*
 * Task stages from queued through review and runtime proof to committed, failed, or cancelled.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class EngineeringTaskStatus { QUEUED, PLANNING, IMPLEMENTING, UNDER_REVIEW, RUNTIME_PROOF, COMMITTED, FAILED, CANCELLED }
