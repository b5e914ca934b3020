/*
 * Request payload for generating a board pack, with optional text fields and chosen scenario IDs.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Absent fields deserialize to their defaults: null strings and an empty scenario list.
 */
@Serializable
data class CalderBoardPackGenerateRequest(
    val title: String? = null,
    val reportingPeriod: String? = null,
    val boardNotes: String? = null,
    val selectedScenarioIds: List<String> = emptyList(),
)
