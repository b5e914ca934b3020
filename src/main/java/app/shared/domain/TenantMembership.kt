package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A human's roles and autonomy ceiling within one tenant. */
@Serializable
data class TenantMembership(
    val userId: String,
    val tenantExternalId: String,
    val roles: List<HumanRole>,
    val status: MembershipStatus,
    val autonomyCeiling: AutoLevel,
    val grantedAt: Instant,
    val effectiveFrom: Instant,
    val expiresAt: Instant?,
    val grantedBy: String,
) {
    /** Active, already in effect, and not yet expired at [now]. */
    fun isEffective(now: Instant): Boolean =
        status == MembershipStatus.ACTIVE && effectiveFrom <= now && (expiresAt == null || now < expiresAt)
}
