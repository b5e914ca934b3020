package app.host.skill

import kotlinx.serialization.Serializable

/** Optional rejection payload. */
@Serializable
internal data class RejectReason(
    val reason: String? = null,
    val idempotencyKey: String? = null,
)
