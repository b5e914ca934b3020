/*
 * Immutable record of one learning, with its evidence references and an optional rule against
 * repeated failure.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Only preventRepeatFailureRule has a default, so decoding data that lacks any other field fails.
 */
@Serializable
data class AriaMemoryLearningEntry(
    val memoryId: String,
    val category: String,
    val topic: String,
    val headline: String,
    val finding: String,
    val evidenceRefs: List<String>,
    val decisionImpact: String,
    val preventRepeatFailureRule: String? = null,
    val recordedAt: String,
)
