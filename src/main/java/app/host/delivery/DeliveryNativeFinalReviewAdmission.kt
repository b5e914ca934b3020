package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * A native delivery final review admission, tying a request and its review to an operator and signer process,
 * with an optional signature.
 */
@Serializable
data class DeliveryNativeFinalReviewAdmission(
    val requestSha256: String,
    val reviewRef: String,
    val reviewSha256: String,
    val operatorId: String,
    val signerPid: Long,
    val admittedAt: String,
    val signature: String? = null,
)
