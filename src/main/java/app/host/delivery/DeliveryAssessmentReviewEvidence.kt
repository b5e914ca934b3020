/*
 * Declares a kotlinx-serializable data record of string references and hashes plus a list of
 * receipt references, with no logic of its own.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Only signature has a default, so every other field must be given at construction and must be
 * present when decoding.
 */
@Serializable
data class DeliveryAssessmentReviewEvidence(
    val reviewSetId: String,
    val targetBindingSha256: String,
    val planHash: String,
    val grantId: String,
    val nativeRuntimeHash: String,
    val partitionRef: String,
    val partitionSha256: String,
    val partReceiptRefs: List<String>,
    val dispositionRef: String,
    val dispositionSha256: String,
    val signature: String? = null,
)
