/*
 * Serializable record pairing an executive's holdout scenario count with its SHA-256 and sealing
 * details.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

@Serializable
data class SealedHoldoutCommitment(
    val executiveId: String,
    val scenarioCount: Int,
    val sha256: String,
    val sealedAt: String,
    val sealedBy: String,
)
