/*
 * Immutable snapshot of five Long counters: model calls, tokens, tool calls, parallel agents and
 * cost.
 */
package app.host.security

data class DoWSnapshot(
    val modelCalls: Long,
    val tokens: Long,
    val toolCalls: Long,
    val parallelAgents: Long,
    val costMicroUsd: Long,
)
