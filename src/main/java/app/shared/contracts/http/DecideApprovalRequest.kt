package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** [decision] is approve/approved/yes/true or reject/rejected/no/false, any case. */
@Serializable
data class DecideApprovalRequest(
    val decision: String,
    val reason: String? = null,
    val idempotencyKey: String? = null,
)
