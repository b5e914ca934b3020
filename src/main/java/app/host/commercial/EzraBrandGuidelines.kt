/*
 * Holds one versioned set of brand guidance: positioning text, voice and editorial rules, approved
 * and prohibited wording, and product facts.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails unless every field is present.
 */
@Serializable
data class EzraBrandGuidelines(
    val version: Int,
    val brandName: String,
    val positioningHeadline: String,
    val positioningSummary: String,
    val voiceAttributes: List<String>,
    val editorialRules: List<String>,
    val approvedProofPoints: List<String>,
    val prohibitedPatterns: List<String>,
    val productFacts: List<ColterProductPositioningFact>,
    val updatedAt: String,
)
