/*
 * Item count and optional byte size for one retention class, and whether cleanup is allowed.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RetentionClassEntryDto(
    val classLabel: String,
    val retentionClass: RetentionClass,
    val itemCount: Long,
    val itemBytes: Long? = null,
    val cleanupAllowed: Boolean,
)
