/*
 * Records one test run as serializable data: command, exit code, artifact and snapshot hashes, and
 * observation time.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * summary is nullable, so an observation can exist without executed-test details.
 */
@Serializable
data class DeliveryTestObservation(
    val command: List<String>,
    val exitCode: Int,
    val artifactPath: String,
    val artifactHash: String,
    val snapshotHash: String,
    val observedAt: String,
    val summary: DeliveryExecutedTestSummary?,
    val executedCommandHashes: List<String>,
)
