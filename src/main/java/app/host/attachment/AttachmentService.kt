/*
 * Validates, stores and serves files attached to conversations, and runs optional image analysis
 * on them. An upload passes through name cleaning, an extension block list, extra checks for
 * CSV/Markdown text, size limits, signature-based MIME detection and SVG scrubbing. The bytes are
 * then written under their SHA-256 hex name via a temp file and a move, and a repository row is
 * inserted, with lifecycle events broadcast along the way. Every read goes through get, which
 * hides rows from other conversations; readVerifiedBytes also rechecks stored size and hash before
 * returning content. analyze records WAITING, then LOCAL, CLOUD, FAILED or UNAVAILABLE, and
 * broadcasts matching events.
 */
package app.host.attachment

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.AttachmentRepository
import app.host.persistence.ConversationRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AttachmentDto
import app.shared.contracts.http.AttachmentKindDto
import app.shared.contracts.http.AttachmentStateDto
import app.shared.contracts.http.VisionAnalysisStatus
import kotlinx.datetime.Clock
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import kotlin.io.path.exists
import kotlin.io.path.inputStream

/**
 * Secure, local-first attachment lifecycle service.
 *
 * Invariants enforced here:
 *  - MIME whitelist using ACTUAL file-signature sniffing, not just extensions
 *  - Executable/dangerous files blocked
 *  - Max file size enforced before any persistence
 *  - Images/screenshots classified separately and optionally converted to thumbnails
 *  - Upload progress is ephemeral until persisted AttachmentReady
 *  - Attachment ids scoped to conversationId on every read
 *  - Analysis provenance contract: {isLocal, modelId, modelName}
 *  - Symlink attacks and path-traversal rejected
 */
