/*
 * Response pairing a created backup's id with its manifest.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CreateBackupResponseDto(
    val backupId: String,
    val manifest: BackupManifestDto,
)
