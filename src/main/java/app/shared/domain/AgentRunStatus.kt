package app.shared.domain

import kotlinx.serialization.Serializable

/** Agent run states; mirrors AgentRunStatusDto constant for constant (callers map by name). */
@Serializable
enum class AgentRunStatus { QUEUED, STARTING, STREAMING, STOPPING, COMPLETED, FAILED, CANCELLED, INTERRUPTED, BLOCKED }
