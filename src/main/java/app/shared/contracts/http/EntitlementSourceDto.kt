/*
 * One entitlement source for a tenant's module; subscriptionId, expiresAt and limits may be null,
 * and its four Instants travel as ISO-8601 strings.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class EntitlementSourceDto(
    val id: String,
    val tenantId: String,
    val moduleId: String,
    val sourceType: EntitlementSourceTypeDto,
    val sourceId: String,
    val subscriptionId: String? = null,
    val status: EntitlementStatusDto,
    val startsAt: Instant,
    val expiresAt: Instant? = null,
    val limits: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
)
