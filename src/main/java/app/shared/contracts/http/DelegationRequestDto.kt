/*
 * Delegation request from parent run to child agent; only dependencyRelationship may be omitted,
 * decoding as null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class DelegationRequestDto(
    val instructionId: String,
    val parentRunId: String,
    val childAgentId: String,
    val responsibility: String,
    val idempotencyKey: String,
    val dependencyRelationship: DependencyTypeDto? = null,
)
