/*
 * Carries a serializable release record tying a grant and source commit to receipt refs and a
 * signature.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Only signature has a default, null, so a record can be built without one.
 */
@Serializable
data class DeliveryWriterRelease(
    val grantId: String,
    val sourceCommit: String,
    val sourceTree: String,
    val receiptRefs: List<String>,
    val signerPid: Long,
    val signedAt: String,
    val signature: String? = null,
)
