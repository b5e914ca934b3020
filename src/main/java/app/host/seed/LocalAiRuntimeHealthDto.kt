/*
 * Serializable health report; servingPid, rssMemoryMb and activeDefaultModelId have defaults, so
 * decoding succeeds when they are omitted.
 */
package app.host.seed

import kotlinx.serialization.Serializable

@Serializable
data class LocalAiRuntimeHealthDto(
    val processRunning: Boolean,
    val healthy: Boolean,
    val servingPid: Long? = null,
    val rssMemoryMb: Double = 0.0,
    val offlineReady: Boolean,
    val activeDefaultModelId: String? = null,
    val detail: String
)
