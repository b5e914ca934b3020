/*
 * Serializable record linking a review package and target binding, by SHA-256 digest, to step
 * receipts and a final receipt.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Because signature defaults to null, decoded input may leave it out.
 */
@Serializable
data class DeliveryControlPlanePackageEvidence(
    val reviewPackageRef: String,
    val reviewPackageSha256: String,
    val targetBindingSha256: String,
    val stepReceiptRefs: List<String>,
    val finalReceiptRef: String,
    val signature: String? = null,
)
