/*
 * Wraps a role list with a schema version that defaults to 1.
 */
package app.host.proof

import kotlinx.serialization.Serializable

@Serializable
data class ExecutiveRoleProjectionBundle(
    val schemaVersion: Int = 1,
    val roles: List<ExecutiveRoleProjection>
)
