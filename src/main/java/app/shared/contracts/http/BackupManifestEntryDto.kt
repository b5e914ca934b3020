package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** [path] is relative to the backup directory. */
@Serializable
data class BackupManifestEntryDto(
    val path: String,
    val sizeBytes: Long,
    val sha256: String,
)
