package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Starts the read-only execution of an instruction by one agent in one registered worktree. */
@Serializable
data class ExecuteInstructionRequest(
    val schemaVersion: Int = 1,
    val idempotencyKey: String,
    val agentId: String,
    val worktreeId: String,
    val expectedInstructionVersion: Long,
)
