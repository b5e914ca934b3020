/*
 * Carries one support record as an immutable value with string fields and kotlinx-datetime
 * timestamps.
 */
package app.host.ops

import kotlinx.datetime.Instant

/**
 * Data class equality compares every field; only resolvedAt is nullable.
 */
data class OpsSupportRow(
    val supportId: String,
    val tenantId: String,
    val source: String,
    val category: String,
    val priority: String,
    val title: String,
    val detail: String,
    val state: String,
    val owner: String,
    val resolution: String,
    val lessonRef: String,
    val evidenceId: String,
    val createdAt: Instant,
    val updatedAt: Instant,
    val resolvedAt: Instant?,
)
