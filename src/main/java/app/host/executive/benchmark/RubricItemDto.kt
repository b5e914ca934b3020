/*
 * Serializable rubric entry holding a criterion, an integer weight and a critical flag.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

@Serializable
data class RubricItemDto(
    val id: String,
    val criterion: String,
    val weight: Int,
    val critical: Boolean,
)
