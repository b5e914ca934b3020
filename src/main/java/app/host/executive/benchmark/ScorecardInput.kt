/*
 * Serializable certification input listing authors and per-executive scorecard entries.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/**
 * Decoding tolerates a missing schemaVersion or subjectCommit; the other fields are required.
 */
@Serializable
data class ScorecardInput(
    val schemaVersion: String = "executive-certification-input-v1",
    val generatedAt: String,
    val subjectCommit: String? = null,
    val authorIds: List<String>,
    val executives: List<ExecutiveScorecardInput>
)
