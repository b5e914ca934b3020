/*
 * Records one versioned autonomy grant for an executive instance within a tenant, with grantor,
 * grant time and trace.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class AutonomyProfile(
    val autonomyProfileId: String,
    val tenantId: String,
    val executiveInstanceId: String,
    val level: AutonomyLevel,
    val grantedBy: String,
    val grantedAt: Instant,
    val version: Int,
    val traceId: String,
)
