/*
 * Serializable record of one delivery test run, tying its command and exit code to artifact and
 * snapshot hashes.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent when decoding, giving a null summary and no executed commands.
 */
@Serializable
data class DeliveryTestReceipt(
    val command: List<String>,
    val exitCode: Int,
    val artifactPath: String,
    val artifactHash: String,
    val snapshotHash: String,
    val observedAt: String,
    val summary: DeliveryExecutedTestSummary? = null,
    val executedCommands: List<List<String>> = emptyList(),
)
