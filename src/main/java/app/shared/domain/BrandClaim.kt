package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A public brand claim, governed against evidence, product maturity, rights and domain ownership. */
@Serializable
data class BrandClaim(
    val claimId: String,
    val claimType: BrandClaimType,
    val domain: ClaimDomain,
    val claimText: String,
    val audience: String? = null,
    val channel: String? = null,
    val capabilityId: String? = null,
    val owner: String,
    val evidenceRefs: List<String> = emptyList(),
    val claimedMaturity: ProductMaturityState,
    val actualMaturity: ProductMaturityState,
    val environment: String? = null,
    val qualification: String? = null,
    val terminologyRefs: List<String> = emptyList(),
    val rightsState: RightsState,
    val state: ClaimState = ClaimState.RECEIVED,
    val rejectionReason: String? = null,
    val approvedBy: String? = null,
    val approvedAt: Instant? = null,
    val reviewDate: Instant? = null,
    val supersedes: String? = null,
    val supersededBy: String? = null,
    val createdAt: Instant,
    val traceId: String,
    val correlationId: String? = null,
)
