package app.shared.domain

import kotlinx.serialization.Serializable

/** Which executive owns the truth of a claim domain. */
@Serializable
data class DomainApprovalRoute(
    val domain: ClaimDomain,
    val owningExecutive: String,
)
