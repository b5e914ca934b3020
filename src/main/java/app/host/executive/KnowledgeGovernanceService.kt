/*
 * Enforces governance rules for one tenant's knowledge store before records reach
 * KnowledgeBrainRepository, and most successful writes append an audit event through
 * ExecutiveRepository. The store covers notes, retrieval receipts, decisions, contradictions,
 * lessons, evolution proposals, corrections, access scopes and ingested sources. Notes with a
 * canonical path are tied to a Markdown file read through ObsidianGateway.
 * verifyCanonicalProjection checks that file against the SHA-256 kept in the note's ingestion
 * record, and it runs during construction through reload, on canonical reads, on retrieval and on
 * reality snapshots. retrieve writes a receipt that createDecision requires by reference and that
 * checkProtocolCompliance loads back to choose BLOCKED or COMPLIANT. Rejections throw
 * UnshareableKnowledgeException, and illegal decision transitions and blocked compliance checks
 * persist a violation record first.
 */
package app.host.executive

import app.host.persistence.ExecutiveRepository
import app.host.persistence.KnowledgeBrainRepository
import app.shared.domain.AuthoritativeStatus
import app.shared.domain.CompanyRealitySnapshot
import app.shared.domain.ConflictType
import app.shared.domain.ContradictionRecord
import app.shared.domain.ContradictionSeverity
import app.shared.domain.CorrectionSourceAuthority
import app.shared.domain.CorrectionType
import app.shared.domain.DecisionRecord
import app.shared.domain.DecisionState
import app.shared.domain.DecisionTransitions
import app.shared.domain.EvidenceKind
import app.shared.domain.EvolutionAction
import app.shared.domain.EvolutionState
import app.shared.domain.ExecutiveAccessScope
import app.shared.domain.ExecutiveAuditEvent
import app.shared.domain.ExecutiveEvidence
import app.shared.domain.FreshnessState
import app.shared.domain.FreshnessSummary
import app.shared.domain.Id
import app.shared.domain.KnowledgeCorrection
import app.shared.domain.KnowledgeEvolutionProposal
import app.shared.domain.KnowledgeNote
import app.shared.domain.KnowledgeRelationType
import app.shared.domain.KnowledgeRelationship
import app.shared.domain.KnowledgeStatus
import app.shared.domain.KnowledgeType
import app.shared.domain.LessonRecord
import app.shared.domain.LessonReviewStatus
import app.shared.domain.NoteDataScope
import app.shared.domain.ProposalType
import app.shared.domain.ProtocolComplianceCheck
import app.shared.domain.ProtocolComplianceResult
import app.shared.domain.ProtocolViolationRecord
import app.shared.domain.ResolutionStatus
import app.shared.domain.RetrievalReceipt
import app.shared.domain.RetrievedNoteRef
import app.shared.domain.SourceClassification
import app.shared.domain.SourceIngestAuthority
import app.shared.domain.SourceIngestionRecord
import app.shared.domain.ViolationResolutionStatus
import app.shared.domain.ViolationSeverity
import app.shared.domain.ViolationType

import java.security.MessageDigest
import java.util.UUID

import kotlin.text.Regex

import kotlinx.datetime.Clock

/**
 * Governs organizational knowledge operations on top of the
 * [KnowledgeBrainRepository] and the [ExecutiveRepository] audit/evidence store.
 *
 * Enforcement responsibilities:
 *   - Reject decisions without a retrieval receipt, with a blank owner,
 *     without evidence, or not starting in [DecisionState.DRAFT].
 *   - Allow only legal decision transitions; illegal ones record a violation.
 *   - Record lessons only with evidence and a knowledge link.
 *   - Reject secrets in canonical content (content scan).
 *   - Persist a retrieval receipt per retrieval call.
 *   - Run the pre-reasoning protocol gate ([checkProtocolCompliance]) and
 *     produce a [ProtocolComplianceCheck]. A BLOCKED outcome records a
 *     violation.
 */
