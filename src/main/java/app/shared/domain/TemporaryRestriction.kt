package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A temporary constraint on an authority type; superseded restrictions no longer fire. */
@Serializable
data class TemporaryRestriction(
    val restrictionId: String,
    val source: AuthorityIssuer,
    val createdAt: Instant,
    val authorityType: AuthorityType,
    val status: AuthorityStatus,
    val precedence: AuthorityPrecedence = AuthorityPrecedence.TEMPORARY_RESTRICTION,
    val constraint: AuthorityScopeConstraint,
    val supersededBy: String? = null,
    val correlationId: String,
) {
    /**
     * Alias of createdAt, not serialized. precedence has a default, but decoded input may carry
     * another value.
     */
    val issuedAt: Instant get() = createdAt
}
