/*
 * Recent security events plus counters for denied tenant access, policy denials and action
 * failures, and the retrieval instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqSecurityEventsDto(
    val recentEvents: List<HqSecurityEventDto>,
    val deniedTenantAccessCount: Int,
    val policyDenialCount: Int,
    val actionFailureCount: Int,
    val retrievedAt: Instant,
)
