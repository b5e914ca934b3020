/*
 * One observation about a skill, with source type, summary, severity and state. Source reference,
 * agent, skill version, user impact and suggested action are optional and decode as null when
 * absent. Evidence decodes as an empty list.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ImprovementObservationDto(
    val id: String,
    val skillId: String,
    val sourceType: ObservationSourceTypeDto,
    val sourceReference: String? = null,
    val agentId: String? = null,
    val skillVersionId: String? = null,
    val summary: String,
    val evidence: List<String> = emptyList(),
    val severity: ObservationSeverityDto,
    val userImpact: String? = null,
    val suggestedAction: String? = null,
    val state: ObservationStateDto,
    val createdAt: Instant,
)
