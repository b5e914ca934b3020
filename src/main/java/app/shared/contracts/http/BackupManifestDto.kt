/*
 * Serializable backup manifest with format name, version, creation instant and entries;
 * containsIndependentOriginals reads as false when absent from JSON.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class BackupManifestDto(
    val format: String,
    val version: Int,
    val createdAt: Instant,
    val entries: List<BackupManifestEntryDto>,
    val containsIndependentOriginals: Boolean = false,
)
