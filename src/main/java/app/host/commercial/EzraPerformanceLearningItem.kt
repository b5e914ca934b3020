/*
 * Holds one serializable learning record: a rule, its supporting evidence, and the post ids it
 * came from.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class EzraPerformanceLearningItem(
    val learningId: String,
    val headline: String,
    val evidenceSummary: String,
    val actionableRule: String,
    val derivedFromPostIds: List<String>,
    val recordedAt: String,
)
