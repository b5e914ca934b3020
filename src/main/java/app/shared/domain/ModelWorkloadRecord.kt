/*
 * Serializable per-invocation record whose tenant, executive, optional skill and task class allow
 * cost, latency and quality to be grouped. Direct cost and retry cost are separate fields, so a
 * total needs both.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One model invocation's cost, latency and quality, attributable to an executive and task. */
@Serializable
data class ModelWorkloadRecord(
    val id: String,
    val tenantId: String,
    val executiveId: String,
    val skillId: String?,
    val taskClass: String,
    val provider: String,
    val model: String,
    val modelVersion: String?,
    val inputTokens: Long,
    val outputTokens: Long,
    val directCostUsd: Double,
    val latencyMs: Long,
    val retryCount: Int,
    val retryCostUsd: Double,
    val fallbackModel: String?,
    val fallbackReason: String?,
    val qualityResult: ModelQualityResult,
    val humanCorrection: Boolean,
    val customerOutcomeRef: String?,
    val occurredAt: Instant,
    val traceId: String,
) {
    /**
     * Alias for id; getter only, so it is not serialized.
     */
    val workloadId: String get() = id
}
