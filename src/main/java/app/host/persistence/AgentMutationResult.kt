/*
 * Pairs an agent profile with its replayed and changed flags.
 */
package app.host.persistence

import app.shared.contracts.http.AgentProfileDto

data class AgentMutationResult(
    val profile: AgentProfileDto,
    val replayed: Boolean,
    val changed: Boolean,
)
