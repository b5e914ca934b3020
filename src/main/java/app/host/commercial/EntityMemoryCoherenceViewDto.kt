/*
 * Immutable serializable record of a query and one entity, with synthesized text, perspectives,
 * contradiction strings and two flags.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Compiling the generated serializer requires ExecutiveEntityPerspectiveDto to be serializable
 * too.
 */
@Serializable
data class EntityMemoryCoherenceViewDto(
    val query: String,
    val entityId: String,
    val entityName: String,
    val coherentSynthesis: String,
    val perspectives: List<ExecutiveEntityPerspectiveDto>,
    val contradictionsDetected: List<String>,
    val duplicateFactOwnershipDetected: Boolean,
    val coherenceProven: Boolean
)
