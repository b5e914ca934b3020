/*
 * Serializable record of one model probe, with a required status and requested model id plus
 * optional resolution, output hash, length, latency and error details.
 */
package app.host.executive

import kotlinx.serialization.Serializable

@Serializable
data class ExecutiveModelProbeResult(
    val status: String,
    val requestedModelId: String,
    val resolvedModelId: String? = null,
    val provider: String? = null,
    val local: Boolean? = null,
    val outputSha256: String? = null,
    val outputCharacters: Int = 0,
    val latencyMs: Long = 0,
    val error: String? = null,
)
