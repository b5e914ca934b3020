/*
 * Holds one executive brief as strings, string lists and a string-to-string map, encodable and
 * decodable as a single kotlinx.serialization value.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding input missing any field fails.
 */
@Serializable
data class FounderExecutiveBriefDto(
    val briefId: String,
    val generatedAt: String,
    val subjectEntity: String,
    val whatHappened: String,
    val whatMatters: String,
    val whatChanged: List<String>,
    val whatExecutivesAreDoing: Map<String, String>,
    val whatNeedsFounderDecision: List<String>,
    val whatIsBlockedExternally: List<String>,
    val commercialAndFinancialState: String,
    val whatShouldHappenNext: List<String>
)
