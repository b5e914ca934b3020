/*
 * One approval record for publishing a source object, tracking its kind, requester and current
 * state.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * decidedBy, reason and decidedAt are nullable and decode as null when absent.
 */
@Serializable
data class PublicationApprovalDto(
    val id: String,
    val recordId: String,
    val publicationKind: String,
    val sourceType: String,
    val sourceId: String,
    val requestedBy: String,
    val state: PublicationApprovalStateDto,
    val decidedBy: String? = null,
    val reason: String? = null,
    val createdAt: Instant,
    val decidedAt: Instant? = null,
)
