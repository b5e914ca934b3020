package app.host.social

import kotlinx.serialization.Serializable

/** Readback verdict for a published post: readiness is PUBLISHED_VERIFIED or NOT_VERIFIED. */
@Serializable
data class LinkedInPublicationStatusOutcome(
    val externalPostUrn: String,
    val readiness: String,
    val lifecycleState: String,
    val verifiedAt: String,
)
