/*
 * Dependency between two runs of one instruction; type defaults to REQUIRES_COMPLETION_OF,
 * resolved to false and resolvedAt to null when omitted.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class DependencyEdgeDto(
    val id: String,
    val instructionId: String,
    val fromRunId: String,
    val toRunId: String,
    val type: DependencyTypeDto = DependencyTypeDto.REQUIRES_COMPLETION_OF,
    val resolved: Boolean = false,
    val createdAt: Instant,
    val resolvedAt: Instant? = null,
)
