package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A verified human session: identity, tenant memberships, roles and step-up state. */
@Serializable
data class AuthenticatedHuman(
    val userId: String,
    val displayName: String,
    val issuer: String,
    val tenantMemberships: List<String>,
    val roles: List<HumanRole>,
    val sessionExpiresAt: Instant,
    val mfaVerified: Boolean = false,
    val stepUpAuthAt: Instant? = null,
    val approvedAgent: Boolean = false,
) {
    val roleMemberships: List<HumanRole> get() = roles

    fun hasRole(role: HumanRole): Boolean = role in roles

    fun isMemberOf(tenantId: String): Boolean = tenantId in tenantMemberships

    fun isSessionAlive(now: Instant): Boolean = now < sessionExpiresAt

    /** True when step-up auth happened no later than now and at most [maxAgeSeconds] ago. */
    fun hasFreshStepUpAuth(now: Instant, maxAgeSeconds: Long): Boolean {
        val at = stepUpAuthAt ?: return false
        val age = (now - at).inWholeSeconds
        return at <= now && age <= maxAgeSeconds
    }
}
