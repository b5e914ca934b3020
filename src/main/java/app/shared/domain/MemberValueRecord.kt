package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Value a community delivers to a (pseudonymous) member, with its evidence. */
@Serializable
data class MemberValueRecord(
    val recordId: String,
    val communityId: String,
    val memberReference: String? = null,
    val valueDescription: String,
    val evidence: List<String> = emptyList(),
    val createdAt: Instant = Clock.System.now(),
)