class AttachmentService(
    private val repository: AttachmentRepository,
    private val conversationRepository: ConversationRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val attachmentDir: String,
    private val userId: () -> String = { "user-local" },
) {

    // Limits and error codes for CSV/Markdown uploads; 2L * 1024 * 1024 is 2,097,152 bytes.
    companion object {
        const val MAX_LOCAL_TEXT_ATTACHMENT_BYTES: Long = 2L * 1024L * 1024L
        const val ATTACHMENT_TOO_LARGE_FOR_LOCAL_MODEL_CODE: String = "ATTACHMENT_TOO_LARGE_FOR_LOCAL_MODEL"
        const val INVALID_TEXT_ATTACHMENT_CODE: String = "INVALID_TEXT_ATTACHMENT"
        const val EMPTY_TEXT_ATTACHMENT_CODE: String = "EMPTY_TEXT_ATTACHMENT"

        /**
         * True when the trimmed, lowercased name ends in .csv, .md or .markdown, or the declared
         * MIME before any ';' parameter is a CSV/Markdown type. Example: "text/csv; charset=utf-8"
         * normalizes to "text/csv". A null MIME becomes the empty string, so only the name
         * decides.
         */
        fun isLocalGroundingTextCandidate(fileName: String, declaredMimeType: String?): Boolean {
            val lowerName = fileName.trim().lowercase()
            val normalizedMime = declaredMimeType?.substringBefore(';')?.trim()?.lowercase().orEmpty()
            return lowerName.endsWith(".csv") ||
                lowerName.endsWith(".md") ||
                lowerName.endsWith(".markdown") ||
                normalizedMime in setOf("text/csv", "application/csv", "text/markdown", "text/x-markdown")
        }
    }

    // General limit of 26,214,400 bytes, checked after the tighter text limit.
    val maxBytes: Long = 25L * 1024L * 1024L
    val maxLocalTextBytes: Long = MAX_LOCAL_TEXT_ATTACHMENT_BYTES

    /** Whitelist of allowed MIME types. Any other result → rejected. */
    private val allowedMime = setOf(
        "image/png", "image/jpeg", "image/gif", "image/webp", "image/svg+xml",
        "text/plain", "text/markdown", "text/csv", "application/json",
        "application/pdf",
        "application/octet-stream",
    )

    /** Extensions that are ALWAYS blocked regardless of declared MIME. */
    private val blockedExtensions = setOf("exe", "bat", "cmd", "sh", "com", "scr", "msi", "app")

    // Each failure returns Rejected without throwing. Checks that run before the created event is
    // published leave no event and no file behind.
    fun upload(conversationId: String, fileName: String, declaredMimeType: String, bytes: ByteArray): UploadResult {
        // Checked first, so an unknown conversation never reaches storage or events.
        if (!conversationRepository.conversationExists(conversationId)) {
            return UploadResult.Rejected("conversation not found")
        }

        val normalizedName = sanitizeFileName(fileName)
        // Blank when cleaning strips everything, e.g. a name made only of '?' characters.
        if (normalizedName.isBlank()) return UploadResult.Rejected("filename is invalid")

        // Extension-based block regardless of declared MIME
        if (isBlockedExtension(normalizedName)) return UploadResult.Rejected("file type is not allowed")

        // The cut happens after the extension check, and this trimmed name is the one stored and
        // shown.
        val safeName = normalizedName.take(180)
        val isLocalTextCandidate = isLocalGroundingTextCandidate(safeName, declaredMimeType)

        if (isLocalTextCandidate) {
            // Runs before validateLocalTextBytes so an empty text file gets the EMPTY code rather
            // than INVALID.
            if (bytes.isEmpty()) {
                return UploadResult.Rejected(
                    reason = "Attachment $safeName is empty. Upload a non-empty UTF-8 .csv or .md file.",
                    code = EMPTY_TEXT_ATTACHMENT_CODE,
                    statusCode = 422,
                )
            }
            // Runs before the general maxBytes check, so a 3 MiB .csv gets 413 with the
            // local-model code instead of the generic 400.
            if (bytes.size > maxLocalTextBytes) {
                return UploadResult.Rejected(
                    reason = "Attachment $safeName exceeds the 2 MiB local model grounding limit.",
                    code = ATTACHMENT_TOO_LARGE_FOR_LOCAL_MODEL_CODE,
                    statusCode = 413,
                )
            }
            // A non-null Rejected returns straight out of upload; null lets the upload continue.
            validateLocalTextBytes(safeName, bytes)?.let { return it }
        }

        // Size check BEFORE any persistence
        if (bytes.size > maxBytes) return UploadResult.Rejected("upload exceeds size limit")

        // Generated only after all pre-storage checks pass, so rejected uploads never get an id.
        val attachmentId = "att-${UUID.randomUUID()}"

        // Real MIME sniffing — magic bytes
        val sniffed = sniffMime(bytes, safeName, declaredMimeType)
            ?: return UploadResult.Rejected("MIME type could not be determined or is unsupported")

        // Final gate on whatever sniffMime produced.
        if (sniffed !in allowedMime) return UploadResult.Rejected("MIME type $sniffed is not allowed")

        // SVG sanitization: strip scripts and event handlers
        val storedBytes = if (sniffed == "image/svg+xml") sanitizeSvg(bytes) else bytes

        // Rechecked because sanitizeSvg can change the length; for example, each handler rename to
        // "data-removed=" makes the text longer.
        if (storedBytes.size > maxBytes) return UploadResult.Rejected("upload exceeds size limit")

        // Emit upload lifecycle event (ephemeral until persisted)
        publishEvent(EventEnvelope(EventType.ATTACHMENT_UPLOAD_CREATED, now(),
            EventPayload.AttachmentUploadCreated(attachmentId, conversationId, safeName)))

        // Content-addressed name: two uploads with identical bytes share one file on disk but get
        // separate rows and ids.
        val sha = sha256(storedBytes).lowercase()
        // Use SHA256 as stored filename to prevent collisions and path traversal
        val storedName = "$sha"
        val kind = kindFor(safeName, sniffed)

        // The name is 64 hex characters, so it cannot contain separators or dot segments.
        val target = Paths.get(attachmentDir, storedName)

        // Any exception here publishes ATTACHMENT_FAILED, closing the lifecycle opened by the
        // created event, and returns a generic reason.
        try {
            // Must run first so target.parent exists for createTempFile.
            ensureStoreDir()
            rejectPathEscape(target)
            rejectSymlink(target)
            // Reads up to size + 1 bytes so a longer file fails the comparison. Example: storing
            // 10 bytes over an 11-byte file reads 11 bytes, contentEquals is false, and the file
            // is rewritten.
            val existingMatches = target.exists(LinkOption.NOFOLLOW_LINKS) && target.inputStream(LinkOption.NOFOLLOW_LINKS).use { input ->
                input.readNBytes(storedBytes.size + 1).contentEquals(storedBytes)
            }
            if (!existingMatches) {
                // The temp file is created in the same directory so ATOMIC_MOVE stays on one file
                // system and readers never see a half-written target.
                val pending = Files.createTempFile(target.parent, "upload-", ".tmp")
                try {
                    Files.write(pending, storedBytes)
                    // REPLACE_EXISTING lets a mismatching file at the hash name be overwritten.
                    Files.move(pending, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                } finally {
                    // After a successful move this finds nothing to delete; after a failed write
                    // or move it removes the leftover temp file.
                    Files.deleteIfExists(pending)
                }
            }
        } catch (e: Exception) {
            // The exception text goes only into the broadcast event; the caller gets "storage
            // failed".
            publishFailed(attachmentId, conversationId, "storage failed: ${e.message}")
            return UploadResult.Rejected("storage failed")
        }

        // Generate thumbnail for images
        var hasThumb = false
        var width: Int? = null
        var height: Int? = null
        // SVG is excluded. A thumbnail is attempted only when ImageIO can read the dimensions.
        if (kind in setOf(AttachmentKindDto.IMAGE, AttachmentKindDto.SCREENSHOT) && sniffed != "image/svg+xml") {
            val dims = imageDimensions(storedBytes, sniffed)
            if (dims != null) {
                width = dims.first; height = dims.second
                // Re-reads the file just written at target rather than the in-memory bytes.
                hasThumb = writeThumbnail(target, sniffed)
            }
        }

        // Written directly as READY; userId() is evaluated once per upload.
        val stored = AttachmentRepository.StoredAttachment(
            id = attachmentId, conversationId = conversationId, kind = kind,
            fileName = safeName, storedName = storedName, mimeType = sniffed,
            sizeBytes = storedBytes.size.toLong(), sha256 = sha,
            widthPx = width, heightPx = height, hasThumbnail = hasThumb,
            state = AttachmentStateDto.READY, userId = userId(), createdAt = now(),
        )
        repository.insert(stored)

        // messageId is null because linking happens later through linkToMessage.
        publishEvent(EventEnvelope(EventType.ATTACHMENT_READY, now(),
            EventPayload.AttachmentReady(attachmentId, conversationId, messageId = null, sha256 = sha, thumbnailAvailable = hasThumb)))

        // Returns the repository's own view of the row; if it cannot be read back, the file and
        // insert are not undone.
        val dto = repository.byId(attachmentId)
        return if (dto != null) UploadResult.Ready(dto) else UploadResult.Rejected("persistence failed")
    }

    // ── CRUD ──────────────────────────────────────────────────────────────────

    /** Scoped get: rejects attachment ids from a different conversation. */
    fun get(attachmentId: String, conversationId: String): AttachmentDto? {
        // Returns null both for unknown ids and for ids in another conversation, so callers cannot
        // tell the two apart.
        val dto = repository.byId(attachmentId) ?: return null
        return if (dto.conversationId == conversationId) dto else null
    }

    // Delegates scoping to the repository query.
    fun listForConversation(conversationId: String): List<AttachmentDto> =
        repository.forConversation(conversationId)

    // Returns a handle only when the hash-named file exists and is not a symbolic link. The
    // content is not read here; readVerifiedBytes is the method that checks it.
    fun bytesFile(attachmentId: String, conversationId: String): File? {
        val a = get(attachmentId, conversationId) ?: return null
        val f = Paths.get(attachmentDir, a.sha256).toFile()
        return if (f.exists() && !java.nio.file.Files.isSymbolicLink(f.toPath())) f else null
    }

    fun readVerifiedBytes(attachmentId: String, conversationId: String): ByteArray? {
        val attachment = get(attachmentId, conversationId) ?: return null
        // Size must be within 0..maxBytes and the hash exactly 64 lowercase hex characters before
        // either is used to build a path or a buffer size.
        if (attachment.sizeBytes !in 0L..maxBytes || !contentHashFormat.matches(attachment.sha256)) {
            throw AttachmentContentException("stored attachment metadata is invalid")
        }
        // The file name comes only from the validated hash.
        val target = Paths.get(attachmentDir, attachment.sha256)
        try {
            rejectPathEscape(target)
            rejectSymlink(target)
        } catch (e: IllegalArgumentException) {
            // Path-check failures are rethrown as the content exception that analyze maps to a
            // readable reason.
            throw AttachmentContentException("attachment storage path is unsafe")
        }
        // Reads one byte past the expected size. Example: sizeBytes 100 against a 150-byte file
        // reads 101 bytes and fails the size check. toInt is bounded by the maxBytes check above.
        val content = target.inputStream(LinkOption.NOFOLLOW_LINKS).use { it.readNBytes(attachment.sizeBytes.toInt() + 1) }
        // The recomputed hex is lowercase, as stored by upload, so a plain string comparison is
        // enough.
        if (content.size.toLong() != attachment.sizeBytes || sha256(content) != attachment.sha256) {
            throw AttachmentContentException("stored attachment content does not match its uploaded size and hash")
        }
        // Content matches the size and hash recorded at upload.
        return content
    }

    // Deletes only the row; the hash-named file and thumbnail stay on disk, where other rows may
    // still point at them.
    fun remove(attachmentId: String, conversationId: String): Boolean {
        val a = get(attachmentId, conversationId) ?: return false
        repository.delete(attachmentId)
        publishEvent(EventEnvelope(EventType.ATTACHMENT_REMOVED, now(),
            EventPayload.AttachmentRemoved(attachmentId, a.conversationId)))
        return true
    }

    /**
     * Links attachment to an existing message AND scopes to same conversation.
     * Returns false (and does NOT link) if attachment belongs to another conversation.
     */
    fun linkToMessage(attachmentId: String, conversationId: String, messageId: String): Boolean {
        // Order: attachment scoped to the conversation, message exists, message in the same
        // conversation, attachment READY.
        val a = get(attachmentId, conversationId) ?: return false
        val message = conversationRepository.messageById(messageId) ?: return false
        if (message.conversationId != conversationId) return false
        if (a.state != AttachmentStateDto.READY) return false
        // Persist: also update message_id in the attachment row via repository
        if (a.messageId != null && a.messageId != messageId) return false
        // True only when exactly one row was updated.
        return repository.linkToMessage(attachmentId, messageId) == 1
    }

    // ── Analysis ──────────────────────────────────────────────────────────────

    sealed class AnalyzeResult {
        /**
         * Carries the caption together with the provenance fields described in the analyze
         * contract.
         */
        data class Completed(val caption: String, val isLocal: Boolean, val modelId: String, val modelName: String) : AnalyzeResult()
        /**
         * Returned when no adapter is given or it lacks vision support.
         */
        data object Unavailable : AnalyzeResult()
        /**
         * Carries the same reason string that is broadcast and used with FAILED.
         */
        data class Failed(val reason: String) : AnalyzeResult()
        /**
         * Returned before any status or event change, for missing, foreign or non-image
         * attachments.
         */
        data class Rejected(val reason: String) : AnalyzeResult()
    }

    /**
     * Vision analysis of an image attachment.
     *
     * Provenance contract:
     * - When [vision] supports vision, it analyzes the verified image bytes and the
     *   stored status is LOCAL or CLOUD depending on whether the adapter is local.
     * - isLocal, modelId and modelName are recorded and returned with the result.
     * - Events carry this metadata so the UI can display accurate provenance.
     * - Without a vision-capable adapter the analysis is marked unavailable.
     */
    fun analyze(
        attachmentId: String,
        conversationId: String,
        vision: VisionAdapter? = null,
    ): AnalyzeResult {
        // No status is written and no event is sent on this path.
        val a = get(attachmentId, conversationId) ?: return AnalyzeResult.Rejected("attachment not found")
        if (a.kind !in setOf(AttachmentKindDto.IMAGE, AttachmentKindDto.SCREENSHOT)) {
            return AnalyzeResult.Rejected("only image attachments can be analyzed")
        }

        // Use the configured vision adapter when it supports vision
        if (vision != null && vision.supportsVision) {
            // The started event goes out before WAITING is recorded, and both happen before any
            // bytes are read.
            publishEvent(EventEnvelope(EventType.ATTACHMENT_ANALYSIS_STARTED, now(),
                EventPayload.AttachmentAnalysisStarted(attachmentId, conversationId, vision.isLocal, vision.modelId)))
            // WAITING clears any earlier model fields.
            repository.updateVisionAnalysis(attachmentId, VisionAnalysisStatus.WAITING, null, null, null)
            return try {
                // Null only if the row disappears between get and this call; that case is turned
                // into the content exception so the catch handles it.
                val imageBytes = readVerifiedBytes(attachmentId, conversationId)
                    ?: throw AttachmentContentException("attachment bytes not found")
                val prompt = "Describe this image concisely and honestly."
                // The caption is returned to the caller but not passed to updateVisionAnalysis.
                val caption = vision.analyzeImage(prompt, imageBytes, a.mimeType)
                val vaStatus = if (vision.isLocal) VisionAnalysisStatus.LOCAL
                               else VisionAnalysisStatus.CLOUD
                repository.updateVisionAnalysis(attachmentId, vaStatus, vision.modelId, vision.modelName,
                    vision.isLocal)
                // An unlinked attachment sends an empty messageId.
                publishEvent(EventEnvelope(EventType.ATTACHMENT_ANALYSIS_COMPLETED, now(),
                    EventPayload.AttachmentAnalysisCompleted(attachmentId, conversationId, vision.isLocal,
                        vision.modelId, vision.modelName, a.messageId ?: "")))
                AnalyzeResult.Completed(caption, vision.isLocal, vision.modelId, vision.modelName)
            } catch (e: Exception) {
                // IOException text is replaced by a fixed message; content exceptions and other
                // exceptions pass their own messages, with fallbacks when those are null.
                val sanitizedReason = when (e) {
                    is AttachmentContentException -> e.message ?: "attachment content is invalid"
                    is java.io.IOException -> "attachment analysis could not be completed"
                    else -> e.message ?: "analysis failed"
                }
                // On failure the model fields are cleared, as with WAITING.
                repository.updateVisionAnalysis(attachmentId, VisionAnalysisStatus.FAILED, null, null, null)
                publishEvent(EventEnvelope(EventType.ATTACHMENT_ANALYSIS_FAILED, now(),
                    EventPayload.AttachmentAnalysisFailed(attachmentId, conversationId, sanitizedReason)))
                AnalyzeResult.Failed(sanitizedReason)
            }
        }

        // No vision-capable adapter configured
        repository.updateVisionAnalysis(attachmentId, VisionAnalysisStatus.UNAVAILABLE, null, null, null)
        // UNAVAILABLE was written on the line above, so a repeat call overwrites any earlier
        // result.
        return AnalyzeResult.Unavailable
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun ensureStoreDir() {
        // The mkdirs result is not checked; a directory that still does not exist makes
        // createTempFile throw inside upload's catch.
        val dir = File(attachmentDir)
        if (!dir.exists()) dir.mkdirs()
    }

    // Keeps only the last path segment, removes ".." sequences, then keeps letters, digits and
    // ".-_ ". Example: "..\dir\a<b>.txt" becomes "../dir/a<b>.txt", then "a<b>.txt", then
    // "ab.txt".
    private fun sanitizeFileName(name: String): String =
        name.replace("\\", "/").substringAfterLast("/")
            .replace("..", "")
            .filter { it.isLetterOrDigit() || it in ".-_ " }
            .trim()

    // Uses the part after the last dot, lowercased: "setup.tar.EXE" gives "exe" and is blocked. A
    // name without a dot gives "" and passes.
    private fun isBlockedExtension(name: String): Boolean {
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in blockedExtensions
    }

    /**
     * Real MIME sniffing via magic bytes (file signatures).
     * Returns null if signature cannot be determined.
     */
    private fun sniffMime(bytes: ByteArray, name: String, declared: String): String? {
        // CSV and Markdown are decided first by name or declared MIME and never fall through to
        // the generic sniffing below.
        val ext = name.substringAfterLast('.', "").lowercase()
        val normalizedDeclared = declared.substringBefore(';').trim().lowercase()
        // Returns text/csv only for NUL-free valid UTF-8 with no known binary header; otherwise
        // null, which upload rejects.
        if (ext == "csv" || normalizedDeclared in setOf("text/csv", "application/csv")) {
            return "text/csv".takeIf {
                isValidUtf8WithoutNuls(bytes) && sniffBinarySignature(bytes) == null
            }
        }
        if (ext in setOf("md", "markdown") || normalizedDeclared in setOf("text/markdown", "text/x-markdown")) {
            return "text/markdown".takeIf {
                isValidUtf8WithoutNuls(bytes) && sniffBinarySignature(bytes) == null
            }
        }

        // Signature and content checks come before extension hints, so a .txt file with a PDF
        // header is classified as application/pdf.
        val sig = sniffFromSignature(bytes)
        if (sig != null) return sig
        // Fall back to extension hint for text types
        if (ext == "svg") return "image/svg+xml"
        if (ext == "json") return "application/json"
        if (ext == "txt") return "text/plain"
        // Return declared if in whitelist
        if (normalizedDeclared in allowedMime) return normalizedDeclared
        return null
    }

    // Check order sets the error code: NUL bytes, binary headers, invalid UTF-8, then
    // whitespace-only. All return 422.
    private fun validateLocalTextBytes(safeName: String, bytes: ByteArray): UploadResult.Rejected? {
        if (bytes.any { it == 0.toByte() }) {
            return UploadResult.Rejected(
                reason = "Attachment $safeName contains binary NUL bytes and cannot be grounded as UTF-8 text.",
                code = INVALID_TEXT_ATTACHMENT_CODE,
                statusCode = 422,
            )
        }
        if (sniffBinarySignature(bytes) != null) {
            return UploadResult.Rejected(
                reason = "Attachment $safeName contains binary file headers and is not valid UTF-8 .csv or .md text.",
                code = INVALID_TEXT_ATTACHMENT_CODE,
                statusCode = 422,
            )
        }
        if (!isValidUtf8WithoutNuls(bytes)) {
            return UploadResult.Rejected(
                reason = "Attachment $safeName is not valid UTF-8 text. Save the file as UTF-8 and upload again.",
                code = INVALID_TEXT_ATTACHMENT_CODE,
                statusCode = 422,
            )
        }
        // The byte-order mark is removed first, so a file holding only a BOM and spaces counts as
        // empty.
        val decoded = String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
        if (decoded.isBlank()) {
            return UploadResult.Rejected(
                reason = "Attachment $safeName contains only whitespace. Upload a non-empty UTF-8 .csv or .md file.",
                code = EMPTY_TEXT_ATTACHMENT_CODE,
                statusCode = 422,
            )
        }
        return null
    }

    // Like sniffFromSignature but also detects ZIP and has no text fallbacks. It is used only to
    // reject text that carries a binary header.
    private fun sniffBinarySignature(bytes: ByteArray): String? {
        // Input under four bytes is treated as having no signature.
        if (bytes.size < 4) return null
        return when {
            bytes.matchesSignature(0, 0x89, 0x50, 0x4E, 0x47) -> "image/png"
            bytes.matchesSignature(0, 0xFF, 0xD8, 0xFF) -> "image/jpeg"
            bytes.matchesSignature(0, 0x47, 0x49, 0x46, 0x38) -> "image/gif"
            bytes.matchesSignature(0, 0x25, 0x50, 0x44, 0x46) -> "application/pdf"
            // WebP needs at least 12 bytes: the container signature at offset 0 and the format
            // signature at offset 8.
            bytes.matchesSignature(0, 0x52, 0x49, 0x46, 0x46) && bytes.size >= 12 && bytes.matchesSignature(8, 0x57, 0x45, 0x42, 0x50) -> "image/webp"
            bytes.matchesSignature(0, 0x50, 0x4B, 0x03, 0x04) || bytes.matchesSignature(0, 0x50, 0x4B, 0x05, 0x06) -> "application/zip"
            else -> null
        }
    }

    // NUL is rejected separately because the UTF-8 decoder accepts it as a valid character.
    private fun isValidUtf8WithoutNuls(bytes: ByteArray): Boolean {
        if (bytes.any { it == 0.toByte() }) return false
        val decoder = Charsets.UTF_8.newDecoder().apply {
            onMalformedInput(CodingErrorAction.REPORT)
            onUnmappableCharacter(CodingErrorAction.REPORT)
        }
        // With REPORT, malformed input makes decode throw; runCatching turns that into false.
        return runCatching { decoder.decode(ByteBuffer.wrap(bytes)); true }.getOrDefault(false)
    }

    // Returns false instead of throwing when the array is too short. Bytes are masked with 0xFF
    // because Kotlin Byte is signed: byte -1 becomes 255 and matches 0xFF.
    private fun ByteArray.matchesSignature(offset: Int, vararg expected: Int): Boolean {
        if (size < offset + expected.size) return false
        return expected.indices.all { (this[offset + it].toInt() and 0xFF) == expected[it] }
    }

    // Checks binary signatures first, then text fallbacks in order: SVG, JSON, plain text.
    private fun sniffFromSignature(bytes: ByteArray): String? {
        if (bytes.size < 4) return null
        return when {
            bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() && bytes[2] == 0x4E.toByte() && bytes[3] == 0x47.toByte() -> "image/png"
            bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> "image/jpeg"
            bytes[0] == 0x47.toByte() && bytes[1] == 0x49.toByte() && bytes[2] == 0x46.toByte() && bytes[3] == 0x38.toByte() -> "image/gif"
            bytes[0] == 0x25.toByte() && bytes[1] == 0x50.toByte() && bytes[2] == 0x44.toByte() && bytes[3] == 0x46.toByte() -> "application/pdf"
            bytes[0] == 0x52.toByte() && bytes[1] == 0x49.toByte() && bytes[2] == 0x46.toByte() && bytes[3] == 0x46.toByte() &&
                bytes.size >= 12 && bytes[8] == 0x57.toByte() && bytes[9] == 0x45.toByte() && bytes[10] == 0x42.toByte() && bytes[11] == 0x50.toByte() -> "image/webp"
            else -> {
                // SVG: text file starting with <?xml or <svg
                val textStart = String(bytes.copyOfRange(0, minOf(5, bytes.size)))
                // Looks only at the first five bytes decoded as UTF-8, so leading whitespace or a
                // BOM prevents an SVG match.
                if (textStart.startsWith("<?xml") || textStart.startsWith("<svg")) return "image/svg+xml"
                // JSON
                if (bytes.size >= 4 && bytes[0] == '{'.code.toByte()) return "application/json"
                // Plain text heuristic: mostly printable ASCII
                if (isPrintableText(bytes)) return "text/plain"
                // Null sends sniffMime on to its extension and declared-type fallbacks.
                null
            }
        }
    }

    // Counts tab, line feed, carriage return and printable ASCII in the first 512 bytes. Uses
    // integer percent: 461 of 512 gives 90 and passes; 460 gives 89 and fails.
    private fun isPrintableText(bytes: ByteArray): Boolean {
        val sample = minOf(bytes.size, 512)
        var printable = 0
        for (i in 0 until sample) {
            val b = bytes[i].toInt() and 0xFF
            if (b == 0x09 || b == 0x0A || b == 0x0D || b in 0x20..0x7E) printable++
        }
        // An empty sample is never text.
        return sample > 0 && printable * 100 / sample >= 90
    }

    // Any image/png, or any image whose name ends in .png, is a screenshot. Example: a JPEG named
    // "photo.png" is SCREENSHOT, a JPEG named "photo.jpg" is IMAGE. application/json and
    // application/octet-stream fall to BINARY.
    private fun kindFor(name: String, mime: String): AttachmentKindDto {
        val ext = name.substringAfterLast('.', "").lowercase()
        return when {
            mime.startsWith("image/") && (ext == "png" || mime == "image/png") -> AttachmentKindDto.SCREENSHOT
            mime.startsWith("image/") -> AttachmentKindDto.IMAGE
            // The extension alone is enough here, so "notes.pdf" sniffed as text/plain is classed
            // as PDF.
            mime == "application/pdf" || ext == "pdf" -> AttachmentKindDto.PDF
            mime.startsWith("text/") -> AttachmentKindDto.FILE
            else -> AttachmentKindDto.BINARY
        }
    }

    // Reads only header dimensions of image index 0 through the first matching ImageIO reader. Any
    // failure, or no reader, yields null and therefore no thumbnail.
    private fun imageDimensions(bytes: ByteArray, mime: String): Pair<Int, Int>? {
        return try {
            val input = javax.imageio.ImageIO.createImageInputStream(ByteArrayInputStream(bytes)) ?: return null
            input.use { stream ->
                val reader = javax.imageio.ImageIO.getImageReaders(stream).asSequence().firstOrNull() ?: return null
                try {
                    reader.input = stream
                    Pair(reader.getWidth(0), reader.getHeight(0))
                } finally {
                    // Disposing the reader in finally releases it even when getWidth or getHeight
                    // throws.
                    reader.dispose()
                }
            }
        } catch (e: Exception) { null }
    }

    /** Writes a max 256px thumbnail alongside the stored file. */
    private fun writeThumbnail(source: Path, mime: String): Boolean {
        // Scales to fit 256×256 without enlarging. Example: 1024×512 gives scale 0.25 and 256×128;
        // 100×50 stays the same; 2000×1 gives a height of 0, which coerceAtLeast raises to 1.
        return try {
            val img = javax.imageio.ImageIO.read(source.toFile()) ?: return false
            val max = 256
            val scale = minOf(max.toDouble() / img.width, max.toDouble() / img.height, 1.0)
            val w = (img.width * scale).toInt().coerceAtLeast(1)
            val h = (img.height * scale).toInt().coerceAtLeast(1)
            // TYPE_INT_RGB has no alpha channel, so transparent areas are not kept.
            val thumb = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB)
            val g = thumb.createGraphics()
            g.drawImage(img, 0, 0, w, h, null)
            g.dispose()
            // Named "<hash>-thumb.png" next to the original, so identical uploads share one
            // thumbnail.
            val thumbFile = Paths.get(attachmentDir, "${source.fileName}-thumb.png")
            javax.imageio.ImageIO.write(thumb, "png", thumbFile.toFile())
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to yield
            // false.
            true
        } catch (e: Exception) { false } catch (e: OutOfMemoryError) { false }
    }

    /** SVG sanitization: remove script and event handler attributes. */
    private fun sanitizeSvg(bytes: ByteArray): ByteArray {
        // Self-closing script and foreignObject tags are removed before the paired forms, so a
        // lazy paired match cannot start at a self-closing tag. Handler attributes become
        // "data-removed=" and "javascript:" becomes "removed:". Decoding and encoding use Kotlin's
        // UTF-8 default.
        val text = String(bytes)
            .replace("<script\\b[^>]*/>".toRegex(RegexOption.IGNORE_CASE), "")
            .replace("<foreignObject\\b[^>]*/>".toRegex(RegexOption.IGNORE_CASE), "")
            .replace("<foreignObject\\b.*?</foreignObject\\s*>".toRegex(setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)), "")
            .replace("<script.*?</script>".toRegex(setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)), "")
            .replace("on[a-z]+\\s*=".toRegex(RegexOption.IGNORE_CASE), "data-removed=")
            .replace("javascript:".toRegex(RegexOption.IGNORE_CASE), "removed:")
        return text.toByteArray()
    }

    /** Rejects any target that resolves outside the allowed attachmentDir. */
    private fun rejectPathEscape(target: Path) {
        // Both sides are made absolute and normalized. Path.startsWith compares whole name
        // elements, so "/data/att2/x" does not start with "/data/att".
        val base = Paths.get(attachmentDir).toAbsolutePath().normalize()
        val resolved = target.toAbsolutePath().normalize()
        if (!resolved.startsWith(base)) throw IllegalArgumentException("path traversal rejected")
    }

    /** Rejects symlinks in the target path or its parent directory. */
    private fun rejectSymlink(target: Path) {
        // Checks only the target and its direct parent, not higher ancestors.
        if (Files.isSymbolicLink(target)) throw IllegalArgumentException("symlink escape rejected")
        val parent = target.parent
        // A relative target with no parent skips the second check.
        if (parent != null && Files.isSymbolicLink(parent)) throw IllegalArgumentException("symlink escape rejected")
    }

    private fun sha256(bytes: ByteArray): String {
        // 32 digest bytes give 64 lowercase hex characters, the form contentHashFormat requires.
        val md = MessageDigest.getInstance("SHA-256")
        val sum = md.digest(bytes)
        return sum.joinToString("") { "%02x".format(it) }
    }

    // Used only for storage failures, after the created event has gone out.
    private fun publishFailed(attachmentId: String, conversationId: String, reason: String) {
        publishEvent(EventEnvelope(EventType.ATTACHMENT_FAILED, now(),
            EventPayload.AttachmentFailed(attachmentId, conversationId, reason)))
    }

    private fun publishEvent(event: EventEnvelope) = broadcaster.broadcast(event)
    private fun now() = Clock.System.now()

    // Used with matches, so the whole string must be 64 lowercase hex characters.
    private val contentHashFormat = Regex("[0-9a-f]{64}")

    // Rejected defaults to code "VALIDATION" and HTTP-style status 400; the text-upload checks
    // override both.
    sealed class UploadResult {
        data class Ready(val attachment: AttachmentDto) : UploadResult()
        data class Rejected(
            val reason: String,
            val code: String = "VALIDATION",
            val statusCode: Int = 400,
        ) : UploadResult()
    }
}
