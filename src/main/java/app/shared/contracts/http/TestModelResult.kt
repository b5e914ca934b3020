/*
 * Success flag and response preview, with latency and failure reason both optional.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class TestModelResult(
    val success: Boolean,
    val responsePreview: String,
    val latencyMs: Long? = null,
    val failureReason: String? = null,
)
