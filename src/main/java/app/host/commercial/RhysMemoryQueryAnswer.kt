/*
 * Serializable answer to a question, with related opportunity and memory ids and an optional
 * next-action summary.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class RhysMemoryQueryAnswer(
    val question: String,
    val answer: String,
    val relatedOpportunityIds: List<String>,
    val supportingMemoryIds: List<String>,
    val nextActionSummary: String? = null,
)
