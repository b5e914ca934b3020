package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Canonical community definition; a changed purpose needs a version bump (supersession). */
@Serializable
data class Community(
    val communityId: String,
    val purpose: String,
    val type: Type,
    val status: Status,
    val version: Int = 1,
    val createdAt: Instant,
) {
    /**
     * version starts at 1. Nothing here checks that a changed purpose came with a higher version.
     */
    @Serializable
    enum class Type { CUSTOMER, DEVELOPER, PARTNER, PRACTITIONER, INTERNAL }

    @Serializable
    enum class Status { PROPOSED, ACTIVE, PAUSED, RETIRED }
}
