package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Internal to the delivery module, which alone builds or decodes a manifest.
 */
@Serializable
internal data class DeliveryFoundationManifest(
    val repository: String,
    val baseSha: String,
    val tree: String,
    val localHeadAtFreeze: String,
    val branch: String,
    val worktree: String,
    val files: Map<String, DeliveryFoundationFile>
)
