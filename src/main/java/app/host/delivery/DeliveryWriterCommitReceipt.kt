/*
 * Holds a serializable record of a delivery writer commit, with request and grant references,
 * source heads before and after, hashes, observations and an optional signature.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Because signature defaults to null, kotlinx.serialization omits it from output unless
 * encodeDefaults is enabled.
 */
@Serializable
internal data class DeliveryWriterCommitReceipt(
    val requestRef: String,
    val requestSha256: String,
    val grantId: String,
    val attemptRef: String,
    val sourceHeadBefore: String,
    val sourceHead: String,
    val sourceTree: String,
    val indexSha256: String,
    val observations: List<DeliveryWriterCommitObservation>,
    val signedAt: String,
    val signature: String? = null,
)
