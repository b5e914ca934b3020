/*
 * A knowledge graph given as separate node and edge lists.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class KnowledgeGraphResponse(
    val nodes: List<KnowledgeGraphNodeDto>,
    val edges: List<KnowledgeGraphEdgeDto>,
)
