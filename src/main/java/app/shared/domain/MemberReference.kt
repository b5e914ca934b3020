package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A pseudonymous reference to a community member; JUNO never stores raw member records. */
@Serializable
data class MemberReference(
    val referenceId: String,
    val communityId: String,
    val consentReferenceId: String? = null,
    val createdAt: Instant,
)
