package app.host

private class DurableExecutionCountRef(private val runtime: HostRuntime) : (String) -> Long {
    override fun invoke(agentId: String): Long = runtime.countDurableAgentExecutions(agentId)
}
