/*
 * Immutable kotlinx-serialization record holding an executive's identifier, title, status and
 * responsibility and gate string lists.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The plugin generates a serializer, so ExecutiveOsExecutiveId must also be serializable for this
 * to compile.
 */
@Serializable
data class ExecutiveOwnershipBoundaryDto(
    val executiveId: ExecutiveOsExecutiveId,
    val title: String,
    val status: String,
    val ownedResponsibilities: List<String>,
    val nonOwnedResponsibilities: Map<String, List<String>>,
    val externalGates: List<String>
)
