/*
 * One support item: source, category, priority, title, detail, state, owner and resolution text.
 * It also carries creation and update instants and a nullable resolution instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqSupportItemDto(
    val supportId: String,
    val source: String,
    val category: String,
    val priority: String,
    val title: String,
    val detail: String,
    val state: String,
    val owner: String,
    val resolution: String,
    val createdAt: Instant,
    val updatedAt: Instant,
    val resolvedAt: Instant?,
)
