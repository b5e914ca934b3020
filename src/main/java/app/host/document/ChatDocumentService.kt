/*
 * Builds, stores, revises and verifies documents assembled from chosen chat messages, recording
 * for each source message its author, content hash and linked model or agent run. preview and save
 * both go through previewSnapshot, which checks the conversation, the caller's membership and the
 * state of each source run. save and revise are idempotent per user and key: a repeated key with
 * the same request fingerprint replays the stored document, and a different fingerprint is
 * refused. Each revision links to its predecessor by id and content hash, and verified walks that
 * chain back to revision 1 before any stored document is returned.
 */
package app.host.document

import app.host.conversation.ServiceResult
import app.host.persistence.AgentRunRepository
import app.host.persistence.ChatDocumentRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.QuickChatRunRepository
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ChatDocumentDto
import app.shared.contracts.http.ChatDocumentPreviewDto
import app.shared.contracts.http.ChatDocumentProvenance
import app.shared.contracts.http.ChatDocumentSource
import app.shared.contracts.http.ChatDocumentSummaryDto
import app.shared.contracts.http.PreviewChatDocumentRequest
import app.shared.contracts.http.ReviseChatDocumentRequest
import app.shared.contracts.http.SaveChatDocumentRequest
import app.shared.domain.MemberKind

import java.security.MessageDigest
import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

import org.slf4j.LoggerFactory

