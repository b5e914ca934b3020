/*
 * Overall byte total, the per-category entries and the data directory path.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class StorageDashboardDto(
    val totalBytes: Long,
    val categories: List<StorageBreakdownEntryDto>,
    val dataDir: String,
)