class KnowledgeGovernanceService(
    private val obsidian: ObsidianGateway,
    private val repo: ExecutiveRepository,
    private val brain: KnowledgeBrainRepository,
) {
    /**
     * The secondary constructor builds the knowledge repository over repo.database, so callers
     * only need to supply the gateway and the executive repository.
     */
    constructor(obsidian: ObsidianGateway, repo: ExecutiveRepository) :
        this(obsidian, repo, KnowledgeBrainRepository(repo.database))

    /**
     * Construction fails if any stored canonical note of the default tenant has a missing vault
     * file or a hash that no longer matches. Kotlin runs this block before the property
     * initializers declared below it, so SECRET_MARKERS and SECRET_PATTERNS are still unset here,
     * and nothing reached from reload may call scanForSecrets.
     */
    init {
        // Eager load so we surface broken canonical projections immediately.
        reload(tenantId = "colter-hq")
    }

    // ---- Notes ---------------------------------------------------------

    fun registerNote(note: KnowledgeNote, tenantId: String = "colter-hq"): KnowledgeNote {
        // The tenant argument wins over whatever tenant the note carries, and the rebound copy is
        // what gets validated, stored, audited and returned.
        val bound = if (note.tenantId == tenantId) note else note.copy(tenantId = tenantId)
        validateNoteMetadata(bound)
        // The store is read first, so registering an existing noteId fails instead of overwriting
        // the stored note.
        if (brain.loadNote(tenantId, bound.noteId) != null) {
            throw UnshareableKnowledgeException("Note ${bound.noteId} already exists (duplicate id)")
        }
        brain.insertNote(bound)
        // The event is attributed to the note owner, and its payload is the note's toString
        // output, because encodePayload passes objects other than maps, lists and strings through
        // toString.
        audit(scope = "note-registered", executiveId = bound.owner, type = "KNOWLEDGE_NOTE_REGISTERED", payload = bound)
        return bound
    }

    /**
     * Returns the stored note as is, with no canonical verification and no freshness adjustment,
     * unlike requireCanonicalNote.
     */
    fun loadNote(noteId: String, tenantId: String = "colter-hq"): KnowledgeNote? = brain.loadNote(tenantId, noteId)

    fun requireCanonicalNote(noteId: String, tenantId: String = "colter-hq", readerId: String): KnowledgeNote {
        val note = brain.loadNote(tenantId, noteId)
            ?: throw UnshareableKnowledgeException("Note $noteId not found")
        verifyCanonicalProjection(note, readerId)
        // Verification runs as readerId before anything is returned. The caller gets a copy whose
        // freshness reflects the review date, while the stored note keeps its original freshness
        // value.
        return note.copy(freshnessState = effectiveFreshness(note))
    }

    /**
     * Version-controlled update. [updater] provides the complete next snapshot;
     * this method stamps the update time, bumps the version and stores the
     * result as the current repository version.
     */
    @Synchronized
    fun updateNote(noteId: String, tenantId: String = "colter-hq", updater: (KnowledgeNote) -> KnowledgeNote): KnowledgeNote {
        // A missing note fails before the updater runs, so the updater always receives a stored
        // note.
        val existing = brain.loadNote(tenantId, noteId)
            ?: throw UnshareableKnowledgeException("Note $noteId not found for update")
        // Any version or updatedAt the updater sets is overwritten: a note loaded at version 3 is
        // written back as version 4, stamped with the current time.
        val updated = updater(existing).copy(updatedAt = Clock.System.now(), version = existing.version + 1)
        // Validation runs on the updater's result, so an updater that blanks the title or owner
        // aborts the update before anything is written.
        validateNoteMetadata(updated)
        // The stored note is read again before writing. A different version means another update
        // was stored after this one loaded the note.
        val latest = brain.loadNote(tenantId, noteId)
        // latest == null covers a note that vanished between the two reads.
        if (latest == null || latest.version != existing.version) {
            throw UnshareableKnowledgeException("Version conflict on note $noteId: expected base version ${existing.version}, got ${latest?.version}")
        }
        brain.updateNote(updated)
        // This event is attributed to the note id rather than to an executive, unlike
        // registerNote, which uses the owner.
        audit(scope = "note-updated", executiveId = noteId, type = "KNOWLEDGE_NOTE_UPDATED", payload = updated)
        return updated
    }

    /** Validates required metadata fields so malformed knowledge artifacts are rejected. */
    private fun validateNoteMetadata(n: KnowledgeNote) {
        // Checks run in order, and only the first failing field is reported. A version of 0 or
        // below is rejected, so a stored note's version is at least 1.
        if (n.noteId.isBlank()) throw UnshareableKnowledgeException("Note id is blank")
        if (n.title.isBlank()) throw UnshareableKnowledgeException("Note title is blank")
        if (n.owner.isBlank()) throw UnshareableKnowledgeException("Note owner is blank")
        if (n.version <= 0) throw UnshareableKnowledgeException("Note version must be positive")
        if (n.knowledgeType !in KnowledgeType.values()) {
            throw UnshareableKnowledgeException("Unknown knowledge type for note ${n.noteId}")
        }
    }

    // ---- Secret scan ---------------------------------------------------

    data class SecretMarker(val marker: String, val reason: String)

    /**
     * scanForSecrets matches these as plain substrings, ignoring case. The entries overlap:
     * content containing "client_secret:" also contains "secret:" and yields two markers.
     */
    val SECRET_MARKERS: List<String> = listOf(
        "BEGIN PRIVATE KEY", "-----BEGIN RSA", "-----BEGIN EC", "password:",
        "api_key:", "apikey:", "access_token:", "refresh_token:", "secret:",
        "client_secret:",
    )

    /**
     * Patterns that indicate credential material. Each pattern carries a label
     * that is reported as the marker of a match.
     */
    private val SECRET_PATTERNS: List<Pair<String, Regex>> = listOf(
        "PEM_PRIVATE_KEY" to Regex("-----BEGIN (RSA |EC |OPENSSH |)PRIVATE KEY-----"),
        "API_KEY_ASSIGNMENT" to Regex("(?i)(api[_-]?key|apikey)\\s*[:=]\\s*['\"]?[A-Za-z0-9_\\-]{16,}"),
        "PASSWORD_ASSIGNMENT" to Regex("(?i)(password|passwd|pwd)\\s*[:=]\\s*['\"]?\\S+"),
        "SECRET_ASSIGNMENT" to Regex("(?i)(secret)\\s*[:=]\\s*['\"]?\\S{8,}"),
        "TOKEN_ASSIGNMENT" to Regex("(?i)(token|bearer)\\s*[:=]\\s*['\"]?[A-Za-z0-9_\\.\\-]{20,}"),
        "OPENAI_KEY_PREFIX" to Regex("sk-[A-Za-z0-9]{20,}"),
        "AWS_ACCESS_KEY_PREFIX" to Regex("AKIA[0-9A-Z]{16}"),
        "CONNECTION_STRING" to Regex("(?i)(mongodb|postgres|postgresql|mysql|redis|amqp)://\\S+@\\S+"),
    )

    /**
     * Every marker hit is collected first, then every pattern hit, without stopping at the first.
     * So "password: abc123" yields both the "password:" marker and PASSWORD_ASSIGNMENT, two
     * entries. Empty content gives an empty list. Patterns carry their own case rules:
     * PEM_PRIVATE_KEY and the two PREFIX patterns are case-sensitive, while the marker list never
     * is.
     */
    fun scanForSecrets(content: String): List<SecretMarker> {
        val violations = mutableListOf<SecretMarker>()
        SECRET_MARKERS.forEach { marker ->
            if (content.contains(marker, ignoreCase = true)) {
                violations.add(SecretMarker(marker, "Content contains forbidden marker \"$marker\""))
            }
        }
        /**
         * Each pattern is reported under its label, not the matched text, so the returned entries
         * never echo the credential itself.
         */
        SECRET_PATTERNS.forEach { (name, pattern) ->
            if (pattern.containsMatchIn(content)) {
                violations.add(SecretMarker(name, "Content matches secret pattern \"$name\""))
            }
        }
        return violations
    }

    // ---- Retrieval -----------------------------------------------------

    fun retrieve(
        executiveId: String,
        objectiveId: String?,
        decisionId: String?,
        queryIntent: String,
        noteIds: List<String>,
        tenantId: String = "colter-hq",
        failClosed: Boolean = true,
    ): RetrievalReceipt {
        // mapNotNull silently drops unknown note ids. A found note that fails canonical
        // verification throws and aborts the whole retrieval before any receipt is written. Each
        // reference uses the canonical path as its owner field when present, otherwise the note
        // owner.
        val refs = noteIds.mapNotNull { nid ->
            brain.loadNote(tenantId, nid)?.also { verifyCanonicalProjection(it, executiveId) }?.let { hit ->
                val freshness = effectiveFreshness(hit)
                RetrievedNoteRef(
                    hit.noteId, hit.version, hit.authoritativeStatus,
                    freshness, hit.canonicalPath ?: hit.owner,
                )
            }
        }
        // Only open contradictions that list this executive in affectedExecutives are reported.
        // reportContradiction lists only the reporting executive, so a contradiction reported
        // through this class reaches only that executive's receipts.
        val open = brain.loadOpenContradictions(tenantId)
            .filter { executiveId in it.affectedExecutives }
            .map { it.contradictionId }
        // Decisions, risks, accepted lessons and protocols are gathered tenant-wide rather than
        // limited to the requested noteIds, so they appear even when noteIds is empty.
        val active = brain.loadAllDecisions(tenantId)
            .filter {
                it.state == DecisionState.ACTIVE ||
                    it.state == DecisionState.APPROVED ||
                    it.state == DecisionState.VERIFIED
            }
            .map { it.decisionId }
        // All notes are loaded once and reused by both the risk filter and the protocol filter.
        val allNotes = brain.loadAllNotes(tenantId)
        val risks = allNotes
            .filter { it.knowledgeType == KnowledgeType.RISK && it.status == KnowledgeStatus.ACTIVE }
            .map { it.noteId }
        val lessons = brain.loadAllLessons(tenantId)
            .filter { it.reviewStatus == LessonReviewStatus.ACCEPTED }
            .map { it.lessonId }
        val protocols = allNotes
            .filter { it.knowledgeType == KnowledgeType.PROTOCOL && it.status == KnowledgeStatus.ACTIVE }
            .map { it.noteId }
        // ownerResolved requires at least one retrieved note and no note whose authority is
        // DISPUTED, SUPERSEDED, RETIRED or PROPOSED. When failClosed is true it also requires no
        // STALE or INVALIDATED note. Example: one AUTHORITATIVE and one STALE note give false with
        // failClosed and true without it. An empty noteIds list always gives false. Freshness here
        // is the effective value, so a CURRENT note past its review date counts as STALE.
        val ownerResolved = refs.isNotEmpty() &&
            refs.none { it.authoritativeStatus.name in setOf("DISPUTED", "SUPERSEDED", "RETIRED", "PROPOSED") } &&
            (!failClosed || refs.none { it.freshnessState == FreshnessState.STALE || it.freshnessState == FreshnessState.INVALIDATED })
        // receiptId and retrievalReceiptId come from separate id() calls, so they hold two
        // different UUIDs.
        val receipt = RetrievalReceipt(
            receiptId = id(),
            executiveId = executiveId,
            objectiveId = objectiveId,
            decisionId = decisionId,
            queryIntent = queryIntent,
            notesRetrieved = refs,
            contradictionsFound = open,
            activeDecisionsFound = active,
            risksFound = risks,
            lessonsFound = lessons,
            protocolsIdentified = protocols,
            ownerResolved = ownerResolved,
            receivedAt = Clock.System.now(),
            retrievalReceiptId = id(),
        )
        // The receipt is persisted before auditing, so a later checkProtocolCompliance call can
        // load it by id.
        brain.insertReceipt(tenantId, receipt)
        audit(scope = "retrieval", executiveId = executiveId, type = "KNOWLEDGE_RETRIEVED", payload = receipt)
        return receipt
    }

    fun loadRetrievalReceipt(receiptId: String, tenantId: String = "colter-hq"): RetrievalReceipt? =
        brain.loadReceipt(tenantId, receiptId)

    // ---- Decisions -----------------------------------------------------

    fun createDecision(decision: DecisionRecord, tenantId: String = "colter-hq"): DecisionRecord {
        // Checks run in a fixed order, so a decision missing both a receipt and an owner reports
        // only the missing receipt. The receipt reference is only tested for being non-blank and
        // is not loaded here.
        if (decision.retrievalReceiptRef.isNullOrBlank()) {
            throw UnshareableKnowledgeException("Decision ${decision.decisionId} rejected: a material decision requires a retrieval receipt")
        }
        if (decision.owner.isBlank()) {
            throw UnshareableKnowledgeException("Decision ${decision.decisionId} rejected: owner is blank")
        }
        if (decision.evidenceReferences.isEmpty()) {
            throw UnshareableKnowledgeException("Decision ${decision.decisionId} rejected: at least one evidence reference is required")
        }
        // The duplicate-id check precedes the state check, so resubmitting an existing id fails as
        // a duplicate even when its state is not DRAFT.
        if (brain.loadDecision(tenantId, decision.decisionId) != null) {
            throw UnshareableKnowledgeException("Decision ${decision.decisionId} already exists (duplicate id)")
        }
        if (decision.state != DecisionState.DRAFT) {
            throw UnshareableKnowledgeException(
                "Decision ${decision.decisionId} rejected: new decisions must start in ${DecisionState.DRAFT}",
            )
        }
        // The state name is written as a separate argument, the same way transitionDecision writes
        // the new state.
        brain.insertDecision(tenantId, decision, decision.state.name)
        audit(scope = "decision", executiveId = decision.originatingExecutive, type = "DECISION_CREATED", payload = decision)
        return decision
    }

    fun transitionDecision(
        originatingExecutive: String,
        decisionId: String,
        to: DecisionState,
        tenantId: String = "colter-hq",
        approverId: String? = null,
        reason: String? = null,
    ): DecisionRecord {
        val current = brain.loadDecision(tenantId, decisionId)
            ?: throw UnshareableKnowledgeException("Decision $decisionId not found")
        // Legality comes only from DecisionTransitions.isLegal applied to the stored state. An
        // illegal request persists a violation against originatingExecutive before throwing, so
        // the violation survives the failed call while the decision stays unchanged.
        if (!DecisionTransitions.isLegal(current.state, to)) {
            recordViolation(
                executiveId = originatingExecutive,
                tenantId = tenantId,
                objectiveId = null,
                attemptedAction = "transition-decision:$decisionId:$to",
                applicableProtocol = "DecisionTransitions",
                violationType = ViolationType.MISSING_PROTOCOL,
                outcome = "Decision $decisionId cannot transition ${current.state} -> $to (illegal)",
            )
            throw UnshareableKnowledgeException("Illegal decision transition ${current.state} -> $to for decision $decisionId")
        }
        // Only the state changes; owner, evidence and receipt reference are carried over as
        // stored.
        val updated = current.copy(state = to)
        brain.updateDecision(tenantId, updated, to.name)
        audit(scope = "decision", executiveId = originatingExecutive, type = "DECISION_STATE_CHANGED", payload = updated)
        // A separate DECISION_APPROVED event is written only when the target is APPROVED and an
        // approver id is given; approving without one records just the state change. A null reason
        // is encoded as the text null in that payload.
        if (to == DecisionState.APPROVED && approverId != null) {
            audit(scope = "decision", executiveId = originatingExecutive, type = "DECISION_APPROVED", payload = mapOf("decisionId" to decisionId, "approverId" to approverId, "reason" to reason))
        }
        return updated
    }

    fun loadDecision(decisionId: String, tenantId: String = "colter-hq"): DecisionRecord? =
        brain.loadDecision(tenantId, decisionId)

    /**
     * Loads every decision of the tenant and filters in memory.
     */
    fun decisionsAwaitingApproval(tenantId: String = "colter-hq"): List<DecisionRecord> =
        brain.loadAllDecisions(tenantId).filter { it.state == DecisionState.AWAITING_APPROVAL }

    // ---- Knowledge relations ------------------------------------------

    fun supersedeNote(
        executiveId: String,
        oldNoteId: String,
        newNoteId: String,
        tenantId: String = "colter-hq",
        reason: String = "superseded by $newNoteId",
    ): KnowledgeRelationship {
        // The old note must exist, but the new note need not. If newNoteId is not stored, the old
        // note is still marked SUPERSEDED and the relationship is still written; only the
        // back-link on the new note is skipped.
        val old = brain.loadNote(tenantId, oldNoteId)
            ?: throw UnshareableKnowledgeException("Note $oldNoteId not found")
        // supersededBy is appended to, not replaced, so a note superseded twice lists both
        // successors, and repeating the same pair appends the same id again. The version number is
        // left unchanged.
        val superseded = old.copy(
            authoritativeStatus = AuthoritativeStatus.SUPERSEDED,
            supersededBy = old.supersededBy + newNoteId,
            updatedAt = Clock.System.now(),
        )
        brain.updateNote(superseded)
        brain.loadNote(tenantId, newNoteId)?.let { newNote ->
            val updated = newNote.copy(supersedes = newNote.supersedes + oldNoteId)
            brain.updateNote(updated)
        }
        val rel = KnowledgeRelationship(
            relationshipId = id(),
            fromNote = oldNoteId,
            toNote = newNoteId,
            relationshipType = KnowledgeRelationType.SUPERSEDED_BY,
            createdAt = Clock.System.now(),
            createdBy = executiveId,
        )
        brain.insertRelationship(tenantId, rel)
        // The correction reloads the note after the update above, so previousVersion is the stored
        // version. previousValue is the authority status captured before the change.
        recordCorrection(
            noteId = oldNoteId,
            tenantId = tenantId,
            previousValue = old.authoritativeStatus.name,
            newValue = "SUPERSEDED",
            correctionType = CorrectionType.SUPERSESSION,
            reason = reason,
            sourceAuthority = CorrectionSourceAuthority.EXECUTIVE_APPROVED,
            correctedBy = executiveId,
        )
        audit(scope = "knowledge", executiveId = executiveId, type = "KNOWLEDGE_SUPERSEDED", payload = mapOf("old" to oldNoteId, "new" to newNoteId))
        return rel
    }

    fun retireNote(
        executiveId: String,
        noteId: String,
        reason: String,
        tenantId: String = "colter-hq",
    ): KnowledgeNote {
        val current = brain.loadNote(tenantId, noteId)
            ?: throw UnshareableKnowledgeException("Note $noteId not found")
        // Both lifecycle status and authoritative status become RETIRED, so retrieve then treats
        // the note as non-authoritative and ownerResolved turns false. The correction records the
        // previous lifecycle status, not the previous authority status.
        val retired = current.copy(
            status = KnowledgeStatus.RETIRED,
            authoritativeStatus = AuthoritativeStatus.RETIRED,
            updatedAt = Clock.System.now(),
        )
        brain.updateNote(retired)
        recordCorrection(
            noteId = noteId,
            tenantId = tenantId,
            previousValue = current.status.name,
            newValue = "RETIRED",
            correctionType = CorrectionType.RETRACTION,
            reason = reason,
            sourceAuthority = CorrectionSourceAuthority.EXECUTIVE_APPROVED,
            correctedBy = executiveId,
        )
        audit(scope = "knowledge", executiveId = executiveId, type = "KNOWLEDGE_RETIRED", payload = mapOf("noteId" to noteId, "reason" to reason))
        return retired
    }

    // ---- Contradictions ------------------------------------------------

    fun reportContradiction(
        executiveId: String,
        conflictingNotes: List<String>,
        conflictType: ConflictType,
        affectedObjectives: List<String>,
        severity: ContradictionSeverity,
        requiredOwner: String,
        evidenceReferences: List<String>,
        tenantId: String = "colter-hq",
    ): ContradictionRecord {
        // A new contradiction always starts OPEN, with a fixed required-action text and
        // affectedExecutives set to the reporter alone. conflictingNotes are stored as given,
        // without checking that those notes exist.
        val rec = ContradictionRecord(
            contradictionId = id(),
            conflictingNotes = conflictingNotes,
            conflictType = conflictType,
            affectedObjectives = affectedObjectives,
            affectedExecutives = listOf(executiveId),
            severity = severity,
            requiredAction = "block material decisions depending on these notes",
            requiredOwner = requiredOwner,
            status = ResolutionStatus.OPEN,
            evidenceReferences = evidenceReferences,
            createdAt = Clock.System.now(),
        )
        brain.insertContradiction(tenantId, rec)
        audit(scope = "contradiction", executiveId = executiveId, type = "CONTRADICTION_DETECTED", payload = rec)
        return rec
    }

    fun resolveContradiction(
        executiveId: String,
        contradictionId: String,
        resolution: String,
        tenantId: String = "colter-hq",
    ): ContradictionRecord {
        val current = brain.loadContradiction(tenantId, contradictionId)
            ?: throw UnshareableKnowledgeException("Contradiction $contradictionId not found")
        // Any stored contradiction can be resolved, including one already RESOLVED, in which case
        // its resolution text is replaced.
        val resolved = current.copy(status = ResolutionStatus.RESOLVED, resolution = resolution)
        brain.updateContradiction(tenantId, resolved)
        audit(scope = "contradiction", executiveId = executiveId, type = "CONTRADICTION_RESOLVED", payload = resolved)
        return resolved
    }

    fun loadContradiction(id: String, tenantId: String = "colter-hq"): ContradictionRecord? =
        brain.loadContradiction(tenantId, id)

    fun openContradictions(tenantId: String = "colter-hq"): List<ContradictionRecord> =
        brain.loadOpenContradictions(tenantId)

    // ---- Lessons ------------------------------------------------------

    fun publishLesson(
        lesson: LessonRecord,
        tenantId: String = "colter-hq",
    ): LessonRecord {
        // The link and evidence checks run before the duplicate check, so an incomplete lesson is
        // rejected on content even if its id already exists.
        if (lesson.knowledgeLinks.isEmpty()) {
            throw UnshareableKnowledgeException("Lesson ${lesson.lessonId} rejected: a lesson must be linked to the knowledge it improves")
        }
        if (lesson.supportingEvidence.isEmpty()) {
            throw UnshareableKnowledgeException("Lesson ${lesson.lessonId} rejected: supporting evidence required")
        }
        if (brain.loadLesson(tenantId, lesson.lessonId) != null) {
            throw UnshareableKnowledgeException("Lesson ${lesson.lessonId} already exists (duplicate id)")
        }
        brain.insertLesson(tenantId, lesson)
        audit(scope = "lesson", executiveId = lesson.originatingExecutive, type = "LESSON_PUBLISHED", payload = lesson)
        // The lesson is stored before its relationships. Each knowledge link then gets its own
        // RELATED_LESSON relationship and LESSON_LINKED event, so three links write three
        // relationships, and a repeated link id writes a repeated relationship.
        lesson.knowledgeLinks.forEach { kId ->
            val rel = KnowledgeRelationship(
                relationshipId = id(),
                fromNote = lesson.lessonId,
                toNote = kId,
                relationshipType = KnowledgeRelationType.RELATED_LESSON,
                createdAt = Clock.System.now(),
                createdBy = lesson.originatingExecutive,
            )
            brain.insertRelationship(tenantId, rel)
            audit(scope = "lesson", executiveId = lesson.originatingExecutive, type = "LESSON_LINKED", payload = rel)
        }
        return lesson
    }

    fun loadLesson(id: String, tenantId: String = "colter-hq"): LessonRecord? =
        brain.loadLesson(tenantId, id)

    // ---- Relationships -------------------------------------------------

    fun link(rel: KnowledgeRelationship, tenantId: String = "colter-hq"): KnowledgeRelationship {
        // Stores the relationship exactly as given, with no note validation and no audit event,
        // unlike the relationships written by supersedeNote and publishLesson.
        brain.insertRelationship(tenantId, rel)
        return rel
    }

    fun relationshipsFor(noteId: String, tenantId: String = "colter-hq"): List<KnowledgeRelationship> =
        brain.loadRelationshipsFor(tenantId, noteId)

    // ---- Pre-reasoning protocol gate ----------------------------------

    fun checkProtocolCompliance(
        executiveId: String,
        objectiveId: String?,
        action: String,
        retrievalReceiptId: String?,
        authorityDecision: AuthorityDecision,
        hasEvidence: Boolean,
        openContradictionsForAction: List<String>,
        tenantId: String = "colter-hq",
    ): ProtocolComplianceCheck {
        // Every failing condition adds one reason, and any reason at all makes the result BLOCKED;
        // there is no partial outcome.
        val reasons = mutableListOf<String>()
        // A null or unknown receipt id leaves receipt null. That makes protocolIdentified,
        // protocolIsCurrent, protocolIsAuthoritative and knowledgeRetrieved all false, since null
        // == true is false. Example: no receipt id and no objective, with evidence present, no
        // contradictions and an authority decision that is neither PROHIBITED nor
        // APPROVAL_REQUIRED, gives three reasons: no receipt, no knowledge retrieved, not linked
        // to an objective.
        val receipt = retrievalReceiptId?.let { brain.loadReceipt(tenantId, it) }
        val protocolIdentified = receipt != null
        // Currency and authority are judged on the freshness and authority captured in the receipt
        // when it was written, not on the notes' present state.
        val protocolIsCurrent =
            receipt?.notesRetrieved?.none {
                it.freshnessState == FreshnessState.STALE || it.freshnessState == FreshnessState.INVALIDATED
            } == true
        val protocolIsAuthoritative =
            receipt?.notesRetrieved?.none {
                it.authoritativeStatus.name in setOf("PROPOSED", "DISPUTED", "SUPERSEDED", "RETIRED")
            } == true
        val knowledgeRetrieved = receipt?.let { it.notesRetrieved.isNotEmpty() } == true
        if (!protocolIdentified) reasons.add("no retrieval receipt (pre-reasoning protocol not run)")
        // A receipt that was found but has ownerResolved false still blocks.
        if (receipt != null && !receipt.ownerResolved) reasons.add("retrieval failed closed (freshness/authority problem)")
        if (!knowledgeRetrieved) reasons.add("no knowledge retrieved")
        val decisionOwnerValid = true
        // APPROVAL_REQUIRED leaves executiveHasAuthority true but still adds a reason, so the
        // check blocks until a different authority decision is passed. PROHIBITED adds two
        // reasons.
        val executiveHasAuthority = authorityDecision != AuthorityDecision.PROHIBITED
        if (!executiveHasAuthority) reasons.add("executive lacks authority (PROHIBITED)")
        val approvalValid = true
        if (authorityDecision == AuthorityDecision.APPROVAL_REQUIRED) reasons.add("approval required (action remains blocked until granted)")
        if (authorityDecision == AuthorityDecision.PROHIBITED) reasons.add("action is prohibited")
        if (!hasEvidence) reasons.add("required evidence missing")
        // Any non-empty list of contradiction ids blocks; the caller decides which contradictions
        // apply to the action.
        val unresolved = openContradictionsForAction.isNotEmpty()
        if (unresolved) reasons.add("unresolved contradictions block this action")
        val scopePermitsAccess = true
        val linkedToObjective = objectiveId != null
        if (!linkedToObjective) reasons.add("action is not linked to an objective")
        val isAuditable = true
        val result = if (reasons.isNotEmpty()) ProtocolComplianceResult.BLOCKED
        else ProtocolComplianceResult.COMPLIANT
        val check = ProtocolComplianceCheck(
            id = id(),
            executiveId = executiveId,
            objectiveId = objectiveId,
            action = action,
            protocolIdentified = protocolIdentified,
            protocolIsCurrent = protocolIsCurrent,
            protocolIsAuthoritative = protocolIsAuthoritative,
            knowledgeRetrieved = knowledgeRetrieved,
            retrievalReceiptId = retrievalReceiptId,
            decisionOwnerValid = decisionOwnerValid,
            executiveHasAuthority = executiveHasAuthority,
            approvalValid = approvalValid,
            requiredEvidenceIncluded = hasEvidence,
            unresolvedContradictionsRespected = unresolved,
            accessScopeValid = scopePermitsAccess,
            actionTracedToObjective = linkedToObjective,
            actionIsAuditable = isAuditable,
            result = result,
            reasons = reasons,
            checkedAt = Clock.System.now(),
        )
        // A blocked check is stored as a HIGH violation before auditing. It is typed
        // MISSING_PROTOCOL when no receipt was found and NO_AUTHORITY for every other cause, and
        // its outcome joins all reasons with semicolons.
        if (result == ProtocolComplianceResult.BLOCKED) {
            recordViolation(
                executiveId = executiveId,
                tenantId = tenantId,
                objectiveId = objectiveId,
                attemptedAction = action,
                applicableProtocol = "CognitiveGovernanceProtocol",
                violationType = if (!protocolIdentified) ViolationType.MISSING_PROTOCOL else ViolationType.NO_AUTHORITY,
                outcome = "Blocked: ${reasons.joinToString("; ")}",
            )
        }
        audit(scope = "protocol", executiveId = executiveId, type = "PROTOCOL_COMPLIANCE_CHECKED", payload = check)
        return check
    }

    // ---- Violations ----------------------------------------------------

    fun recordViolation(
        executiveId: String,
        tenantId: String = "colter-hq",
        objectiveId: String? = null,
        attemptedAction: String,
        applicableProtocol: String,
        violationType: ViolationType,
        outcome: String,
        severity: ViolationSeverity = ViolationSeverity.HIGH,
        evidence: List<String> = emptyList(),
    ): ProtocolViolationRecord {
        // Each violation starts OPEN with no resolution time, and severity defaults to HIGH.
        val rec = ProtocolViolationRecord(
            violationId = id(),
            executiveId = executiveId,
            objectiveId = objectiveId,
            attemptedAction = attemptedAction,
            applicableProtocol = applicableProtocol,
            violationType = violationType,
            outcomeProduced = outcome,
            severity = severity,
            evidence = evidence,
            createdAt = Clock.System.now(),
            resolvedAt = null,
            resolutionStatus = ViolationResolutionStatus.OPEN,
        )
        brain.insertViolation(tenantId, rec)
        audit(scope = "violation", executiveId = executiveId, type = "PROTOCOL_VIOLATION_RECORDED", payload = rec)
        return rec
    }

    fun loadViolation(id: String, tenantId: String = "colter-hq"): ProtocolViolationRecord? =
        brain.loadViolation(tenantId, id)

    fun violations(tenantId: String = "colter-hq"): List<ProtocolViolationRecord> =
        brain.loadAllViolations(tenantId)

    // ---- Knowledge evolution -----------------------------------------

    fun proposeEvolution(proposal: KnowledgeEvolutionProposal, tenantId: String = "colter-hq"): KnowledgeEvolutionProposal {
        // Only duplicate ids are rejected. The proposal is stored in whatever state the caller
        // set, with no audit event.
        if (brain.loadProposal(tenantId, proposal.proposalId) != null) {
            throw UnshareableKnowledgeException("Proposal ${proposal.proposalId} already exists (duplicate id)")
        }
        brain.insertProposal(tenantId, proposal)
        return proposal
    }

    /**
     * Move a proposal to the [EvolutionState] [to]. Approving a proposal that
     * requires approval needs an explicit [approverId]. Returns the new proposal.
     */
    fun transitionProposal(proposalId: String, to: EvolutionState, tenantId: String = "colter-hq", approverId: String? = null): KnowledgeEvolutionProposal {
        val current = brain.loadProposal(tenantId, proposalId)
            ?: throw UnshareableKnowledgeException("Proposal $proposalId not found")
        // Only a move to APPROVED is gated. Proposals of type REVISE_AUTHORITY, REVISE_PROTOCOL or
        // NEW_PROTOCOL need a non-null approverId, while other types and other target states pass
        // without one. The approver id itself is not stored.
        when (to) {
            EvolutionState.APPROVED -> {
                if (proposalRequiresApproval(current) && approverId == null) {
                    throw UnshareableKnowledgeException("Proposal $proposalId requires approval to transition to APPROVED")
                }
            }
            else -> {
            }
        }
        // decidedAt is stamped on APPROVED or REJECTED and kept otherwise, so a later move to
        // another state preserves the earlier decision time.
        val updated = current.copy(state = to, decidedAt =
            if (to == EvolutionState.APPROVED || to == EvolutionState.REJECTED) Clock.System.now() else current.decidedAt)
        // The proposal is saved before any note is retired. If retireNote then throws, for example
        // because the target note is missing, the proposal stays in its new state.
        brain.updateProposal(tenantId, updated)
        // An approved RETIRE proposal retires its target note
        when (proposalAction(current)) {
            // Only a RETIRE proposal moved to APPROVED with a non-null targetNoteId retires a
            // note, and the retirement is attributed to the proposal's originating executive.
            EvolutionAction.SUPERSEDE, EvolutionAction.RETIRE -> {
                current.targetNoteId?.let { tn ->
                    if (proposalAction(current) == EvolutionAction.RETIRE && to == EvolutionState.APPROVED) {
                        retireNote(current.originatingExecutive, tn, "evolution proposal ${current.proposalId}", tenantId)
                    }
                }
            }
            else -> {
            }
        }
        return updated
    }

    private fun proposalRequiresApproval(p: KnowledgeEvolutionProposal): Boolean =
        p.proposalType == ProposalType.REVISE_AUTHORITY ||
            p.proposalType == ProposalType.REVISE_PROTOCOL ||
            p.proposalType == ProposalType.NEW_PROTOCOL

    private fun proposalAction(p: KnowledgeEvolutionProposal): EvolutionAction = p.proposedAction

    // ---- Correction lineage -------------------------------------------

    fun recordCorrection(
        noteId: String,
        tenantId: String,
        previousValue: String,
        newValue: String,
        correctionType: CorrectionType,
        reason: String,
        sourceAuthority: CorrectionSourceAuthority,
        correctedBy: String,
        evidenceReference: String? = null,
    ): KnowledgeCorrection {
        // The note must exist, and the version pair comes from the stored note: stored version 2
        // gives previousVersion 2 and newVersion 3. The note itself is not modified here.
        val note = brain.loadNote(tenantId, noteId)
            ?: throw UnshareableKnowledgeException("Note $noteId not found for correction")
        val correction = KnowledgeCorrection(
            correctionId = id(),
            affectedNote = noteId,
            tenantId = tenantId,
            previousVersion = note.version,
            newVersion = note.version + 1,
            previousValue = previousValue,
            newValue = newValue,
            correctionType = correctionType,
            reason = reason,
            sourceAuthority = sourceAuthority,
            correctedBy = correctedBy,
            evidenceReference = evidenceReference,
            correctedAt = Clock.System.now(),
        )
        brain.insertCorrection(tenantId, correction)
        audit(scope = "correction", executiveId = correctedBy, type = "KNOWLEDGE_CORRECTED", payload = correction)
        return correction
    }

    fun loadCorrections(noteId: String, tenantId: String = "colter-hq"): List<KnowledgeCorrection> =
        brain.loadCorrectionsForNote(tenantId, noteId)

    // ---- Access scopes ------------------------------------------------

    fun grantAccessScope(scope: ExecutiveAccessScope): ExecutiveAccessScope {
        brain.upsertAccessScope(scope)
        // Audited on every call, whether the repository inserts or replaces the scope.
        audit(scope = "access", executiveId = scope.executiveId, type = "ACCESS_SCOPE_GRANTED", payload = scope)
        return scope
    }

    fun loadAccessScope(tenantId: String, executiveId: String): ExecutiveAccessScope? =
        brain.loadAccessScope(tenantId, executiveId)

    /**
     * An executive with no stored access scope resolves to an empty set rather than null.
     */
    fun resolveDataScopes(tenantId: String, executiveId: String): Set<NoteDataScope> =
        brain.loadAccessScope(tenantId, executiveId)?.dataScopes ?: emptySet()

    // ---- Reality snapshot ---------------------------------------------

    fun realitySnapshot(subject: String, tenantId: String = "colter-hq"): CompanyRealitySnapshot {
        val all = brain.loadAllNotes(tenantId)
        // Matching is a case-insensitive substring test on title, knowledge type name or note id.
        // An empty subject matches every note, and "risk" matches every RISK note. Each match is
        // verified with its owner as the reader, so one broken canonical note makes the whole
        // snapshot throw.
        val matching = all.filter { it.title.contains(subject, true) || it.knowledgeType.name.contains(subject, true) || it.noteId.contains(subject, true) }
            .onEach { verifyCanonicalProjection(it, it.owner) }
        val authoritativeFacts = matching
            .filter { it.authoritativeStatus == AuthoritativeStatus.AUTHORITATIVE || it.authoritativeStatus == AuthoritativeStatus.APPROVED }
            .map { it.toNoteReference() }
        // Unknowns take EVALUATION notes plus any PROPOSED note. Assumptions are PROPOSED DECISION
        // notes, so every assumption also appears among the unknowns.
        val unknowns = matching.filter { it.knowledgeType == KnowledgeType.EVALUATION || it.authoritativeStatus == AuthoritativeStatus.PROPOSED }.map { it.toNoteReference() }
        val assumptions = matching.filter { it.knowledgeType == KnowledgeType.DECISION && it.authoritativeStatus == AuthoritativeStatus.PROPOSED }.map { it.toNoteReference() }
        // Open contradictions, and the governing decisions below, are tenant-wide rather than
        // narrowed to the matching notes.
        val active = brain.loadOpenContradictions(tenantId).map { it.contradictionId }
        val corrections = matching.flatMap { brain.loadCorrectionsForNote(tenantId, it.noteId) }
        val governingDecisions = brain.loadAllDecisions(tenantId)
            .filter { it.state == DecisionState.ACTIVE || it.state == DecisionState.APPROVED || it.state == DecisionState.VERIFIED }
            .map { it.decisionId }
        // Counts use effective freshness, so a CURRENT note past its review date is counted as
        // stale. Each note lands in at most one bucket.
        val freshness = FreshnessSummary(
            currentCount = matching.count { effectiveFreshness(it) == FreshnessState.CURRENT },
            reviewDueCount = matching.count { effectiveFreshness(it) == FreshnessState.REVIEW_DUE },
            staleCount = matching.count { effectiveFreshness(it) == FreshnessState.STALE },
            invalidatedCount = matching.count { effectiveFreshness(it) == FreshnessState.INVALIDATED },
            unknownCount = matching.count { effectiveFreshness(it) == FreshnessState.UNKNOWN },
        )
        // Sources are the distinct evidence references across all matching notes, in
        // first-occurrence order.
        val sources = matching.flatMap { it.evidenceReferences }.distinct()
        return CompanyRealitySnapshot(
            tenantId = tenantId,
            subject = subject,
            queriedAt = Clock.System.now(),
            authoritativeFacts = authoritativeFacts,
            unknowns = unknowns,
            assumptions = assumptions,
            activeContradictions = active,
            corrections = corrections,
            governingDecisions = governingDecisions,
            freshness = freshness,
            sourcesOfTheory = sources,
        )
    }

    // ---- Boot / reload / evidence --------------------------------------

    /**
     * Verifies the canonical projection of every stored note of the tenant
     * and returns the number of notes.
     */
    fun reload(tenantId: String = "colter-hq"): Int {
        // Verification stops at the first failing note by throwing, so the count is returned only
        // when every note passes. Notes without a canonical path are counted but skip
        // verification.
        val notes = brain.loadAllNotes(tenantId)
        notes.forEach { verifyCanonicalProjection(it, it.owner) }
        return notes.size
    }

    /**
     * Ingest a source-of-truth note. Stores the note and records the content
     * hash + lineage in a [SourceIngestionRecord], with idempotency keyed by
     * [SourceIngestionRecord.contentHash].
     *
     * Returns the note identifier. If a record already exists for the content
     * hash, the existing note id is returned and no note is stored.
     */
    fun ingestSource(
        note: KnowledgeNote,
        tenantId: String = "colter-hq",
        sourceUri: String,
        authority: SourceIngestAuthority,
        classification: SourceClassification,
        lineage: List<String> = emptyList(),
    ): String {
        val bound = if (note.tenantId == tenantId) note else note.copy(tenantId = tenantId)
        validateNoteMetadata(bound)
        // The idempotency hash covers noteId, title, type, source URI and each assertion's kind,
        // statement and evidence references. The same content ingested under another note id or
        // URI therefore hashes differently and is not deduplicated.
        val contentHash = structuredContentHash(bound, sourceUri)
        val existing = brain.findIngestionByHash(tenantId, contentHash)
        // A hash hit returns the earlier note id without storing anything or checking the incoming
        // noteId, so re-ingesting identical content under the same id succeeds rather than failing
        // as a duplicate.
        if (existing != null) {
            audit(
                scope = "ingestion", executiveId = bound.owner, type = "INGESTION_DEDUPLICATED",
                payload = mapOf("hash" to contentHash, "noteId" to existing.resultingNoteId),
            )
            return existing.resultingNoteId
        }
        // A new hash whose id is already in use fails, so changed content cannot overwrite an
        // existing note through this path.
        if (brain.loadNote(tenantId, bound.noteId) != null) {
            throw UnshareableKnowledgeException("Note ${bound.noteId} already exists (duplicate id)")
        }
        brain.insertNote(bound)
        val record = SourceIngestionRecord(
            tenantId = tenantId,
            ingestionId = id(),
            sourceUri = sourceUri,
            ingestedAt = Clock.System.now(),
            authority = authority,
            classification = classification,
            contentHash = contentHash,
            resultingNoteId = bound.noteId,
            lineage = lineage,
        )
        brain.ingestSource(record)
        audit(scope = "ingestion", executiveId = bound.owner, type = "SOURCE_INGESTED", payload = mapOf("source" to sourceUri, "hash" to contentHash, "authority" to authority.name))
        return bound.noteId
    }

    /**
     * Publish canonical knowledge into Obsidian (unless already present with
     * the same content) and store its structured projection and ingestion
     * lineage. Content with secret markers is rejected.
     */
    fun ingestCanonicalSource(
        note: KnowledgeNote,
        tenantId: String = "colter-hq",
        canonicalPath: String,
        markdown: String,
        authority: SourceIngestAuthority,
        classification: SourceClassification,
        lineage: List<String> = emptyList(),
    ): String {
        // Both checks use require, so blank input throws IllegalArgumentException, while every
        // later rejection throws UnshareableKnowledgeException.
        require(canonicalPath.isNotBlank()) { "canonical knowledge path is blank" }
        require(markdown.isNotBlank()) { "canonical knowledge content is blank" }
        // The secret scan runs before anything touches the store or the vault, and the exception
        // reports only how many markers were found.
        val markers = scanForSecrets(markdown)
        if (markers.isNotEmpty()) {
            throw UnshareableKnowledgeException("Canonical knowledge content contains ${markers.size} secret marker(s)")
        }
        // Unlike ingestSource, the note is always copied, stamping both the tenant and the
        // canonical path.
        val bound = note.copy(tenantId = tenantId, canonicalPath = canonicalPath)
        validateNoteMetadata(bound)
        val sourceUri = "obsidian://$canonicalPath"
        // Deduplication is keyed on the Markdown hash alone, so identical Markdown at another path
        // or under another note id resolves to the note ingested first.
        val contentHash = sha256(markdown)
        // A duplicate is returned only after the existing projection still verifies against its
        // vault file. A stored record whose note is missing throws.
        brain.findIngestionByHash(tenantId, contentHash)?.let { existing ->
            val existingNote = brain.loadNote(tenantId, existing.resultingNoteId)
                ?: throw UnshareableKnowledgeException("Canonical ingestion ${existing.ingestionId} has no structured projection")
            verifyCanonicalProjection(existingNote, existingNote.owner)
            audit(
                scope = "ingestion", executiveId = bound.owner, type = "INGESTION_DEDUPLICATED",
                payload = mapOf("hash" to contentHash, "noteId" to existing.resultingNoteId),
            )
            return existing.resultingNoteId
        }
        if (brain.loadNote(tenantId, bound.noteId) != null) {
            throw UnshareableKnowledgeException("Note ${bound.noteId} already exists (duplicate id)")
        }
        // The vault is read as the note owner. An absent file is published, an identical file is
        // left untouched, and different content at the path throws before anything is stored.
        val currentCanonical = obsidian.read(bound.owner, canonicalPath)
        if (currentCanonical != null && currentCanonical != markdown) {
            throw UnshareableKnowledgeException("Canonical knowledge path $canonicalPath already contains different content")
        }
        if (currentCanonical == null) obsidian.publish(bound.owner, canonicalPath, markdown)
        // The note and its ingestion record are stored only after the file exists.
        // verifyCanonicalProjection needs both: a note with a canonical path and no ingestion
        // record fails verification.
        brain.insertNote(bound)
        brain.ingestSource(
            SourceIngestionRecord(
                tenantId = tenantId,
                ingestionId = id(),
                sourceUri = sourceUri,
                ingestedAt = Clock.System.now(),
                authority = authority,
                classification = classification,
                contentHash = contentHash,
                resultingNoteId = bound.noteId,
                lineage = lineage,
            ),
        )
        audit(
            scope = "ingestion", executiveId = bound.owner, type = "CANONICAL_SOURCE_INGESTED",
            payload = mapOf("source" to sourceUri, "hash" to contentHash, "authority" to authority.name),
        )
        return bound.noteId
    }

    /** Audit events of an executive, for continuity export / replay. */
    fun auditContinuity(executiveId: String): List<ExecutiveAuditEvent> =
        repo.loadAuditEvents(executiveId)

    /**
     * Write an evidence artifact whose content hash is derived from
     * [contentRef] and [summary], and audit its publication.
     */
    fun publishGovernanceEvidence(
        executiveId: String,
        objectiveId: String?,
        kind: EvidenceKind,
        summary: String,
        contentRef: String,
        executiveVersion: Int,
        runtimeEnvironment: String? = null,
        commitSha: String? = null,
    ): ExecutiveEvidence {
        // The content hash covers contentRef immediately followed by summary, with no separator
        // between them; the referenced artifact itself is not read.
        val evidence = ExecutiveEvidence(
            id = Id(id()),
            executiveId = executiveId,
            objectiveId = objectiveId,
            workItemId = null,
            kind = kind,
            summary = summary,
            contentHash = sha256(contentRef + summary),
            contentRef = contentRef,
            publishedAt = Clock.System.now(),
            executiveVersion = executiveVersion,
            runtimeEnvironment = runtimeEnvironment,
            commitSha = commitSha,
        )
        // Evidence goes to ExecutiveRepository, like the audit trail, not to the knowledge
        // repository.
        repo.insertEvidence(evidence)
        audit(scope = "evidence", executiveId = executiveId, type = "EVIDENCE_PUBLISHED", payload = mapOf("kind" to kind.name, "hash" to evidence.contentHash))
        return evidence
    }

    // ---- helpers -------------------------------------------------------

    private fun audit(
        scope: String,
        executiveId: String,
        type: String,
        payload: Any,
    ) {
        // Each event gets a fresh random id, no trace id, and whatever executive id the caller
        // passes, which updateNote fills with a note id.
        repo.insertAuditEvent(
            ExecutiveAuditEvent(
                id = Id(id()),
                executiveId = executiveId,
                eventType = type,
                payloadJson = encodePayload(payload),
                createdAt = Clock.System.now(),
                traceId = null,
            ),
        )
    }

    /**
     * Maps and lists become JSON-like text with every key and value quoted and inner double quotes
     * backslash-escaped. For example, mapOf("a" to 1, "b" to null) gives {"a":"1","b":"null"}.
     * Strings pass through unchanged, and any other object is stored as its toString output.
     */
    private fun encodePayload(p: Any): String = when (p) {
        is Map<*, *> -> p.entries.joinToString(",", "{", "}") { (k, v) ->
            "\"${k?.toString()?.replace("\"", "\\\"")}\":\"${v?.toString()?.replace("\"", "\\\"")}\""
        }
        is List<*> -> p.joinToString(",", "[", "]") { "\"${it?.toString()?.replace("\"", "\\\"")}\"" }
        is String -> p
        else -> p.toString()
    }

    /**
     * Random UUID text of 36 characters, used for every id this class generates.
     */
    private fun id(): String = UUID.randomUUID().toString()

    /**
     * Fields are joined with colons and assertions with a bar, in assertion order, so reordering
     * assertions changes the hash. ingestSource uses it for idempotency, and
     * verifyCanonicalProjection treats it as the older hash it migrates from.
     */
    private fun structuredContentHash(note: KnowledgeNote, sourceUri: String): String =
        sha256(
            "${note.noteId}:${note.title}:${note.knowledgeType.name}:$sourceUri:" +
                note.assertions.joinToString("|") { assertion ->
                    "${assertion.kind}:${assertion.statement}:${assertion.evidenceReferences.joinToString(",")}"
                },
        )

    private fun verifyCanonicalProjection(note: KnowledgeNote, readerId: String) {
        // Notes without a canonical path return at once and are never checked.
        val canonicalPath = note.canonicalPath ?: return
        val ingestion = brain.findIngestionForNote(note.tenantId, note.noteId)
            ?: throw UnshareableKnowledgeException("Canonical projection ${note.noteId} has no source-ingestion lineage")
        val expectedSourceUri = "obsidian://$canonicalPath"
        if (ingestion.sourceUri != expectedSourceUri) {
            throw UnshareableKnowledgeException("Canonical projection ${note.noteId} source lineage does not match $canonicalPath")
        }
        // The file is read as readerId, and a null read throws.
        val canonical = obsidian.read(readerId, canonicalPath)
            ?: throw UnshareableKnowledgeException("Canonical knowledge for ${note.noteId} is unavailable at $canonicalPath")
        val canonicalHash = sha256(canonical)
        // The usual case is that the stored hash equals the SHA-256 of the current file text.
        if (ingestion.contentHash == canonicalHash) return

        // Records hashed with the structured (legacy) hash are migrated to the Markdown hash
        val legacyHash = structuredContentHash(note, expectedSourceUri)
        // Migration happens only when two things hold: the stored hash equals the structured hash
        // recomputed from the current note, and the repository reports that it swapped that value
        // for the file hash. Otherwise the mismatch throws. After a migration, later checks
        // succeed at the direct comparison above.
        if (
            ingestion.contentHash == legacyHash &&
            brain.replaceIngestionContentHash(note.tenantId, ingestion.ingestionId, legacyHash, canonicalHash)
        ) {
            audit(
                scope = "ingestion",
                executiveId = note.owner,
                type = "CANONICAL_CONTENT_HASH_MIGRATED",
                payload = mapOf("noteId" to note.noteId, "source" to expectedSourceUri, "hash" to canonicalHash),
            )
            return
        }
        throw UnshareableKnowledgeException("Canonical knowledge for ${note.noteId} does not match its durable projection lineage")
    }

    /**
     * Only CURRENT is downgraded, and only when a review date exists and is not in the future. A
     * CURRENT note whose review date is at or before now reads as STALE. A null review date or any
     * other state is returned unchanged, and the stored note is never modified.
     */
    private fun effectiveFreshness(note: KnowledgeNote): FreshnessState =
        if (note.freshnessState == FreshnessState.CURRENT && note.reviewDate?.let { it <= Clock.System.now() } == true) {
            FreshnessState.STALE
        } else {
            note.freshnessState
        }

    /**
     * Hashes the UTF-8 bytes, Kotlin's default for toByteArray, and renders each of the 32 digest
     * bytes as two lowercase hex digits, 64 characters in all. Negative bytes still print as two
     * digits because the formatter treats a Byte as unsigned.
     */
    private fun sha256(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(input.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Builds the same reference shape as retrieve, including the canonical-path owner fallback and
     * effective freshness, so snapshot entries and receipt entries line up field by field.
     */
    private fun KnowledgeNote.toNoteReference(): RetrievedNoteRef = RetrievedNoteRef(
        noteId = noteId,
        version = version,
        authoritativeStatus = authoritativeStatus,
        freshnessState = effectiveFreshness(this),
        ownerId = canonicalPath ?: owner,
    )
}
