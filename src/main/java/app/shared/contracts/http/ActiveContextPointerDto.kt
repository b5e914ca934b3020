/*
 * Points a target, given by type and id, at its active compaction and manifest, each nullable.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ActiveContextPointerDto(
    val targetType: String,
    val targetId: String,
    val activeCompactionId: String?,
    val activeManifestId: String?,
    val updatedAt: Instant,
)
