package app.host.account

/**
 * Links a hosted portal browser session (hashed issuer/user key and hashed bearer) to the control
 * plane account session it established, per organisation context.
 */
data class HostedAssessmentPortalSessionAnchor(
    val userKeyHash: String,
    val browserSessionHash: String,
    val organisationContext: String,
    val accountId: String,
    val sessionFamilyId: String,
    val deviceId: String,
    val status: HostedAssessmentPortalAnchorStatus,
    val createdAtMillis: Long,
    val expiresAtMillis: Long,
)
