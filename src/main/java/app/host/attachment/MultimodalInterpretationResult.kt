package app.host.attachment

import app.shared.contracts.http.VisionAnalysisStatus

/**
 * Result of multimodal interpretation.
 *
 * visionAnalysisStatus records how vision analysis went for the attachment.
 */
sealed interface MultimodalInterpretationResult {
    /**
     * A successful interpretation. Status defaults to LOCAL, so a caller that used remote vision
     * must set the status explicitly, or the result will misreport how it was produced.
     */
    data class Interpreted(
        val attachmentId: String,
        val modality: MultimodalModality,
        val modelId: String,
        val answer: String,
        val groundedTokensMatched: List<String>,
        val extractedText: String?,
        val extractedTables: List<List<List<String>>> = emptyList(),
        /** Explicit vision analysis status for this interpretation. */
        val visionAnalysisStatus: VisionAnalysisStatus = VisionAnalysisStatus.LOCAL
    ) : MultimodalInterpretationResult

    /**
     * A refused attachment. Status defaults to FAILED, so a rejection reports vision analysis as
     * failed unless the caller overrides it.
     */
    data class Rejected(
        val attachmentId: String,
        val reason: MultimodalFailureReason,
        val detail: String,
        /** Vision analysis status for the rejected attachment. */
        val visionAnalysisStatus: VisionAnalysisStatus = VisionAnalysisStatus.FAILED
    ) : MultimodalInterpretationResult
}
