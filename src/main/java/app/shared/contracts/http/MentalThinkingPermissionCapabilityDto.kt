/*
 * Levels of record access an agent can be granted, from NO_ACCESS through WORKSPACE_READ_WRITE,
 * serialized by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class MentalThinkingPermissionCapabilityDto {
    NO_ACCESS,
    PROPOSE_ONLY,
    AGENT_PRIVATE_READ_WRITE,
    SHARED_READ_ONLY,
    SHARED_READ_WRITE,
    WORKSPACE_READ_ONLY,
    WORKSPACE_READ_WRITE,
}
