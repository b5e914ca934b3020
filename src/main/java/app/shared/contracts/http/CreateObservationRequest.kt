/*
 * Observation request for a skill: idempotencyKey, skillId, sourceType, summary and severity are
 * required; the remaining fields decode as null, or evidence as an empty list, when omitted.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CreateObservationRequest(
    val idempotencyKey: String,
    val skillId: String,
    val sourceType: ObservationSourceTypeDto,
    val summary: String,
    val severity: ObservationSeverityDto,
    val sourceReference: String? = null,
    val agentId: String? = null,
    val skillVersionId: String? = null,
    val evidence: List<String> = emptyList(),
    val userImpact: String? = null,
    val suggestedAction: String? = null,
)