/** Owns chat-authored documents, their revisions and their source provenance. */
class ChatDocumentService(
    private val documents: ChatDocumentRepository,
    private val conversations: ConversationRepository,
    private val quickRuns: QuickChatRunRepository,
    private val agentRuns: AgentRunRepository,
    private val userId: () -> String,
) {
    private val logger = LoggerFactory.getLogger(ChatDocumentService::class.java)
    /**
     * Run states counted as finished; previewSnapshot refuses a source message whose run is in any
     * other state.
     */
    private val terminalStatuses = setOf(
        AgentRunStatusDto.COMPLETED,
        AgentRunStatusDto.CANCELLED,
        AgentRunStatusDto.FAILED,
        AgentRunStatusDto.INTERRUPTED,
    )

    /**
     * Runs the snapshot inside documents.transaction; save calls previewSnapshot directly from
     * within its own transaction.
     */
    fun preview(
        conversationId: String,
        request: PreviewChatDocumentRequest,
    ): ServiceResult<ChatDocumentPreviewDto> = documents.transaction { previewSnapshot(conversationId, request) }

    private fun previewSnapshot(
        conversationId: String,
        request: PreviewChatDocumentRequest,
    ): ServiceResult<ChatDocumentPreviewDto> {
        // Rejects an empty, oversized or repeated selection: for example, ["a","b","a"] has 2
        // distinct ids against a size of 3, so it fails.
        if (request.messageIds.isEmpty() || request.messageIds.size > 32 ||
            request.messageIds.distinct().size != request.messageIds.size
        ) {
            return ServiceResult.Failure(
                "VALIDATION",
                "select 1 to 32 distinct source messages",
            )
        }
        val detail = conversations.getConversation(conversationId, userId()) ?: return ServiceResult.Failure(
            "NOT_FOUND",
            "source conversation not found",
        )
        // A conversation the caller is not a USER member of gets the same answer as a missing one.
        if (detail.members.none { it.kind == MemberKind.USER && it.refId == userId() }) {
            return ServiceResult.Failure("NOT_FOUND", "source conversation not found")
        }
        // An omitted title falls back to the conversation title, and it is trimmed before it is
        // validated.
        val title = (request.title ?: detail.title).trim()
        validateTitle(title)?.let { return it }
        val messages = conversations.messagesByIds(conversationId, request.messageIds)
        // A size mismatch covers ids that were not found for this conversation.
        if (messages.size != request.messageIds.size || messages.any { it.body.isBlank() }) {
            return ServiceResult.Failure(
                "VALIDATION",
                "source message is missing, empty or belongs to another conversation",
            )
        }
        // The quick-run status is tried first; if it yields nothing, the agent run's status is
        // used instead.
        val sources = messages.map { message ->
            val runStatus = message.modelResponseProvenance?.let { quickRuns.byId(it.runId)?.status }
                ?: message.agentRunId?.let { agentRuns.byId(it)?.status }
            // If the message carries a run link but neither lookup found a status, the source
            // cannot be classified.
            if (runStatus == null && (message.modelResponseProvenance != null || message.agentRunId != null)) {
                return ServiceResult.Failure(
                    "STATE_CONFLICT",
                    "source response metadata is unavailable",
                )
            }
            if (runStatus != null && runStatus !in terminalStatuses) {
                return ServiceResult.Failure(
                    "STATE_CONFLICT",
                    "wait for or stop the active response before creating a document",
                )
            }
            // modelResponseIncomplete is true when a known run ended other than COMPLETED; with no
            // run it is true for any non-USER author, e.g. an agent message with no linked run.
            ChatDocumentSource(
                messageId = message.id,
                authorMemberId = message.authorId,
                authorName = message.authorName,
                authorKind = message.authorKind,
                contentHash = hash(message.body),
                modelResponseProvenance = message.modelResponseProvenance,
                agentRunId = message.agentRunId,
                modelResponseIncomplete = runStatus?.let { it != AgentRunStatusDto.COMPLETED }
                    ?: (message.authorKind != MemberKind.USER),
                executiveProvenance = message.executiveProvenance,
            )
        }
        // Bodies are joined with a blank line in the order messagesByIds returns them; the joined
        // text is checked again because it may exceed the size limit even if each part does not.
        val body = messages.joinToString(separator = "\n\n") { it.body }
        validateBody(body)?.let { return it }
        return ServiceResult.Ok(ChatDocumentPreviewDto(
            title = title,
            format = request.format,
            body = body,
            provenance = ChatDocumentProvenance(conversationId, detail.title, sources),
        ))
    }

    /**
     * Saves a new revision-1 document built from a fresh snapshot, optionally with a body edited
     * by the caller.
     */
    fun save(
        conversationId: String,
        request: SaveChatDocumentRequest,
    ): ServiceResult<ChatDocumentDto> {
        if (request.idempotencyKey.isBlank() || request.idempotencyKey.length > 200) {
            return ServiceResult.Failure("VALIDATION", "idempotency key must contain 1 to 200 characters")
        }
        // The fingerprint covers the conversation id and the whole serialized request, so any
        // change under the same key reads as a different request.
        val fingerprint = hash(
            conversationId + "\n" + Json.encodeToString(SaveChatDocumentRequest.serializer(), request),
        )
        return documents.transaction {
            val existing = documents.byKey(userId(), request.idempotencyKey)
            if (existing != null) {
                // A replay returns the stored document only after it passes verification again.
                return@transaction if (existing.fingerprint == fingerprint) {
                    verified(existing.document)
                } else {
                    ServiceResult.Failure("CONFLICT", "document save key reused with a different request")
                }
            }
            when (
                val result = previewSnapshot(
                    conversationId,
                    PreviewChatDocumentRequest(request.messageIds, request.title, request.format),
                )
            ) {
                is ServiceResult.Failure -> result
                is ServiceResult.Ok -> {
                    val preview = result.value
                    // A caller-supplied body replaces the joined message text, so it is validated
                    // again here.
                    val body = request.body ?: preview.body
                    validateBody(body)?.let { return@transaction it }
                    val document = ChatDocumentDto(
                        "doc-" + UUID.randomUUID(),
                        preview.title,
                        preview.format,
                        body,
                        hash(body),
                        preview.provenance.copy(userEdited = body != preview.body),
                        Clock.System.now(),
                    )
                    // The key and fingerprint are stored with the document so a retry can be
                    // recognised.
                    documents.insert(userId(), request.idempotencyKey, fingerprint, document)
                    ServiceResult.Ok(document)
                }
            }
        }
    }

    fun list(): ServiceResult<List<ChatDocumentSummaryDto>> = ServiceResult.Ok(documents.list(userId()))

    /**
     * Appends a revision to an existing chain, provided the caller is editing the latest revision
     * with the content hash they expect.
     */
    fun revise(id: String, request: ReviseChatDocumentRequest): ServiceResult<ChatDocumentDto> {
        if (request.idempotencyKey.isBlank() || request.idempotencyKey.length > 200) {
            return ServiceResult.Failure("VALIDATION", "idempotency key must contain 1 to 200 characters")
        }
        // Captured once so that every lookup in the transaction uses the same owner.
        val ownerId = userId()
        // The "revision" prefix and document id keep revision fingerprints distinct from save
        // fingerprints, so reusing a save key for a revision is reported as CONFLICT.
        val fingerprint = hash(
            "revision\n" + id + "\n" + Json.encodeToString(ReviseChatDocumentRequest.serializer(), request),
        )
        return documents.transaction {
            val existing = documents.byKey(ownerId, request.idempotencyKey)
            if (existing != null) {
                return@transaction if (existing.fingerprint == fingerprint) {
                    verified(existing.document, ownerId)
                } else {
                    ServiceResult.Failure("CONFLICT", "document save key reused with a different request")
                }
            }
            val previous = documents.get(ownerId, id)
                ?: return@transaction ServiceResult.Failure("NOT_FOUND", "document not found")
            // The previous revision must pass the full chain check before anything is built on it.
            when (val result = verified(previous, ownerId)) {
                is ServiceResult.Failure -> result
                is ServiceResult.Ok -> {
                    val verifiedPrevious = result.value
                    // This is an optimistic check: the caller must name the latest revision and
                    // its current content hash.
                    if (verifiedPrevious.contentHash != request.expectedContentHash ||
                        verifiedPrevious.latestRevisionId != id
                    ) {
                        return@transaction ServiceResult.Failure(
                            "CONFLICT",
                            "document changed; reopen the latest revision before saving",
                        )
                    }
                    // This prevents revisionNumber + 1 from overflowing.
                    if (previous.revisionNumber == Int.MAX_VALUE) {
                        return@transaction ServiceResult.Failure("STATE_CONFLICT", "document revision limit reached")
                    }
                    val title = (request.title ?: previous.title).trim()
                    validateTitle(title)?.let { return@transaction it }
                    validateBody(request.body)?.let { return@transaction it }
                    // The new revision keeps the root id and provenance and records its
                    // predecessor's id and hash, which are the links verified checks later.
                    val document = ChatDocumentDto(
                        "doc-" + UUID.randomUUID(),
                        title,
                        request.format ?: previous.format,
                        request.body,
                        hash(request.body),
                        previous.provenance.copy(
                            userEdited = previous.provenance.userEdited || request.body != previous.body,
                        ),
                        Clock.System.now(),
                        sourceConversationPresent = verifiedPrevious.sourceConversationPresent,
                        rootDocumentId = previous.rootDocumentId,
                        revisionNumber = previous.revisionNumber + 1,
                        previousRevisionId = previous.id,
                        previousRevisionContentHash = previous.contentHash,
                    )
                    // The repository reports how many rows it inserted; anything else means a concurrent revision won.
                    if (documents.insertRevision(ownerId, request.idempotencyKey, fingerprint, document) != 1) {
                        // This reports the same outcome as the stale-hash check above.
                        return@transaction ServiceResult.Failure(
                            "CONFLICT",
                            "document changed; reopen the latest revision before saving",
                        )
                    }
                    ServiceResult.Ok(document)
                }
            }
        }
    }

    /**
     * Verifies the given revision, then lists every revision that shares its root.
     */
    fun revisions(id: String): ServiceResult<List<ChatDocumentSummaryDto>> {
        val ownerId = userId()
        val document = documents.get(ownerId, id) ?: return ServiceResult.Failure("NOT_FOUND", "document not found")
        return when (val verified = verified(document, ownerId)) {
            is ServiceResult.Failure -> verified
            is ServiceResult.Ok -> ServiceResult.Ok(documents.revisions(ownerId, verified.value.rootDocumentId))
        }
    }

    /**
     * A missing document gives NOT_FOUND; a found one is returned only through verified.
     */
    fun get(id: String): ServiceResult<ChatDocumentDto> = documents.get(userId(), id)?.let { verified(it) }
        ?: ServiceResult.Failure("NOT_FOUND", "document not found")

    // Walks the revision chain back to the first revision, checking content hashes and links on the way.
    private fun verified(
        document: ChatDocumentDto,
        ownerId: String = userId(),
    ): ServiceResult<ChatDocumentDto> {
        // Follows previousRevisionId links from the given document; seen stops the loop if an id
        // comes round again, which then falls through to an integrity failure.
        var current = document
        val seen = mutableSetOf<String>()
        while (seen.add(current.id)) {
            // Every revision's body must still hash to its stored hash, and revision numbers start
            // at 1.
            if (hash(current.body) != current.contentHash || current.revisionNumber < 1) {
                return integrityFailure(document.id)
            }
            // Revision 1 must be its own root and carry no predecessor link.
            if (current.revisionNumber == 1) {
                if (current.rootDocumentId != current.id || current.previousRevisionId != null ||
                    current.previousRevisionContentHash != null
                ) {
                    return integrityFailure(document.id)
                }
                // The latest id is looked up for the chain of the document that was asked for, not
                // for the revision reached in the walk.
                val latestId = documents.latestRevisionId(ownerId, document.rootDocumentId)
                    ?: return integrityFailure(document.id)
                // Executive-sourced content is re-checked against the current messages; a source
                // whose message is missing or whose body hash has changed counts as withheld.
                if (document.provenance.sources.any { it.executiveProvenance != null }) {
                    val currentSources = conversations.messagesByIds(
                        document.provenance.conversationId,
                        document.provenance.sources.map { it.messageId },
                    ).associateBy { it.id }
                    val withheldCount = document.provenance.sources.count { source ->
                        source.executiveProvenance != null &&
                            currentSources[source.messageId]?.body?.let(this::hash) != source.contentHash
                    }
                    if (withheldCount > 0) {
                        logger.warn("Saved Executive document {} requires current source validation", document.id)
                        return ServiceResult.Failure(
                            "UNAVAILABLE",
                            "Saved Executive advice is withheld. Create a new document from currently validated responses; the original evidence is preserved.",
                        )
                    }
                }
                // Returns the requested revision, not the root, enriched with whether the source
                // conversation still exists and with the chain's latest revision id.
                return ServiceResult.Ok(
                    document.copy(
                        sourceConversationPresent = conversations.conversationExists(document.provenance.conversationId),
                        latestRevisionId = latestId,
                    ),
                )
            }
            // For revision n > 1, the predecessor must exist, share the root, be numbered n - 1,
            // match the recorded hash and have identical provenance apart from userEdited. For
            // example, revision 3 is checked against revision 2, then revision 2 against revision
            // 1.
            val previous = current.previousRevisionId?.let { documents.get(ownerId, it) }
                ?: return integrityFailure(document.id)
            if (previous.rootDocumentId != current.rootDocumentId ||
                previous.revisionNumber != current.revisionNumber - 1 ||
                previous.contentHash != current.previousRevisionContentHash ||
                previous.provenance.copy(userEdited = false) != current.provenance.copy(userEdited = false)
            ) {
                return integrityFailure(document.id)
            }
            current = previous
        }
        return integrityFailure(document.id)
    }

    /**
     * Logs the id of the document that was requested and returns one generic UNAVAILABLE failure
     * for every broken link.
     */
    private fun integrityFailure(id: String): ServiceResult.Failure {
        logger.error("Saved chat document integrity failed for {}", id)
        return ServiceResult.Failure("UNAVAILABLE", "saved document integrity check failed")
    }

    /**
     * Callers trim the title first; for example, a 121-character title or one containing a tab
     * fails.
     */
    private fun validateTitle(title: String): ServiceResult.Failure? =
        if (title.isBlank() || title.length > 120 || title.any(Char::isISOControl)) {
            ServiceResult.Failure("VALIDATION", "document title must contain 1 to 120 characters without control characters")
        } else {
            null
        }

    private fun validateBody(body: String): ServiceResult.Failure? = when {
        body.isBlank() -> ServiceResult.Failure("VALIDATION", "document content is empty")
        // The limit counts UTF-8 bytes, not characters: 400,000 three-byte characters make
        // 1,200,000 bytes, which is over the 1,048,576-byte limit.
        body.toByteArray(Charsets.UTF_8).size > 1024 * 1024 ->
            ServiceResult.Failure("VALIDATION", "document exceeds the 1 MiB UTF-8 content limit")
        else -> null
    }

    /**
     * Produces a 64-character lowercase hex SHA-256 of the UTF-8 text, used for content hashes and
     * request fingerprints.
     */
    private fun hash(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
