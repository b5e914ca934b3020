package app.host.delivery

import kotlinx.serialization.Serializable

/** Alignment payload: request and plan hashes, target, source identity, current index hashes, accepted producers, and an optional signature. */
@Serializable
data class DeliveryControllerAlignmentIntent(
    val requestRef: String,
    val requestSha256: String,
    val planHash: String,
    val originalGrant: DeliveryWriterGrant,
    val target: DeliveryControlPlaneReviewTarget,
    val sourceSnapshot: DeliverySourceSnapshot,
    val rawIndexSha256: String,
    val budgetLedgerSha256: String,
    val controllerRuntimeHash: String,
    val acceptedProducers: List<DeliveryAcceptedReviewProducer>,
    val preparedAt: String,
    val signature: String? = null,
)
