package app.host.orchestration

import app.host.agent.AgentResponseRuntime
import app.host.persistence.InstructionExecutionRepository
import app.host.persistence.InstructionExecutionSnapshot
import app.shared.contracts.http.AgentRunDto

/**
 * Repository, snapshot and resolved model for a run, together with its prepare and finish callbacks.
 */
class InstructionRunContext(
    val repository: InstructionExecutionRepository,
    val snapshot: InstructionExecutionSnapshot,
    val model: AgentResponseRuntime.ModelResolver.ResolvedModel,
    val prepare: suspend (AgentRunDto) -> String?,
    val finish: (String, Boolean) -> Unit,
)
