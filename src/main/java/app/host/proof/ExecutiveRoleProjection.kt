/*
 * Holds one executive role's manifest, charter and authority policy as a single serializable
 * record.
 */
package app.host.proof

import app.shared.domain.AuthorityPolicy
import app.shared.domain.ExecutiveCharter
import app.shared.domain.ExecutiveManifest

import kotlinx.serialization.Serializable

@Serializable
data class ExecutiveRoleProjection(
    val manifest: ExecutiveManifest,
    val charter: ExecutiveCharter,
    val authorityPolicy: AuthorityPolicy
)
