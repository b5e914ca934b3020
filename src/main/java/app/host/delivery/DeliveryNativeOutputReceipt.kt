/*
 * Serializable record tying a worktree to refs and SHA-256 digests for a catalogue, archive and
 * marker, with optional predecessor and validation pairs.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Optional pairs absent from input decode as null, and kind falls back to its fixed label.
 */
@Serializable
data class DeliveryNativeOutputReceipt(
    val worktree: String,
    val catalogueRef: String,
    val catalogueSha256: String,
    val archiveRef: String,
    val archiveSha256: String,
    val markerSha256: String,
    val predecessorRef: String? = null,
    val predecessorSha256: String? = null,
    val validationRef: String? = null,
    val validationSha256: String? = null,
    val kind: String = "OWNED_GENERATED_OUTPUT_PRESERVATION_NOT_SOURCE_OR_RELEASE_ACCEPTANCE",
)
