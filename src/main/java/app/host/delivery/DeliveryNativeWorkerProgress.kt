/*
 * Serializable progress record pairing a phase with source commit, snapshot hash and receipt
 * references, plus an optional signature.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Because signature defaults to null, kotlinx.serialization accepts input that omits it.
 */
@Serializable
internal data class DeliveryNativeWorkerProgress(
    val admissionSha256: String,
    val worker: DeliveryNativeWriterIdentity,
    val phase: String,
    val sourceCommit: String,
    val sourceSnapshotSha256: String,
    val receiptRefs: List<String>,
    val observedAt: String,
    val signature: String? = null,
)
