/*
 * Serializable compaction request for one target, carrying its state, workflow version, warning
 * and automatic thresholds, reserved output budget, optional preferred model, and optional start,
 * completion and failure details.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CompactionRequestDto(
    val id: String,
    val targetType: CompactionTargetTypeDto,
    val targetId: String,
    val state: CompactionStateDto,
    val workflowVersion: String,
    val warningThreshold: Int,
    val automaticThreshold: Int,
    val reservedOutputBudget: Int,
    val preferredModelId: String? = null,
    val createdAt: Instant,
    val startedAt: Instant? = null,
    val completedAt: Instant? = null,
    val failureReason: String? = null,
)
