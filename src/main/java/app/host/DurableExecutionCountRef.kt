/*
 * Counts the durable executions recorded for an agent id by delegating to the host runtime.
 */
package app.host

internal class DurableExecutionCountRef(private val runtime: HostRuntime) : (String) -> Long {
    override fun invoke(agentId: String): Long = runtime.countDurableAgentExecutions(agentId)
}
