/*
 * Manages Mental Thinking records, their links, conflicts and publication decisions. The
 * repositories hold every record, and a markdown copy of each record is written under the
 * configured root. Create and update store the record in the repository first. They then write the
 * markdown file, which is skipped without error if no root is configured or the path fails
 * validation. Last, they broadcast an event for live viewers. Updates use a version number on each
 * record, so a write fails when another writer changed the record after it was read.
 */
package app.host.mentalthinking

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.Database
import app.host.persistence.MentalThinkingConfigRepository
import app.host.persistence.MentalThinkingConflictRepository
import app.host.persistence.MentalThinkingPublicationRepository
import app.host.persistence.MentalThinkingRecordRepository
import app.host.persistence.MentalThinkingReferenceRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ConfigureMentalThinkingRequest
import app.shared.contracts.http.CreateRecordRequest
import app.shared.contracts.http.CreateRecordResponse
import app.shared.contracts.http.FreshnessStateDto
import app.shared.contracts.http.KnowledgeGraphResponse
import app.shared.contracts.http.LinkRecordRequest
import app.shared.contracts.http.MentalThinkingConfigurationDto
import app.shared.contracts.http.MentalThinkingConflictDto
import app.shared.contracts.http.MentalThinkingLinkDto
import app.shared.contracts.http.MentalThinkingModeDto
import app.shared.contracts.http.MentalThinkingRecordDto
import app.shared.contracts.http.MentalThinkingRecordStateDto
import app.shared.contracts.http.MentalThinkingSearchRequest
import app.shared.contracts.http.MentalThinkingSearchResponse
import app.shared.contracts.http.PublicationApprovalDto
import app.shared.contracts.http.PublicationApprovalStateDto
import app.shared.contracts.http.ReindexResponse
import app.shared.contracts.http.ResolveConflictRequest
import app.shared.contracts.http.UnlinkRecordRequest
import app.shared.contracts.http.UnlinkRecordResponse
import app.shared.contracts.http.UpdateRecordRequest

import java.nio.file.Path
import java.util.UUID

import kotlin.io.path.createParentDirectories
import kotlin.io.path.writeText
import kotlin.text.Charsets

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Mental Thinking Records service.
 *
 * This is the primary API surface for Mental Thinking Records. It enforces:
 * - The repository index serves all queries.
 * - Markdown mirror (secondary) is written from the index records.
 * - Optimistic version control for updates.
 * - Reference validation and conflict detection.
 * - Publication approval workflow.
 * - Configured-path-only writes via PathSecurityService.
 * - Live event broadcast for viewer updates.
 */
