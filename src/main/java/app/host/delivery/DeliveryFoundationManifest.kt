package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Private to this file, so only code in this file can build or decode a manifest.
 */
@Serializable
private data class DeliveryFoundationManifest(
    val repository: String,
    val baseSha: String,
    val tree: String,
    val localHeadAtFreeze: String,
    val branch: String,
    val worktree: String,
    val files: Map<String, DeliveryFoundationFile>
)
