package app.shared.domain

import kotlinx.serialization.Serializable

/** Only ERROR ends a session as FAILED. */
@Serializable
enum class CognitiveSessionTerminationReason { OBJECTIVE_COMPLETE, PARTIAL_TASK, PENDING_APPROVAL, PROVIDER_FAILURE, ERROR }
