/*
 * Serializable run states: one active, one awaiting approval, one paused, four blocked variants,
 * one halted by rejection and one completed.
 */
package app.host.executive

import kotlinx.serialization.Serializable

@Serializable
enum class ConductorRunState {
    ACTIVE,
    WAITING_FOR_FOUNDER_APPROVAL,
    PAUSED_KILL_SWITCH,
    BLOCKED_CONCURRENCY_LIMIT,
    BLOCKED_BUDGET_LIMIT,
    BLOCKED_RESOURCE_LOCK,
    BLOCKED_OPERATING_LEVEL,
    HALTED_BY_FOUNDER_REJECTION,
    COMPLETED,
}
