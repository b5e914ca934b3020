package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Backup posture: listed backup ids (newest first), the latest one, and RPO/restore readiness. */
@Serializable
data class HqBackupDto(
    val backupIds: List<String>,
    val latestBackupId: String?,
    val latestBackupAt: Instant?,
    val backupCount: Int,
    val restoreReady: Boolean,
    val backupOverdue: Boolean,
    val checkedAt: Instant,
)
