/*
 * Gate outcome: the usage-consume response when allowed, otherwise an HTTP status, code and
 * message.
 */
package app.host.commercial

sealed interface AgentStoreGateDecision {
    data class Allowed(val response: AgentStoreUsageConsumeResponseDto) : AgentStoreGateDecision
    data class Denied(
        val httpStatus: Int,
        val code: String,
        val message: String,
    ) : AgentStoreGateDecision
}
