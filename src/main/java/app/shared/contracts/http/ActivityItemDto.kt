/*
 * One conversation activity entry, tied by kind and refId to its subject; instructionId, detail
 * and resolvedAt default to null, and requiresUserAction defaults to false.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ActivityItemDto(
    val id: String,
    val conversationId: String,
    val instructionId: String? = null,
    val kind: ActivityKindDto,
    val priority: Int,
    val refId: String,
    val summary: String,
    val detail: String? = null,
    val requiresUserAction: Boolean = false,
    val occurredAt: Instant,
    val resolvedAt: Instant? = null,
)
