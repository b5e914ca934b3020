package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Serialized as a record of one controller change for a writer session; kind and
 * transitionSupportedVersion default to fixed values, so the caller does not usually set them.
 */
@Serializable
data class DeliveryControllerAlignmentTransition(
    val kind: String = "ASSESSMENT_SAME_WRITER_CONTROLLER_ALIGNMENT_TRANSITION_V1",
    val transitionSupportedVersion: Int = 1,
    val planHash: String,
    val grantId: String,
    val claimId: String,
    val writerSessionId: String,
    val previousController: DeliveryWriterController,
    val previousAlignmentRef: String? = null,
    val previousAlignmentSha256: String? = null,
    val controller: DeliveryWriterController,
    val alignmentReceiptRef: String,
    val alignmentReceiptSha256: String,
    val sourceHead: String,
    val sourceSnapshot: DeliverySourceSnapshot,
    val reviewSetId: String,
    val alignedAt: String,
    val signature: String? = null
) {
    /**
     * Construction fails with IllegalArgumentException on any breach. The check covers 64-char
     * SHA-256 hex for the receipt and 40-char hex for sourceHead. With no previous alignment, both
     * previous fields are null.
     */
    init {
        // Receipt must live under the serialized-writers tree, hashes must be lowercase hex,
        // and the previous alignment ref and hash must be given together or not at all.
        require(alignmentReceiptRef.startsWith("Artifacts/Coordination/serialized-writers/") && alignmentReceiptRef.endsWith("/receipt.json") && alignmentReceiptSha256.matches(Regex("[0-9a-f]{64}")) && sourceHead.matches(Regex("[0-9a-f]{40}")) && (previousAlignmentRef == null) == (previousAlignmentSha256 == null) && (previousAlignmentSha256 == null || previousAlignmentSha256.matches(Regex("[0-9a-f]{64}"))))
    }
}