class MentalThinkingService(
    private val db: Database,
    private val configRepository: MentalThinkingConfigRepository,
    private val recordRepository: MentalThinkingRecordRepository,
    private val referenceRepository: MentalThinkingReferenceRepository,
    private val conflictRepository: MentalThinkingConflictRepository,
    private val publicationRepository: MentalThinkingPublicationRepository,
    private val pathSecurity: PathSecurityService,
    private val broadcaster: RealtimeBroadcaster
) {

    /**
     * Stamps each event with the time it is sent, not the time of the change that caused it.
     */
    private fun broadcast(type: EventType, payload: EventPayload) {
        broadcaster.broadcast(EventEnvelope(type, Clock.System.now(), payload))
    }

    fun currentConfig(): MentalThinkingConfigurationDto? = configRepository.current()

    /**
     * Saves the configuration only after the root passes validation. A failed validation returns
     * its own code and message, and nothing is saved or broadcast.
     */
    fun configure(req: ConfigureMentalThinkingRequest): Result<MentalThinkingConfigurationDto> {
        val validated = pathSecurity.validateRoot(req.rootDir)
        if (validated is PathSecurityService.ValidatedRoot.Failure) {
            return Result.Failure(validated.code, validated.message)
        }
        // The Failure branch has already returned, so the result can be cast to Ok. The stored
        // rootDir is the validated root as a string, not the raw string from the request.
        val root = (validated as PathSecurityService.ValidatedRoot.Ok).root
        val saved = configRepository.upsert(
            rootDir = root.toString(),
            mode = req.mode,
            allowedSubdirs = req.allowedSubdirs
        )
        broadcast(
            EventType.MENTAL_THINKING_CONFIGURED,
            EventPayload.MentalThinkingConfigured(
                rootDirHint = saved.rootDir,
                readOnly = saved.mode == MentalThinkingModeDto.READ_ONLY,
                allowedSubdirs = saved.allowedSubdirs,
                source = "user-local"
            )
        )
        return Result.Ok(saved)
    }

    /**
     * Builds a DRAFT record with freshness UNKNOWN, equal created and updated times, and a file
     * path under records/ named after the new id. It then stores the record, flags duplicates,
     * writes the markdown file and broadcasts the creation.
     */
    fun createRecord(req: CreateRecordRequest, owner: String): Result<CreateRecordResponse> {
        val now = Clock.System.now()
        val id = "mt-${UUID.randomUUID()}"
        val hash = contentHash(req.body)
        val fileRel = "records/$id.md"
        val dto = MentalThinkingRecordDto(
            id = id,
            type = req.type,
            title = req.title,
            summary = req.summary.orEmpty(),
            body = req.body,
            state = MentalThinkingRecordStateDto.DRAFT,
            owner = owner,
            tags = req.tags,
            sourceType = req.sourceType,
            sourceRefs = req.sourceRefs,
            relatedConversationIds = req.relatedConversationIds,
            relatedInstructionIds = req.relatedInstructionIds,
            relatedSessionIds = req.relatedSessionIds,
            relatedAgentIds = req.relatedAgentIds,
            freshness = FreshnessStateDto.UNKNOWN,
            createdAt = now,
            updatedAt = now,
            reviewAfterAt = req.reviewAfterAt,
            contentHash = hash,
            fileRef = fileRel
        )

        // Check for duplicate content hash.
        val duplicateCount = recordRepository.countByContentHash(hash)
        // The count is taken before the insert, so the new record never counts itself. The first
        // record with a given body sees 0 and gets no conflict. A second record with the same body
        // sees 1 and gets an OPEN conflict. The record is inserted in both cases.
        recordRepository.insert(dto)

        // A duplicate only produces a conflict entry and a conflict event. It does not block
        // creation. Both hash fields hold the same value because the two records share it.
        if (duplicateCount > 0) {
            // Duplicate detected — record an open conflict.
            val conflict = MentalThinkingConflictDto(
                id = "mtc-${UUID.randomUUID()}",
                recordId = id,
                conflictType = "DUPLICATE_CONTENT_HASH",
                localContentHash = hash,
                externalContentHash = hash,
                state = "OPEN",
                detectedAt = now
            )
            conflictRepository.insert(conflict)
            broadcast(
                EventType.MENTAL_THINKING_RECORD_CONFLICT_DETECTED,
                EventPayload.MentalThinkingRecordConflictDetected(
                    recordId = id,
                    conflictId = conflict.id,
                    conflictType = conflict.conflictType
                )
            )
        }

        // Write markdown mirror to configured path only.
        writeRecordFile(dto)

        broadcast(
            EventType.MENTAL_THINKING_RECORD_CREATED,
            EventPayload.MentalThinkingRecordCreated(
                recordId = id,
                recordType = req.type.name,
                owner = owner,
                source = "AGENT",
                titleHint = req.title
            )
        )

        return Result.Ok(CreateRecordResponse(id))
    }

    /**
     * Returns NOT_FOUND instead of null, so callers branch on the Result type.
     */
    fun getRecord(id: String): Result<MentalThinkingRecordDto> {
        val r = recordRepository.findById(id)
        return if (r == null) {
            Result.Failure("NOT_FOUND", "record not found: $id")
        } else {
            Result.Ok(r)
        }
    }

    /**
     * The limit is fixed at 200 here. A null workspaceId is passed through to the repository as
     * given.
     */
    fun listRecords(workspaceId: String?): List<MentalThinkingRecordDto> =
        recordRepository.listByWorkspace(workspaceId, limit = 200)

    /**
     * Any request field left null keeps its stored value, so this method cannot set a field to
     * null. The body hash is recomputed only when a new body is sent.
     */
    fun updateRecord(id: String, req: UpdateRecordRequest): Result<MentalThinkingRecordDto> {
        val existing = recordRepository.findById(id)
            ?: return Result.Failure("NOT_FOUND", "record not found: $id")

        // This is an early check against the version the caller read. If expectedVersion is null
        // it is skipped, and only the conditional update below guards the write.
        if (req.expectedVersion != null && existing.version != req.expectedVersion) {
            return Result.Failure(
                "VERSION_CONFLICT",
                "expected version ${req.expectedVersion} but current is ${existing.version}"
            )
        }

        val now = Clock.System.now()
        val newHash = req.body?.let { contentHash(it) } ?: existing.contentHash
        val updated = existing.copy(
            title = req.title ?: existing.title,
            summary = req.summary ?: existing.summary,
            body = req.body ?: existing.body,
            state = req.state ?: existing.state,
            tags = req.tags ?: existing.tags,
            reviewAfterAt = req.reviewAfterAt ?: existing.reviewAfterAt,
            updatedAt = now,
            contentHash = newHash,
            version = existing.version + 1
        )

        // The repository update is matched on the version read above. Suppose the stored version
        // is 3 when this request reads the record, so this request writes version 4. If another
        // writer commits its own version 4 first, no row still has version 3, zero rows change,
        // and this call returns VERSION_CONFLICT.
        val rows = recordRepository.update(updated, existing.version)
        // On a conflict the method returns before the markdown write and the broadcast. That way
        // the file and the viewers never show a change that was not stored.
        if (rows == 0) {
            return Result.Failure(
                "VERSION_CONFLICT",
                "expected version ${existing.version} but another writer already committed to $id"
            )
        }

        // Re-write markdown mirror (best effort, index remains canonical).
        writeRecordFile(updated)

        broadcast(
            EventType.MENTAL_THINKING_RECORD_UPDATED,
            EventPayload.MentalThinkingRecordUpdated(
                recordId = id,
                recordType = updated.type.name,
                version = updated.version
            )
        )

        return Result.Ok(updated)
    }

    /**
     * Changes only the state and the updated time. The version is not incremented, no version
     * check is made, and the markdown file is not rewritten. The returned record is a copy of the
     * one read, with the new state applied.
     */
    fun updateRecordState(id: String, state: MentalThinkingRecordStateDto): Result<MentalThinkingRecordDto> {
        val existing = recordRepository.findById(id)
            ?: return Result.Failure("NOT_FOUND", "record not found: $id")
        val now = Clock.System.now()
        recordRepository.updateState(id, state, now)
        val updated = existing.copy(state = state, updatedAt = now)
        // Only ARCHIVED, RESOLVED and SUPERSEDED send an event. Any other state is stored without
        // a broadcast.
        when (state) {
            MentalThinkingRecordStateDto.ARCHIVED -> broadcast(
                EventType.MENTAL_THINKING_RECORD_ARCHIVED,
                EventPayload.MentalThinkingRecordArchived(id)
            )
            MentalThinkingRecordStateDto.RESOLVED -> broadcast(
                EventType.MENTAL_THINKING_RECORD_RESOLVED,
                EventPayload.MentalThinkingRecordResolved(id)
            )
            MentalThinkingRecordStateDto.SUPERSEDED -> broadcast(
                EventType.MENTAL_THINKING_RECORD_SUPERSEDED,
                EventPayload.MentalThinkingRecordSuperseded(id, "")
            )
            else -> {}
        }
        return Result.Ok(updated)
    }

    /**
     * The record is read first, only so that an unknown id returns NOT_FOUND. The returned record
     * is that copy with the new freshness and time.
     */
    fun markFreshness(id: String, freshness: FreshnessStateDto): Result<MentalThinkingRecordDto> {
        val existing = recordRepository.findById(id)
            ?: return Result.Failure("NOT_FOUND", "record not found: $id")
        val now = Clock.System.now()
        recordRepository.updateFreshness(id, freshness, now)
        // Only STALE is broadcast. Other freshness values are stored without telling viewers.
        if (freshness == FreshnessStateDto.STALE) {
            broadcast(
                EventType.MENTAL_THINKING_RECORD_STALE,
                EventPayload.MentalThinkingRecordStale(id, reason = "marked stale")
            )
        }
        return Result.Ok(existing.copy(freshness = freshness, updatedAt = now))
    }

    fun search(req: MentalThinkingSearchRequest): MentalThinkingSearchResponse =
        recordRepository.search(req)

    /**
     * The lookup only checks that the record exists, and its value is not used. No check is made
     * for an existing identical link, and no event is sent.
     */
    fun linkRecord(req: LinkRecordRequest, createdBy: String): Result<MentalThinkingLinkDto> {
        // Validate that the record exists.
        val record = recordRepository.findById(req.recordId)
            ?: return Result.Failure("NOT_FOUND", "record not found: ${req.recordId}")

        val now = Clock.System.now()
        val dto = MentalThinkingLinkDto(
            id = "mtl-${UUID.randomUUID()}",
            recordId = req.recordId,
            referencingEntityType = req.referencingEntityType,
            referencingEntityId = req.referencingEntityId,
            relationshipType = req.relationshipType,
            relevanceReason = req.relevanceReason,
            createdBy = createdBy,
            createdAt = now
        )
        referenceRepository.insert(dto)
        return Result.Ok(dto)
    }

    /**
     * Deactivates every link that matches the entity type, entity id and relationship type, and
     * sends one event per deactivated link id. If nothing matches, no event is sent and the
     * response holds an empty list.
     */
    fun unlinkRecord(req: UnlinkRecordRequest): Result<UnlinkRecordResponse> {
        val linkIds = referenceRepository.deactivateByEntity(
            req.referencingEntityType, req.referencingEntityId, req.relationshipType
        )
        for (lid in linkIds) {
            broadcast(
                EventType.MENTAL_THINKING_REFERENCE_UNLINKED,
                EventPayload.MentalThinkingReferenceUnlinked(lid, req.referencingEntityId)
            )
        }
        return Result.Ok(UnlinkRecordResponse(linkIds))
    }

    fun listLinks(recordId: String): List<MentalThinkingLinkDto> =
        referenceRepository.listForRecord(recordId)

    /**
     * The limit defaults to 500 and is passed to the repository as given.
     */
    fun knowledgeGraph(limit: Int = 500): KnowledgeGraphResponse =
        referenceRepository.graph(limit)

    fun listConflicts(recordId: String): List<MentalThinkingConflictDto> =
        conflictRepository.listForRecord(recordId)

    /**
     * Resolves the conflict by id without reading it first. The returned DTO has only the id, the
     * state, the reason, the resolver and the current time filled in. The record and hash fields
     * are empty strings, so callers that need them should use listConflicts.
     */
    fun resolveConflict(id: String, req: ResolveConflictRequest, resolvedBy: String): Result<MentalThinkingConflictDto> {
        val now = Clock.System.now()
        conflictRepository.resolve(id, req.reason, resolvedBy, now)
        broadcast(
            EventType.MENTAL_THINKING_RECORD_CONFLICT_RESOLVED,
            EventPayload.MentalThinkingRecordConflictResolved("", id, req.reason)
        )
        return Result.Ok(
            MentalThinkingConflictDto(
                id = id,
                recordId = "",
                conflictType = "",
                localContentHash = "",
                externalContentHash = "",
                state = "RESOLVED",
                detectedAt = now,
                resolvedAt = now,
                resolution = req.reason,
                resolvedBy = resolvedBy
            )
        )
    }

    fun listPublications(recordId: String): List<PublicationApprovalDto> =
        publicationRepository.listForRecord(recordId)

    /**
     * The decision is matched case-insensitively against the state names. For example, "approved"
     * becomes APPROVED. A name that is not a state makes valueOf throw, which is turned into a
     * VALIDATION failure before anything is stored.
     */
    fun decidePublication(id: String, decision: String, reason: String?, decidedBy: String): Result<PublicationApprovalDto> {
        val target = try {
            PublicationApprovalStateDto.valueOf(decision.uppercase())
        } catch (_: Throwable) {
            return Result.Failure("VALIDATION", "unknown decision: $decision")
        }
        val now = Clock.System.now()
        publicationRepository.decide(id, target, decidedBy, reason, now)
        // Only APPROVED and REJECTED are broadcast. Any other state is stored silently.
        when (target) {
            PublicationApprovalStateDto.APPROVED -> broadcast(
                EventType.MENTAL_THINKING_PUBLICATION_APPROVED,
                EventPayload.MentalThinkingPublicationApproved(id, "", decidedBy)
            )
            PublicationApprovalStateDto.REJECTED -> broadcast(
                EventType.MENTAL_THINKING_PUBLICATION_REJECTED,
                EventPayload.MentalThinkingPublicationRejected(id, "", decidedBy, reason)
            )
            else -> {}
        }
        // The returned DTO is built from the arguments and is not read back from the repository.
        // Its record and source fields are empty strings, and decidedBy is used for both the
        // requester and the decider.
        return Result.Ok(
            PublicationApprovalDto(
                id = id,
                recordId = "",
                publicationKind = "",
                sourceType = "",
                sourceId = "",
                state = target,
                requestedBy = decidedBy,
                decidedBy = decidedBy,
                reason = reason,
                createdAt = now,
                decidedAt = now
            )
        )
    }

    /**
     * The same generated id goes into the start and completed events, so viewers can pair them. If
     * the repository reindex throws, the start event has already been sent and no completed event
     * follows.
     */
    fun reindex(): ReindexResponse {
        val startId = "mt-idx-${UUID.randomUUID()}"
        broadcast(
            EventType.MENTAL_THINKING_INDEX_STARTED,
            EventPayload.MentalThinkingIndexStarted(startId)
        )
        val response = recordRepository.reindex()
        broadcast(
            EventType.MENTAL_THINKING_INDEX_COMPLETED,
            EventPayload.MentalThinkingIndexCompleted(startId, response.recordsIndexed, updatedRecords = 0)
        )
        return response
    }

    /** Write a markdown mirror file to the configured root path only. */
    private fun writeRecordFile(record: MentalThinkingRecordDto) {
        // The root is read from the current configuration and checked again on every write. So a
        // root that was changed or is no longer valid since configure ran stops the write.
        val config = configRepository.current() ?: return
        // Re-validate the root at write time.
        val rootVal = pathSecurity.validateRoot(config.rootDir)
        if (rootVal is PathSecurityService.ValidatedRoot.Failure) return
        val root = (rootVal as PathSecurityService.ValidatedRoot.Ok).root
        // The record's relative path, such as records/mt-<uuid>.md, must resolve inside the root.
        // Otherwise the method returns without writing, and the caller is not told.
        val resolved = pathSecurity.resolveInside(root, record.fileRef)
        if (resolved is PathSecurityService.PathSecurityResult.Failure) return
        val filePath = (resolved as PathSecurityService.PathSecurityResult.Ok).path

        val markdown = renderMarkdown(record)
        // Creates the records directory the first time a record is written, then replaces any
        // existing file for that record.
        filePath.createParentDirectories()
        filePath.writeText(markdown)
    }

    /**
     * Produces front matter between two dashed lines, then a blank line, a heading with the title,
     * the summary and the body. Optional keys are left out when null, and list keys are left out
     * when the list is empty. For example, tags a and b become tags: [a, b].
     */
    private fun renderMarkdown(record: MentalThinkingRecordDto): String {
        val sb = StringBuilder()
        sb.appendLine("---")
        sb.appendLine("id: ${record.id}")
        sb.appendLine("type: ${record.type.name}")
        sb.appendLine("state: ${record.state.name}")
        sb.appendLine("owner: ${record.owner}")
        sb.appendLine("contentHash: ${record.contentHash}")
        sb.appendLine("version: ${record.version}")
        record.workspaceId?.let { sb.appendLine("workspaceId: $it") }
        if (record.tags.isNotEmpty()) sb.appendLine("tags: [${record.tags.joinToString(", ")}]")
        record.sourceType?.let { sb.appendLine("sourceType: $it") }
        if (record.sourceRefs.isNotEmpty()) sb.appendLine("sourceRefs: [${record.sourceRefs.joinToString(", ")}]")
        sb.appendLine("createdAt: ${record.createdAt}")
        sb.appendLine("updatedAt: ${record.updatedAt}")
        record.reviewAfterAt?.let { sb.appendLine("reviewAfterAt: $it") }
        record.expiresAt?.let { sb.appendLine("expiresAt: $it") }
        record.supersedesRecordId?.let { sb.appendLine("supersedes: $it") }
        record.supersededByRecordId?.let { sb.appendLine("supersededBy: $it") }
        sb.appendLine("---")
        sb.appendLine()
        sb.appendLine("# ${record.title}")
        sb.appendLine()
        sb.appendLine(record.summary)
        sb.appendLine()
        sb.appendLine(record.body)
        return sb.toString()
    }

    /**
     * Builds a name-based UUID from the UTF-8 bytes of the body and keeps the first 12 characters
     * of its text form. That is eight hex digits, a hyphen and three more hex digits. Equal bodies
     * always give equal hashes, which the duplicate check in createRecord uses.
     */
    private fun contentHash(body: String): String {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val uuid = UUID.nameUUIDFromBytes(bytes)
        return uuid.toString().take(12)
    }

    private sealed class PathSecurityResult {
        data class Ok(val path: Path) : PathSecurityResult()
        data class Failure(val code: String, val message: String) : PathSecurityResult()
    }

    /**
     * Every public operation that can fail returns this type instead of throwing. The codes used
     * in this file are NOT_FOUND, VERSION_CONFLICT and VALIDATION, plus whatever code root
     * validation returns.
     */
    sealed class Result<out T> {
        data class Ok<T>(val value: T) : Result<T>()
        data class Failure<T>(val code: String, val message: String) : Result<T>()
    }
}
