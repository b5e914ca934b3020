/*
 * Serializable payload pairing a release id with the target to roll back to.
 */
package app.host.ops

import kotlinx.serialization.Serializable

@Serializable
data class RollbackReleaseRequest(val releaseId: String, val rollbackTarget: String)
