/*
 * Serializable three-level confidence scale for knowledge.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class KnowledgeConfidence { LOW, MEDIUM, HIGH }
