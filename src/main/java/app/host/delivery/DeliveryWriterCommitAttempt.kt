/*
 * Holds one serializable record of a commit attempt for a request, with its observed head,
 * observations and optional outcome fields.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * The last five fields default to null, so decoding accepts input that omits them.
 */
@Serializable
public data class DeliveryWriterCommitAttempt(
    val requestRef: String,
    val requestSha256: String,
    val attempt: Int,
    val startedAt: String,
    val status: String,
    val observedHead: String,
    val observations: List<DeliveryWriterCommitObservation>,
    val commit: String? = null,
    val tree: String? = null,
    val failure: String? = null,
    val completedAt: String? = null,
    val signature: String? = null,
)
