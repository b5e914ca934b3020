/*
 * Records one benchmark run as a serializable value: executive, corpus split and hash, review
 * status, scenario count, candidate, start and end times.
 */
package app.host.executive.benchmark

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * EncodeDefault NEVER leaves scoringVersion out of encoded output while it is null, whatever the
 * format's default-encoding setting, which alone decides whether schemaVersion is written.
 */
@Serializable
data class BenchmarkRunManifest(
    val schemaVersion: String = "executive-benchmark-run-v1",
    val runId: String,
    val executiveId: String,
    val split: String,
    val corpusSha256: String,
    val corpusReviewStatus: String,
    val scenarioCount: Int,
    val candidate: BenchmarkCandidateIdentity,
    val startedAt: String,
    val completedAt: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val scoringVersion: String? = null,
)
