/*
 * Holds one serializable receipt that ties an intent, plan hash, grant, claim and writer session
 * to a controller, its runtime hash, a source snapshot and accepted review producers.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Kind and version have defaults, and signature defaults to null, so a receipt can be built
 * unsigned; kotlinx Json omits default-valued fields unless encodeDefaults is enabled.
 */
@Serializable
data class DeliveryControllerAlignmentReceipt(
    val kind: String = "ASSESSMENT_SAME_WRITER_CONTROLLER_ALIGNMENT_V1",
    val controllerSupportedVersion: Int = 1,
    val intentRef: String,
    val intentSha256: String,
    val planHash: String,
    val grantId: String,
    val claimId: String,
    val writerSessionId: String,
    val controller: DeliveryWriterController,
    val controllerRuntimeHash: String,
    val reviewSetId: String,
    val sourceHead: String,
    val sourceSnapshot: DeliverySourceSnapshot,
    val acceptedProducers: List<DeliveryAcceptedReviewProducer>,
    val alignedAt: String,
    val signature: String? = null,
)
