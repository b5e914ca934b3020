package app.host.attachment

/**
 * Model invoker interface. Callers pass (PDF-extracted) text prompt IF modality is PDF.
 * For IMAGE: the raw image bytes + mimeType are passed for vision API calls.
 */
interface MultimodalModelInvoker {
    /**
     * Generate a grounded answer.
     *
     * @param modelId The target model ID.
     * @param prompt The text prompt. For PDF: includes extracted text + tables.
     * @param modality The attachment modality.
     * @param mimeType The MIME type of the raw file.
     * @param rawBytes Raw file bytes. For IMAGE modality: actual image bytes for vision API.
     * @param extractedPdf Native PDF extracted structure for PDF modality only.
     *                     When non-null, the invoker MAY use this directly instead of
     *                     parsing the flat prompt string.
     */
    suspend fun generateGroundedAnswer(
        modelId: String,
        prompt: String,
        modality: MultimodalModality,
        mimeType: String,
        rawBytes: ByteArray,
        extractedPdf: ExtractedPdfContent?
    ): String?
}
