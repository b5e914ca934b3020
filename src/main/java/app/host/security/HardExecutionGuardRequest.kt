/*
 * Bundles, as immutable values, the inputs for guarding one tool execution: who runs which tool on
 * which target, the purchased and excluded targets, the consent flags, an optional time window,
 * the run counts and a vault connection's identity.
 */
package app.host.security

import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization, fields missing from decoded input take their defaults, so a request
 * without nowMillis gets the clock time at decoding and maxExecutionRuns falls back to 5.
 */
@Serializable
data class HardExecutionGuardRequest(
    val tenantId: String,
    val engagementId: String,
    val agentId: String,
    val skillId: String,
    val toolName: String,
    val activeEntitlementVerified: Boolean,
    val purchasedScopeTargets: List<String>,
    val excludedTargets: List<String> = emptyList(),
    val targetInput: String,
    val httpMethod: String = "GET",
    val requiresActiveTestingAuth: Boolean = false,
    val writtenOwnerConsentVerified: Boolean = false,
    val windowStartMillis: Long? = null,
    val windowEndMillis: Long? = null,
    val nowMillis: Long = System.currentTimeMillis(),
    val executionRunsUsed: Int = 0,
    val maxExecutionRuns: Int = 5,
    val vaultConnectionHandle: String? = null,
    val vaultConnectionTenantId: String? = null,
    val vaultConnectionEngagementId: String? = null,
    val vaultConnectionRevoked: Boolean = false,
    val untrustedCustomerContent: String? = null,
)
