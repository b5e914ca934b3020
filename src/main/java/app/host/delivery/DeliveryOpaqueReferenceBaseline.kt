package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Internal serializable record; signature defaults to null, so data without one still deserializes.
 */
@Serializable
internal data class DeliveryOpaqueReferenceBaseline(
    val planHash: String,
    val worktreeId: String,
    val worktree: String,
    val referenceCount: Int,
    val metadataSha256: String,
    val indexEntriesSha256: String,
    val observedAt: String,
    val signature: String? = null,
)
