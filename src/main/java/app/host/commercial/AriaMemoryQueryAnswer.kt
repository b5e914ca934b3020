/*
 * Serializable answer to a question, listing the memory and experiment ids that support it.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class AriaMemoryQueryAnswer(
    val question: String,
    val answer: String,
    val supportingMemoryIds: List<String>,
    val supportingExperimentIds: List<String>,
)
