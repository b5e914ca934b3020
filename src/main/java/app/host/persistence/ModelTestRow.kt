/*
 * Holds one immutable model test result; latency and failure reason may be null.
 */
package app.host.persistence

import kotlinx.datetime.Instant

data class ModelTestRow(
    val id: String,
    val modelId: String,
    val success: Boolean,
    val responsePreview: String,
    val latencyMs: Long?,
    val failureReason: String?,
    val createdAt: Instant,
)
