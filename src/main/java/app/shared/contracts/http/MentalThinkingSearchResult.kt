/*
 * One matched record with its text snippet and numeric score.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class MentalThinkingSearchResult(
    val record: MentalThinkingRecordDto,
    val snippet: String,
    val score: Double,
)
