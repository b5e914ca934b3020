/*
 * Activity entry kinds; they serialize by name, so a rename changes the wire value.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ActivityKindDto {
    INSTRUCTION_ACCEPTED,
    NEEDS_YOUR_ANSWER,
    QUESTION_ANSWERED,
    REASSIGNMENT_REQUIRED,
    DELEGATION_REJECTED,
    AGENT_STALE,
}
