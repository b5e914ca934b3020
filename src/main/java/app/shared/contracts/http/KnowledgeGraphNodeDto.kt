/*
 * One graph node: entity kind, id, title and a nullable state string.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class KnowledgeGraphNodeDto(
    val kind: MentalThinkingEntityKindDto,
    val id: String,
    val title: String,
    val state: String?,
)
