/*
 * Serializable record of one contribution with a type and status; createdAt defaults to
 * Clock.System.now() at construction, or at decoding when the field is absent.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ContributionRecord(
    val contributionId: String,
    val type: Type,
    val status: Status,
    val createdAt: Instant = Clock.System.now(),
) {
    @Serializable
    enum class Type { ANSWER, CONTENT, FEEDBACK, EVENT_SUPPORT, MENTORING, CODE }

    @Serializable
    enum class Status { RECORDED, VERIFIED, RECOGNISED, REJECTED }
}
