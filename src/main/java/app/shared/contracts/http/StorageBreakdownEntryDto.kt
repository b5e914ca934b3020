/*
 * One storage category with a label, a byte total and an item count, both as Long.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class StorageBreakdownEntryDto(
    val category: StorageCategory,
    val label: String,
    val bytes: Long,
    val itemCount: Long,
)
