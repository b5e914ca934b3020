/*
 * Decides whether a stored attachment can be answered about by a multimodal model, then produces
 * either an Interpreted result or a Rejected result that carries a reason and a vision status.
 * interpret runs a fixed chain of checks: provider and model capability first, then the attachment
 * record, size, MIME type and modality. Only after those pass does it read verified bytes, extract
 * PDF text for PDFs, build the prompt, call the model and check that the answer is grounded. The
 * companion's extractPdfStructure parses PDF bytes with regular expressions. It inflates
 * compressed streams through tryInflate, and both are bounded by the shared MAX_INFLATED_BYTES
 * cap.
 */
package app.host.attachment

import app.shared.contracts.http.AttachmentDto
import app.shared.contracts.http.AttachmentKindDto
import app.shared.contracts.http.AttachmentStateDto
import app.shared.contracts.http.VisionAnalysisStatus
import java.io.ByteArrayOutputStream
import java.util.zip.Inflater

/**
 * Uses attachmentService for two things: looking up the record scoped to a conversation, and
 * reading bytes that pass its integrity verification.
 */
class MultimodalAttachmentInterpreter(
    private val attachmentService: AttachmentService
) {
    /**
     * Failures never throw, apart from a blank prompt; each one becomes a Rejected value.
     * Capability gaps use status UNAVAILABLE, and every other failure uses the default FAILED. The
     * capability checks come before any storage access, so an incapable provider never causes a
     * lookup.
     */
    suspend fun interpret(
        attachmentId: String,
        conversationId: String,
        prompt: String,
        capability: MultimodalProviderRuntimeCapability,
        modelInvoker: MultimodalModelInvoker,
        expectedGroundingHints: List<String> = emptyList()
    ): MultimodalInterpretationResult {
        // This is the one failure that throws IllegalArgumentException instead of returning a
        // Rejected result.
        require(prompt.isNotBlank()) { "Prompt must not be blank" }

        if (!capability.multimodalEnabled) {
            return reject(
                attachmentId = attachmentId,
                reason = MultimodalFailureReason.PROVIDER_NO_MULTIMODAL,
                detail = "Provider '${capability.providerId}' does not support multimodal attachments",
                status = VisionAnalysisStatus.UNAVAILABLE
            )
        }

        if (capability.modelId !in capability.supportedModels) {
            return reject(
                attachmentId = attachmentId,
                reason = MultimodalFailureReason.UNSUPPORTED_MODEL,
                detail = "Model '${capability.modelId}' does not support multimodal attachment interpretation",
                status = VisionAnalysisStatus.UNAVAILABLE
            )
        }

        // A missing record and an attachment from another conversation both return null here and
        // are reported the same way.
        val record = attachmentService.get(attachmentId, conversationId)
            ?: return reject(
                attachmentId = attachmentId,
                reason = MultimodalFailureReason.FAILED_EXTRACTION,
                detail = "Attachment not found in conversation scope"
            )

        if (record.state != AttachmentStateDto.READY) {
            return reject(
                attachmentId = attachmentId,
                reason = MultimodalFailureReason.FAILED_EXTRACTION,
                detail = "Attachment is not in READY state (state=${record.state})"
            )
        }

        // The check uses the size from the record metadata before any bytes are read. A size
        // exactly equal to the limit is allowed.
        if (record.sizeBytes > capability.maxFileSizeBytes) {
            return reject(
                attachmentId = attachmentId,
                reason = MultimodalFailureReason.OVERSIZED_FILE,
                detail = "Attachment size ${record.sizeBytes} exceeds model limit ${capability.maxFileSizeBytes}"
            )
        }

        // Membership is an exact string match against the capability's list.
        if (record.mimeType !in capability.supportedMimeTypes) {
            return reject(
                attachmentId = attachmentId,
                reason = MultimodalFailureReason.UNSUPPORTED_MIME,
                detail = "MIME type '${record.mimeType}' is not supported for multimodal interpretation"
            )
        }

        // TEXT and UNSUPPORTED both fall into the else branch and are rejected, even when a text
        // MIME type passed the MIME check above.
        val modality = modalityForAttachment(record)
        when (modality) {
            MultimodalModality.IMAGE -> {
                if (!capability.supportsImageVision) {
                    return reject(
                        attachmentId = attachmentId,
                        reason = MultimodalFailureReason.PROVIDER_NO_MULTIMODAL,
                        detail = "Provider '${capability.providerId}' does not support image vision",
                        status = VisionAnalysisStatus.UNAVAILABLE
                    )
                }
            }
            MultimodalModality.PDF -> {
                if (!capability.supportsPdfExtraction) {
                    return reject(
                        attachmentId = attachmentId,
                        reason = MultimodalFailureReason.PROVIDER_NO_MULTIMODAL,
                        detail = "Provider '${capability.providerId}' does not support PDF interpretation",
                        status = VisionAnalysisStatus.UNAVAILABLE
                    )
                }
            }
            else -> {
                return reject(
                    attachmentId = attachmentId,
                    reason = MultimodalFailureReason.UNSUPPORTED_MIME,
                    detail = "Modality ${modality} (${record.mimeType}) is not a supported IMAGE or PDF modality"
                )
            }
        }

        // Any exception during the read is turned into null, so a read failure and a null return
        // end in the same rejection.
        val verifiedBytes = try {
            attachmentService.readVerifiedBytes(attachmentId, conversationId)
        } catch (e: Exception) {
            null
        } ?: return reject(
            attachmentId = attachmentId,
            reason = MultimodalFailureReason.FAILED_EXTRACTION,
            detail = "Attachment bytes failed integrity verification or could not be read"
        )

        // Images skip extraction and carry a null extractedPdf. A PDF must yield non-blank text,
        // or it is rejected before the model is called.
        val extractedPdf = if (modality == MultimodalModality.PDF) {
            extractPdfStructure(verifiedBytes)
                ?.takeIf { it.fullText.isNotBlank() }
                ?: return reject(
                    attachmentId = attachmentId,
                    reason = MultimodalFailureReason.FAILED_EXTRACTION,
                    detail = "PDF text/structure extraction failed or produced no readable content"
                )
        } else {
            null
        }

        val promptWithAttachmentContext = buildGroundedPrompt(
            userPrompt = prompt,
            modality = modality,
            record = record,
            extractedPdf = extractedPdf
        )

        // A null model response becomes an empty string and is caught by the blank check below. An
        // exception is reported by its message, or by its class name if it has no message.
        val rawAnswer = try {
            modelInvoker.generateGroundedAnswer(
                modelId = capability.modelId,
                prompt = promptWithAttachmentContext,
                modality = modality,
                mimeType = record.mimeType,
                rawBytes = verifiedBytes,
                extractedPdf = extractedPdf
            ).orEmpty().trim()
        } catch (ex: Exception) {
            return reject(
                attachmentId = attachmentId,
                reason = MultimodalFailureReason.FAILED_EXTRACTION,
                detail = "Model interpretation failed: ${ex.message ?: ex::class.java.simpleName}"
            )
        }
        if (rawAnswer.isBlank()) {
            return reject(
                attachmentId = attachmentId,
                reason = MultimodalFailureReason.FAILED_EXTRACTION,
                detail = "Model returned an empty response for attachment"
            )
        }

        // Grounding check: at least one candidate token must appear in the answer, compared as a
        // case-insensitive substring. When the candidate list is empty, for example an image with
        // no hints, the check is skipped and any non-blank answer is accepted.
        val candidateTokens = buildCandidateGroundingTokens(extractedPdf = extractedPdf, expectedGroundingHints = expectedGroundingHints)
        val matchedTokens = candidateTokens.filter { token ->
            rawAnswer.contains(token, ignoreCase = true)
        }.distinct()
        if (candidateTokens.isNotEmpty() && matchedTokens.isEmpty()) {
            return reject(
                attachmentId = attachmentId,
                reason = MultimodalFailureReason.FAILED_EXTRACTION,
                detail = "Model answer was not grounded in attachment content"
            )
        }

        return MultimodalInterpretationResult.Interpreted(
            attachmentId = attachmentId,
            modality = modality,
            modelId = capability.modelId,
            answer = rawAnswer,
            groundedTokensMatched = matchedTokens,
            extractedText = extractedPdf?.fullText,
            extractedTables = extractedPdf?.tables ?: emptyList()
        )
    }

    /**
     * IMAGE is tested first, so a record of kind PDF with the MIME type "image/png" is classed as
     * IMAGE. The kind and the MIME type are each enough on their own.
     */
    private fun modalityForAttachment(record: AttachmentDto): MultimodalModality {
        return when {
            record.kind == AttachmentKindDto.IMAGE || record.kind == AttachmentKindDto.SCREENSHOT || record.mimeType.startsWith("image/") -> MultimodalModality.IMAGE
            record.kind == AttachmentKindDto.PDF || record.mimeType == "application/pdf" -> MultimodalModality.PDF
            record.mimeType.startsWith("text/") || record.mimeType == "application/json" -> MultimodalModality.TEXT
            else -> MultimodalModality.UNSUPPORTED
        }
    }

    /**
     * Status defaults to FAILED; callers pass UNAVAILABLE only for provider or model capability
     * gaps.
     */
    private fun reject(
        attachmentId: String,
        reason: MultimodalFailureReason,
        detail: String,
        status: VisionAnalysisStatus = VisionAnalysisStatus.FAILED
    ): MultimodalInterpretationResult.Rejected {
        return MultimodalInterpretationResult.Rejected(
            attachmentId = attachmentId,
            reason = reason,
            detail = detail,
            visionAnalysisStatus = status
        )
    }

    /**
     * Layout: a header line with file name, MIME type and modality, then any PDF text and tables,
     * with the question always on the last line. Tables are numbered from 1 and their cells are
     * joined with " | ".
     */
    private fun buildGroundedPrompt(
        userPrompt: String,
        modality: MultimodalModality,
        record: AttachmentDto,
        extractedPdf: ExtractedPdfContent?
    ): String {
        val context = buildString {
            appendLine("Attachment: ${record.fileName} (${record.mimeType}, modality=${modality.name})")
            if (extractedPdf != null) {
                appendLine("Extracted PDF Text:")
                appendLine(extractedPdf.fullText)
                if (extractedPdf.tables.isNotEmpty()) {
                    appendLine("Extracted PDF Tables:")
                    extractedPdf.tables.forEachIndexed { index, rows ->
                        appendLine("Table ${index + 1}:")
                        rows.forEach { row ->
                            appendLine(row.joinToString(" | "))
                        }
                    }
                }
            }
            appendLine("Question: $userPrompt")
        }
        return context
    }

    /**
     * Caller hints take precedence over PDF text. If every hint is blank, the result is an empty
     * list and there is no fallback to PDF tokens, so the grounding check is skipped.
     */
    private fun buildCandidateGroundingTokens(
        extractedPdf: ExtractedPdfContent?,
        expectedGroundingHints: List<String>
    ): List<String> {
        if (expectedGroundingHints.isNotEmpty()) {
            return expectedGroundingHints.map { it.trim() }.filter { it.isNotEmpty() }
        }

        // Splits on any character other than letters, digits, dot, underscore and hyphen, then
        // drops tokens shorter than 4. For example, "Q3 revenue: 4.2M" gives "Q3", "revenue" and
        // "4.2M", and keeps "revenue" and "4.2M".
        val fromPdf = extractedPdf?.fullText
            ?.split(Regex("[^A-Za-z0-9._-]+"))
            ?.map { it.trim() }
            ?.filter { it.length >= 4 }
            ?.distinct()
            .orEmpty()
        return fromPdf
    }

    companion object {
        fun extractPdfStructure(bytes: ByteArray): ExtractedPdfContent? {
            // ISO-8859-1 maps each byte to exactly one char, so stream contents survive the
            // conversion back to bytes before inflation.
            val latin = String(bytes, Charsets.ISO_8859_1).trimStart()
            val looksLikePdf = latin.startsWith("%PDF-") && latin.contains("%%EOF")
            if (!looksLikePdf) return null

            val streamSegments = mutableListOf<String>()
            // The lazy match pairs each "stream" with the nearest following "endstream".
            val streamRegex = Regex("stream\\r?\\n([\\s\\S]*?)\\r?\\nendstream")
            // Counts the decoded characters from successful inflations. Once the count reaches the
            // cap, later streams are kept raw and are not inflated.
            var inflatedTotal = 0L
            streamRegex.findAll(latin).forEach { match ->
                val segment = match.groupValues[1]
                // Streams may be deflate-compressed; fall back to the raw segment otherwise
                val inflated = if (inflatedTotal < MAX_INFLATED_BYTES) {
                    tryInflate(segment.toByteArray(Charsets.ISO_8859_1))
                } else {
                    null
                }
                if (inflated != null) {
                    inflatedTotal += inflated.length
                }
                val decoded = inflated ?: segment
                streamSegments += decoded
            }

            // With no streams found, the whole file text is searched for string literals.
            val textSegments = if (streamSegments.isNotEmpty()) {
                streamSegments.joinToString(separator = "\n")
            } else {
                latin
            }

            // Matches PDF string literals "(...)" optionally followed by a text-showing operator
            val literalTextRegex = Regex("\\(([^()\\\\]*(?:\\\\.[^()\\\\]*)*)\\)\\s*(?:Tj|'|\"|\\])?")
            val lines = mutableListOf<String>()
            literalTextRegex.findAll(textSegments).forEach { match ->
                val raw = match.groupValues[1]
                val normalized = raw
                    .replace("\\n", "\n")
                    .replace("\\r", "\r")
                    .replace("\\t", "\t")
                    .replace("\\(", "(")
                    .replace("\\)", ")")
                    .replace("\\\\", "\\")
                    .trim()
                // A literal is kept only if it has at least one letter or digit. Multi-line
                // literals are split into trimmed, non-blank lines.
                if (normalized.isNotBlank() && normalized.any { it.isLetterOrDigit() }) {
                    normalized.lines().map { it.trim() }.filter { it.isNotBlank() }.forEach(lines::add)
                }
            }

            if (lines.isEmpty()) {
                return null
            }

            // A line counts as a section heading if it starts with "#", ends with ":", or is all
            // upper case with a letter and a length of 3 to 80. For example, "TOTALS" qualifies.
            val sections = lines.filter { line ->
                line.startsWith("#") ||
                    line.endsWith(":") ||
                    (line == line.uppercase() && line.any(Char::isLetter) && line.length in 3..80)
            }

            val tables = mutableListOf<List<List<String>>>()
            var currentTable = mutableListOf<List<String>>()
            // Consecutive lines with at least two cells form one table, and any line with fewer
            // cells closes it. For example, "Item | Qty", "Pen | 2", "Notes" gives one table with
            // two rows.
            lines.forEach { line ->
                val cells = when {
                    line.contains("|") -> line.split("|").map { it.trim() }.filter { it.isNotEmpty() }
                    line.contains("\t") -> line.split("\t").map { it.trim() }.filter { it.isNotEmpty() }
                    line.contains(Regex("\\s{2,}")) -> line.split(Regex("\\s{2,}")).map { it.trim() }.filter { it.isNotEmpty() }
                    else -> emptyList()
                }
                if (cells.size >= 2) {
                    currentTable += cells
                } else if (currentTable.isNotEmpty()) {
                    // The rows are copied before the builder is replaced, so each stored table
                    // stays independent.
                    tables += currentTable.toList()
                    currentTable = mutableListOf()
                }
            }
            // Flushes a table that runs to the last line.
            if (currentTable.isNotEmpty()) {
                tables += currentTable.toList()
            }

            return ExtractedPdfContent(
                fullText = lines.joinToString(separator = "\n"),
                sections = sections,
                tables = tables
            )
        }

        /**
         * The 32 MiB cap bounds a single stream's inflated output and also the running total that
         * decides whether more streams are inflated.
         */
        private const val MAX_INFLATED_BYTES = 32 * 1024 * 1024

        /**
         * The default Inflater expects zlib-wrapped data. Data that is not zlib raises an
         * exception and yields null, as does empty output. Output is decoded as UTF-8.
         */
        private fun tryInflate(bytes: ByteArray): String? {
            val inflater = Inflater()
            return try {
                inflater.setInput(bytes)
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                // The loop also stops when the inflater needs more input, which means the segment
                // was truncated.
                while (!inflater.finished() && !inflater.needsInput() && output.size() < MAX_INFLATED_BYTES) {
                    val n = inflater.inflate(buffer)
                    // A zero return, such as when a preset dictionary is required, ends the loop
                    // instead of spinning.
                    if (n <= 0) {
                        break
                    }
                    // Truncates the last chunk so the output never exceeds the cap.
                    output.write(buffer, 0, minOf(n, MAX_INFLATED_BYTES - output.size()))
                }
                if (output.size() > 0) output.toString(Charsets.UTF_8.name()) else null
            } catch (_: Exception) {
                null
            } finally {
                // Releases the inflater's native zlib memory on every path, including failures.
                inflater.end()
            }
        }
    }
}
