/*
 * Serializable reply saying whether the action is allowed, with its run id, approval id (nullable)
 * and the consumption instant.
 */
package app.host.security

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ExecuteActionResponse(
    val allowed: Boolean,
    val approvalId: String?,
    val actionRunId: String,
    val consumedAt: Instant,
)
