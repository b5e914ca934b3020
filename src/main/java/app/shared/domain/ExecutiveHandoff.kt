/*
 * Serializable handoff from one executive to another, optionally per objective, starting PROPOSED
 * by default.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class ExecutiveHandoff(
    val handoffId: String,
    val objectiveId: String? = null,
    val fromExecutiveId: String,
    val toExecutiveId: String,
    val status: Status = Status.PROPOSED,
) {
    @Serializable
    enum class Status { PROPOSED, ACCEPTED, REJECTED, COMPLETED }
}
