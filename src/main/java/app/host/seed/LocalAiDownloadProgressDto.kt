/*
 * A serializable snapshot of a download. It holds a state string, byte counts, a percentage, speed
 * in bytes per second, and millisecond timestamps, plus an optional error code and message.
 */
package app.host.seed

import kotlinx.serialization.Serializable

@Serializable
data class LocalAiDownloadProgressDto(
    val state: String,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val progressPercent: Double,
    val speedBytesPerSec: Long = 0L,
    val startedAtMillis: Long? = null,
    val updatedAtMillis: Long,
    val errorCode: String? = null,
    val errorMessage: String? = null,
)
