/*
 * Holds one writer grant as a serializable record that ties a turn, worktree, starting commit and
 * claim to per-card maps and controllers.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * The three release fields default to null, so decoding accepts input that lacks them.
 */
@Serializable
data class DeliveryWriterGrant(
    val id: String,
    val index: Int,
    val turn: DeliveryWriterTurn,
    val worktree: String,
    val startingCommit: String,
    val claimId: String,
    val cardHashes: Map<String, String>,
    val cardDescriptions: Map<String, String>,
    val controllers: List<DeliveryWriterController>,
    val grantedAt: String,
    val releaseRef: String? = null,
    val releasedAt: String? = null,
    val endingCommit: String? = null,
)
