/*
 * Records a community sentiment reading with its sample size and evidence; createdAt defaults to
 * the clock time at construction or deserialization.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Aggregate sentiment observed in a community over a period. */
@Serializable
data class SentimentRecord(
    val recordId: String,
    val communityId: String,
    val sentiment: Sentiment,
    val sampleSize: Int,
    val evidence: List<String> = emptyList(),
    val createdAt: Instant = Clock.System.now(),
) {
    /**
     * UNKNOWN is a separate reading from NEUTRAL and MIXED.
     */
    @Serializable
    enum class Sentiment { POSITIVE, NEUTRAL, MIXED, NEGATIVE, UNKNOWN }
}
