/*
 * Snapshots each registry definition's manifest, charter and authority policy into a serializable
 * bundle.
 */
package app.host.proof

import app.host.executive.CanonicalExecutiveRuntimeRegistry

object CanonicalExecutiveRoleProjection {
    fun current(): ExecutiveRoleProjectionBundle {
        // Sorting by manifest id gives the same role order on every call, whatever the registry's
        // order.
        val roles = CanonicalExecutiveRuntimeRegistry.definitions
            .sortedBy { it.manifest.id }
            .map { definition ->
                ExecutiveRoleProjection(
                    manifest = definition.manifest,
                    charter = definition.charter,
                    authorityPolicy = definition.authorityPolicy
                )
            }
        return ExecutiveRoleProjectionBundle(roles = roles)
    }
}
