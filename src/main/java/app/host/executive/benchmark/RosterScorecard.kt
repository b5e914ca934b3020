/*
 * Holds a serializable roster certification scorecard: per-executive scorecards, an overall class
 * with its reasons, named counts and caveats.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/**
 * schemaVersion has a fixed default, so an encoder that omits default values may leave it out of
 * the output.
 */
@Serializable
data class RosterScorecard(
    val schemaVersion: String = "executive-certification-scorecard-v1",
    val generatedAt: String,
    val subjectCommit: String?,
    val executives: List<ExecutiveScorecard>,
    val overall: CertificationClass,
    val overallReasons: List<String>,
    val counts: Map<String, Int>,
    val caveats: List<String>,
)
