/*
 * Agent test admission: either a stored result to replay, or a claimed storage key with owner and
 * profile.
 */
package app.host.persistence

import app.shared.contracts.http.AgentProfileDto
import app.shared.contracts.http.TestAgentResult

internal sealed interface AgentTestAdmission {
    data class Replayed(val result: TestAgentResult) : AgentTestAdmission
    data class Claimed(val storageKey: String, val owner: String, val profile: AgentProfileDto) : AgentTestAdmission
}
