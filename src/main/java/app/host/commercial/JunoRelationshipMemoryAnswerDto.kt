/*
 * Bundles a question, its answer, the identity and interaction ids it matched, and its evidence
 * sources.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding needs all six keys.
 */
@Serializable
data class JunoRelationshipMemoryAnswerDto(
    val question: String,
    val answer: String,
    val matchedIdentityIds: List<String>,
    val matchedInteractionIds: List<String>,
    val evidenceSources: List<String>,
    val answeredAt: String
)
