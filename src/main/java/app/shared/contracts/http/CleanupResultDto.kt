/*
 * Serializable cleanup outcome: deleted count, reclaimed bytes, skipped referenced candidates, and
 * failure messages.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CleanupResultDto(
    val deletedCount: Int,
    val reclaimedBytes: Long,
    val referencedSkipped: Int,
    val failures: List<String>,
)
