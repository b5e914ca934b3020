package app.host.security

import kotlinx.datetime.Instant

/**
 * Backend-derived short-lived authority to read personal workspace data.
 */
@ConsistentCopyVisibility
data class PersonalWorkspaceReadAuthority internal constructor(
    val accountId: String,
    val tenantId: String,
    val workspaceId: String,
    val expiresAt: Instant,
    val sessionGeneration: Long,
)
