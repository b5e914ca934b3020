package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** [decision] names a PublicationApprovalStateDto, any case. */
@Serializable
data class DecidePublicationRequest(
    val decision: String,
    val reason: String? = null,
)
