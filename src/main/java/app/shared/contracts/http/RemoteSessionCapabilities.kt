/*
 * Limits for a remote session: frame size and batch size are required, optional features default
 * to off, and protocolVersion has a default.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RemoteSessionCapabilities(
    val protocolVersion: String = "colter-remote-handshake-v1",
    val maxFrameSizeBytes: Long,
    val maxBatchSize: Int,
    val supportsPendingAttachments: Boolean = false,
    val supportsRemoteApprovals: Boolean = false,
    val supportsKeyRotation: Boolean = false,
)
