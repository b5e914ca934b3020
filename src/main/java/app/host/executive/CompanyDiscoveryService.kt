/*
 * Keeps a service-side picture of what the company consists of, built from read-only discovery
 * runs, and publishes it as versioned snapshots and readiness reports. Callers usually pass a gate
 * check first, then start a run and feed it receipts, entities, conflicts, findings and proposals
 * under that run id. Entities are written through to the repository and cached in memory.
 * Conflicts, duplications, stale-work marks, do-not-touch entries, findings and proposals live
 * only in this instance's lists. Those lists become snapshot contents and counts, and the
 * readiness check reads the snapshot together with them. Every public method is synchronized on
 * the instance, so the shared maps and lists are only touched by one caller at a time, and each
 * step writes an audit event.
 */
package app.host.executive

import app.host.persistence.DiscoveredEntityRepository
import app.host.persistence.ExecutiveRepository
import app.shared.domain.AccessBlock
import app.shared.domain.CapabilityClassification
import app.shared.domain.CompanyEntity
import app.shared.domain.CompanyEntityType
import app.shared.domain.CompanyRealityGateResult
import app.shared.domain.CompanyUnderstandingSnapshot
import app.shared.domain.ConflictRecord
import app.shared.domain.ConflictSeverity
import app.shared.domain.DiscoveredPromptArtifact
import app.shared.domain.DiscoveryAccessMethod
import app.shared.domain.DiscoveryFailClosedException
import app.shared.domain.DiscoveryReceipt
import app.shared.domain.DiscoveryReconciliationStage
import app.shared.domain.DiscoveryRun
import app.shared.domain.DiscoveryRunStatus
import app.shared.domain.DiscoverySurface
import app.shared.domain.DoNotTouchEntry
import app.shared.domain.DuplicationRecord
import app.shared.domain.EntityRelationshipRef
import app.shared.domain.ExecutiveAuditEvent
import app.shared.domain.Id
import app.shared.domain.OrionReadinessAssessment
import app.shared.domain.OrionReadinessState
import app.shared.domain.OwnershipState
import app.shared.domain.PromptStateRef
import app.shared.domain.ReconciliationPriority
import app.shared.domain.ReconciliationProposal
import app.shared.domain.ReconciliationRecommendation
import app.shared.domain.ReuseAssessment
import app.shared.domain.ReuseRecommendation
import app.shared.domain.SecurityFinding
import app.shared.domain.SecurityFindingType
import app.shared.domain.SnapshotFinalStatus
import app.shared.domain.StaleWorkState

import java.io.File
import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * Read-only company discovery and canonical company understanding.
 *
 * Records discovery receipts, entities, duplications, conflicts, stale work, security findings
 * and reconciliation proposals, publishes snapshots and reports to Obsidian, and assesses
 * ORION readiness.
 *
 * Rules:
 *  - Fail-closed on private key indicators when requested.
 *  - Reconciliation proposals are NEVER auto-applied.
 *  - A conflicting CIO implementation puts ORION readiness into reconciliation-required.
 */
class CompanyDiscoveryService(
    private val gate: CompanyRealityGate,
    private val repo: DiscoveredEntityRepository,
    private val executiveRepo: ExecutiveRepository,
    private val obsidian: ObsidianGateway,
    private val workspaceRoot: File
) {
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    // In-memory state for the current run
    private val runs = mutableMapOf<String, DiscoveryRun>()
    /**
     * Entity cache keyed by entityId. It is seeded from the repository in init and updated by
     * discoverEntity and classifyCapability. publishSnapshot takes its entity list from these
     * keys.
     */
    private val entities = mutableMapOf<String, CompanyEntity>()
    /**
     * Receipts grouped by run id. A receipt is added here only when the repository reports a fresh
     * insert, so replays do not duplicate entries.
     */
    private val receipts = mutableMapOf<String, MutableList<DiscoveryReceipt>>()
    /**
     * Duplications found by fingerprint collision. Only their ids and count reach the snapshot,
     * and a non-empty list marks duplication risk as understood in the readiness check.
     */
    private val duplications = mutableListOf<DuplicationRecord>()
    /**
     * Conflicts recorded in this process. They are not written to the repository here; their ids
     * become the snapshot's contradictions.
     */
    private val conflicts = mutableListOf<ConflictRecord>()
    /**
     * Proposals keyed by reconciliationId. They are stored and listed, and nothing in this class
     * ever applies them.
     */
    private val proposals = mutableMapOf<String, ReconciliationProposal>()
    /**
     * Do-not-touch entries. Only their count is passed to insertSnapshot.
     */
    private val doNotTouch = mutableListOf<DoNotTouchEntry>()
    /**
     * Findings accumulated across every scan, as opposed to the per-call list that scanForSecrets
     * returns. Any CRITICAL entry here makes the security model count as inadequate.
     */
    private val securityFindings = mutableListOf<SecurityFinding>()
    /**
     * Pairs of entityId and stale state name, rendered as "id:STATE" in the snapshot's
     * orphanedSystems.
     */
    private val staleWork = mutableListOf<Pair<String, String>>()

    /**
     * Runs at construction, so the memory scope is registered before anything is published. The
     * cache is also filled before any lookup or snapshot, which makes entities from earlier
     * processes count in publishSnapshot and in the ownership check.
     */
    init {
        // Registers the "colter" scope with a "Company" root and "Company/Discovery" as a
        // sub-area. The snapshot and report paths used later both sit under that sub-area.
        obsidian.registerMemoryScope("colter", listOf("Company"), listOf("Company/Discovery"))
        // Hydrate entities from durable storage on startup
        repo.loadAllEntities().forEach { entities[it.entityId] = it }
    }

    // ── Company reality gate ──────────────────────────────────────────────────

    @Synchronized
    fun runGate(
        discoveredManifests: List<CanonicalAuthorityGate.DiscoveredManifest> = emptyList(),
        discoveredVaultExecutives: List<CanonicalAuthorityGate.DiscoveredManifest> = emptyList(),
        discoveredPromptArtifacts: List<DiscoveredPromptArtifact> = emptyList(),
        commitSha: String? = null
    ): CompanyRealityGateResult {
        // The gate decides on its own whether discovery may begin. This method only audits the
        // outcome and publishes it.
        val result = gate.validate(discoveredManifests, discoveredVaultExecutives,
            discoveredPromptArtifacts, commitSha)
        // A blocked result is still audited with the full result as payload, so refusals leave a
        // record.
        audit("company-reality-gate", "colter",
            if (result.readyToBeginDiscovery) "COMPANY_GATE_PASSED" else "COMPANY_GATE_BLOCKED",
            result)
        // Only a passing result is published. A blocked one is returned to the caller without
        // being published.
        if (result.readyToBeginDiscovery) gate.publishResult(result)
        return result
    }

    // ── Discovery runs ────────────────────────────────────────────────────────

    @Synchronized
    fun startRun(
        promptId: String,
        initiatedBy: String,
        surfaces: List<DiscoverySurface> = DiscoverySurface.values().toList(),
        traceId: String = id()
    ): DiscoveryRun {
        // Each run gets a fresh random runId and starts IN_PROGRESS. By default every
        // DiscoverySurface value is listed as enumerated.
        val run = DiscoveryRun(
            runId = id(), startedDate = Clock.System.now(),
            surfacesEnumerated = surfaces, promptId = promptId,
            discoveryStatus = DiscoveryRunStatus.IN_PROGRESS, traceId = traceId
        )
        // The run is held only in the in-memory map; this method does not write it to the
        // repository.
        runs[run.runId] = run
        // initiatedBy goes only into the audit payload and is not stored on the run.
        audit("discovery-run", "colter", "COMPANY_DISCOVERY_STARTED",
            mapOf("runId" to run.runId, "initiatedBy" to initiatedBy))
        return run
    }

    // ── Discovery receipts ────────────────────────────────────────────────────

    @Synchronized
    fun recordReceipt(
        runId: String,
        surface: DiscoverySurface,
        sourceType: String,
        sourceIdentifier: String,
        accessMethod: DiscoveryAccessMethod,
        discoveredArtefactIds: List<String> = emptyList(),
        authorityStatus: String = "evidenced",
        confidence: Double = 0.8,
        errors: List<String> = emptyList(),
        blockedAccess: List<AccessBlock> = emptyList(),
        contradictions: List<String> = emptyList(),
        traceId: String = id()
    ): DiscoveryReceipt {
        // Both checks throw IllegalArgumentException before anything is hashed, stored or audited.
        require(runId.isNotBlank()) { "runId must not be blank" }
        // Bounds are inclusive: 0.0 and 1.0 pass, while 1.2 or -0.1 throw.
        require(confidence in 0.0..1.0) { "confidence must be in [0.0, 1.0]" }
        // purpose and riskLevel are fixed text for every receipt. Clock.System.now() is read
        // twice, so discoveredDate and createdDate can differ by a few instants.
        val receipt = DiscoveryReceipt(
            receiptId = id(), discoveryRunId = runId, runId = sourceIdentifier,
            discoverySurface = surface, sourceType = sourceType,
            sourceIdentifier = sourceIdentifier,
            purpose = "read-only company understanding",
            accessMethod = accessMethod, riskLevel = "read-only",
            discoveredDate = Clock.System.now(),
            discoveredArtefactIds = discoveredArtefactIds,
            authorityStatus = authorityStatus, confidence = confidence,
            createdDate = Clock.System.now(),
            errors = errors, blockedAccess = blockedAccess,
            detectedContradictions = contradictions, traceId = traceId
        )
        // Content hash lets a replayed receipt be checked for tampering
        val contentHash = repo.receiptHash(receipt)
        // The repository reports whether the row was new. That answer picks between the
        // cache-and-publish path and the replay check.
        val inserted = repo.insertReceipt(receipt, contentHash)
        // A fresh insert is cached under runId and audited with the whole receipt as payload,
        // which encodePayload renders with toString.
        if (inserted) {
            receipts.getOrPut(runId) { mutableListOf() }.add(receipt)
            audit("discovery-receipt", "colter", "DISCOVERY_RECEIPT_PUBLISHED", receipt)
        } else {
            // Already recorded; a hash mismatch is audited as tampering
            val existingHash = repo.storedReceiptHash(receipt.receiptId, runId)
            // No audit is written when nothing is stored for this receipt id, or when the stored
            // hash equals the new one. Only a differing stored hash is logged as tampering.
            if (existingHash != null && existingHash != contentHash)
                audit("discovery-receipt", "colter",
                    "DISCOVERY_RECEIPT_TAMPERED", mapOf("receiptId" to receipt.receiptId,
                        "reason" to "hash mismatch on replay"))
        }
        // The built receipt is returned whether or not it was inserted. Callers such as
        // discoverFromFilesystem use its receiptId as evidence either way.
        return receipt
    }

    // ── Entity discovery and inventory ────────────────────────────────────────

    @Synchronized
    fun discoverEntity(
        runId: String,
        canonicalName: String,
        entityType: CompanyEntityType,
        authoritativeSource: String,
        owner: String?,
        classification: CapabilityClassification,
        evidenceReferences: List<String> = emptyList(),
        repositoryReferences: List<String> = emptyList(),
        aliases: List<String> = emptyList(),
        description: String? = null,
        confidence: Double = 0.8,
        relationships: List<EntityRelationshipRef> = emptyList(),
        status: String = "DISCOVERED"
    ): CompanyEntity {
        // Blank names and sources are rejected before the fingerprint is computed, so no empty
        // identity is ever fingerprinted or persisted.
        require(canonicalName.isNotBlank()) { "canonicalName must not be blank" }
        require(authoritativeSource.isNotBlank()) { "authoritativeSource must not be blank" }

        // Stable fingerprint for duplication detection — based on type + name + repository
        val fingerprint = repo.fingerprintFor(entityType, canonicalName, repositoryReferences)
        // The id joins the type name and the first 12 fingerprint characters. For example, SERVICE
        // with fingerprint "a1b2c3d4e5f6a7b8" gives "SERVICE-a1b2c3d4e5f6". A fingerprint shorter
        // than 12 characters is used whole.
        val entityId = "$entityType-${fingerprint.take(12)}"
        // One timestamp serves as the created, updated and verified date, so a fresh entity has
        // all three equal.
        val now = Clock.System.now()
        // The entity is built before the collision check because it is also the fallback result
        // when the colliding entity cannot be loaded. It always starts at version 1 with no commit
        // or environment.
        val entity = CompanyEntity(
            entityId = entityId, canonicalName = canonicalName, aliases = aliases,
            entityType = entityType, owner = owner, lifecycleState = status,
            deploymentEnvironment = null, description = description,
            authoritativeSource = authoritativeSource,
            discoveredSources = listOf(authoritativeSource),
            evidenceReferences = evidenceReferences,
            repositoryReferences = repositoryReferences,
            executiveReferences = emptyList(), productReferences = emptyList(),
            relationships = relationships, risks = emptyList(),
            confidenceScore = confidence, createdDate = now, lastUpdatedDate = now,
            lastVerifiedDate = now, lastVerifiedCommit = null,
            currentState = classification,
            version = 1, discoveryRunId = runId,
            entityFingerprint = fingerprint
        )

        // Duplicate detection before any write; a fingerprint collision returns the existing entity
        val collision = repo.findCollidingEntityId(fingerprint, entityId)
        // On a collision nothing is upserted, the cache is left alone and the relationships are
        // not stored. Only a duplication record and an audit event are written.
        if (collision != null) {
            // The existing entity is named as canonical winner. The new id is listed first, and
            // the owner appears in affectedOwners only when it is non-null.
            val dup = DuplicationRecord(
                duplicationId = id(), entitiesInvolved = listOf(entityId, collision),
                evidence = "Entity '$canonicalName' ($entityType) duplicates existing entity " +
                    "$collision (fingerprint match)",
                affectedOwners = listOfNotNull(owner), affectedRepositories = listOf(authoritativeSource),
                duplicateCapabilities = evidenceReferences, riskLevel = "duplicate-detected",
                confusionRisk = "Canonical ambiguity - two entities resolve to one physical thing",
                canonicalWinner = collision, reconciliationProposal = "Reconcile metadata; keep $collision as canonical",
                requiredApprovals = listOf("operator"), state = DiscoveryReconciliationStage.DISCOVERED,
                discoveryRunId = runId
            )
            duplications += dup
            audit("discovery-duplication", "colter", "DUPLICATION_DETECTED",
                mapOf("entityId" to entityId, "duplicateOf" to collision))
            // The caller gets the existing entity when the repository can load it, and otherwise
            // the unsaved new entity.
            return repo.loadEntity(collision) ?: entity
        }

        // New entity — persist durably (ownership-aware upsert) and register.
        val persistState = if (owner != null) OwnershipState.CANONICAL else OwnershipState.UNOWNED
        // With an owner the row is written as CANONICAL, without one as UNOWNED. Filesystem
        // discovery always passes a null owner, so its entities land as UNOWNED.
        repo.upsertEntity(entity, classification, owner, persistState)
        // Caching after the upsert means a failing repository write leaves the cache untouched.
        entities[entityId] = entity

        // Persist relationships
        for (rel in relationships) {
            // Each relationship row gets a new random id and the same timestamp as the entity.
            repo.upsertRelationship(id(), rel, now)
        }

        audit("discovery-entity", "colter", "COMPANY_ENTITY_DISCOVERED",
            mapOf("entityId" to entityId, "type" to entityType.name, "classification" to classification.name))
        return entity
    }

    /**
     * The cache is consulted first and the repository only on a miss. A repository hit is returned
     * but not cached.
     */
    @Synchronized
    fun loadEntity(entityId: String): CompanyEntity? = entities[entityId] ?: repo.loadEntity(entityId)

    /**
     * Returns the cache when it holds anything and falls back to the repository only when it is
     * empty. The two sources are never merged.
     */
    @Synchronized
    fun loadAllEntities(): List<CompanyEntity> = entities.values.toList().ifEmpty { repo.loadAllEntities() }

    // ── Capability classification ─────────────────────────────────────────────

    @Synchronized
    fun classifyCapability(
        entityId: String,
        classification: CapabilityClassification,
        reason: String
    ): CompanyEntity? {
        // Uses the same lookup order as loadEntity and returns null for an unknown id without
        // auditing anything.
        val entity = entities[entityId] ?: repo.loadEntity(entityId) ?: return null
        // Only the classification and lastVerifiedDate change. version and lastUpdatedDate keep
        // their old values.
        val updated = entity.copy(currentState = classification, lastVerifiedDate = Clock.System.now())
        // Persist the new classification ownership-aware
        val persistState = if (updated.owner != null) OwnershipState.CANONICAL else OwnershipState.UNOWNED
        // The ownership state is derived from the stored owner by the same rule discoverEntity
        // uses, so reclassifying does not change an entity's ownership.
        repo.upsertEntity(updated, classification, updated.owner, persistState)
        // The cache is written even when the entity came from the repository, so later lookups for
        // this id hit the cache.
        entities[entityId] = updated
        // The reason is kept only in the audit payload, not on the entity.
        audit("discovery-classification", "colter", "CAPABILITY_CLASSIFIED",
            mapOf("entityId" to entityId, "classification" to classification.name, "reason" to reason))
        return updated
    }

    // ── Conflict registry ─────────────────────────────────────────────────────

    @Synchronized
    fun recordConflict(
        runId: String,
        conflictType: String,
        involvedEntities: List<String>,
        canonicalClaim: String,
        discoveredClaim: String,
        sources: List<String>,
        severity: ConflictSeverity,
        recommendedOwner: String?
    ): ConflictRecord {
        // Every conflict carries the same authority decision, which is that canonical beats
        // discovered. affectedCapabilities reuses the involved entity ids.
        val conflict = ConflictRecord(
            conflictId = id(), conflictType = conflictType,
            involvedEntities = involvedEntities, canonicalClaim = canonicalClaim,
            discoveredClaim = discoveredClaim, evidenceSources = sources,
            authorityDecision = "canonical > discovered (source precedence)",
            affectedCapabilities = involvedEntities, severity = severity,
            businessRisk = "Ambiguous company understanding until reconciled",
            recommendedOwner = recommendedOwner,
            recommendedResolution = "preserve canonical; flag discovered as drift",
            requiredApprovals = "operator",
            state = DiscoveryReconciliationStage.DISCOVERED, discoveryRunId = runId
        )
        // Held in memory only. The conflict reaches the repository solely as an id inside the next
        // snapshot and as part of its conflict count.
        conflicts += conflict
        audit("discovery-conflict", "colter", "COMPANY_CONFLICT_DETECTED",
            mapOf("conflictId" to conflict.conflictId, "severity" to severity.name,
                "entities" to involvedEntities.joinToString(",")))
        // The record starts in the DISCOVERED stage, and no method here moves it to a later stage.
        return conflict
    }

    // ── Do-Not-Touch ──────────────────────────────────────────────────────────

    @Synchronized
    fun registerDoNotTouch(
        entityRef: String,
        owner: String,
        reason: String,
        risk: String,
        currentAuthority: String,
        prohibitedChanges: List<String>,
        approvalOwner: String
    ): DoNotTouchEntry {
        // The affected asset is always just entityRef. approvalOwner is stored as the
        // expiry-review owner, and the review date is left unset.
        val entry = DoNotTouchEntry(
            entryId = id(), entityRef = entityRef, owner = owner,
            reason = reason, risk = risk, currentAuthority = currentAuthority,
            affectedAssets = listOf(entityRef), prohibitedChanges = prohibitedChanges,
            requiredApprovals = listOf("read-only discovery"),
            expiryReviewOwner = approvalOwner, reviewDate = null
        )
        // Not persisted here; only the size of this list is passed to insertSnapshot.
        doNotTouch += entry
        audit("discovery-do-not-touch", "colter", "DO_NOT_TOUCH_REGISTERED",
            mapOf("entityRef" to entityRef, "reason" to reason))
        return entry
    }

    // ── Stale work classification ──────────────────────────────────────────────

    @Synchronized
    fun classifyStaleWork(entityId: String, state: StaleWorkState, lastActivity: String) {
        // Only the entity id and state name are kept. lastActivity appears solely in the audit
        // payload.
        staleWork += Pair(entityId, state.name)
        audit("discovery-stale", "colter", "STALE_WORK_CLASSIFIED",
            mapOf("entityId" to entityId, "state" to state.name, "lastActivity" to lastActivity))
    }

    // ── Security scanning ─────────────────────────────────────────────────────

    /**
     * Scans discovered text for secret indicators. Each match is recorded as a redacted finding;
     * a private key indicator halts discovery when [failClosedOnSecret] is set. Prompt-injection
     * shell constructs are recorded as critical findings and audited as blocked.
     *
     * Returns the list of findings discovered in this scan, so the caller can choose to proceed
     * with review-blocked status without losing the record.
     */
    @Synchronized
    fun scanForSecrets(
        runId: String,
        content: String,
        location: String,
        failClosedOnSecret: Boolean = true
    ): List<SecurityFinding> {
        // This list holds only this call's findings, while securityFindings keeps them for the
        // rest of the instance's life.
        val findings = mutableListOf<SecurityFinding>()
        // The patterns run in list order, so password and API key findings are recorded before the
        // private key check can throw. API keys need at least 16 token characters and tokens at
        // least 20. Connection strings match only when they contain an @ after the scheme.
        val patterns = listOf(
            SecurityFindingType.PASSWORD_INDICATOR to
                Regex("""(?i)(password|passwd|pwd)\s*[:=]\s*['"]?\S+""", RegexOption.IGNORE_CASE),
            SecurityFindingType.API_KEY_INDICATOR to
                Regex("""(?i)(api[_-]?key|apikey)\s*[:=]\s*['"]?[A-Za-z0-9_\-]{16,}"""),
            SecurityFindingType.PRIVATE_KEY_INDICATOR to
                Regex("""-----BEGIN (RSA |EC |OPENSSH |)PRIVATE KEY-----"""),
            SecurityFindingType.TOKEN_INDICATOR to
                Regex("""(?i)(token|bearer)\s*[:=]\s*['"]?[A-Za-z0-9_\.\-]{20,}"""),
            SecurityFindingType.CONNECTION_STRING_INDICATOR to
                Regex("""(?i)(mongodb|postgres|mysql|redis|amqp)://\S+@\S+"""),
            SecurityFindingType.CREDENTIAL_INDICATOR to
                Regex("""(?i)(secret|credential)\s*[:=]\s*['"]?\S{8,}""")
        )
        // At most one finding per pattern type is raised per call, however many times that pattern
        // matches.
        for ((type, pattern) in patterns) {
            // containsMatchIn searches anywhere in the content, so a match inside a longer line
            // still counts.
            if (pattern.containsMatchIn(content)) {
                // Every pattern finding gets HIGH severity. The evidence names only the type and
                // location and never the matched text.
                val finding = SecurityFinding(
                    findingId = id(), findingType = type, location = location,
                    severity = ConflictSeverity.HIGH, affectedCapability = null,
                    remediation = "Move to platform keystore/keychain; rotate; remove from source",
                    evidence = "${type.name} detected at $location (value redacted)",
                    detectedDate = Clock.System.now(), discoveryRunId = runId
                )
                findings += finding
                securityFindings += finding
                audit("discovery-security", "colter", "SECRETS_FINDING_RAISED",
                    mapOf("findingId" to finding.findingId, "type" to type.name, "redacted" to true))

                // Fail-closed on private keys
                if (failClosedOnSecret && type == SecurityFindingType.PRIVATE_KEY_INDICATOR) {
                    // The finding and its audit event are already stored when this throws. The
                    // caller loses the returned list, and the token, connection string, credential
                    // and prompt-injection checks are skipped for this content.
                    throw DiscoveryFailClosedException(
                        "Private key indicator at $location - discovery halted (fail-closed)")
                }
            }
        }

        // Check for prompt injection shell expansion constructs
        if (content.contains("\${var@P}") || content.contains("eval(")) {
            // The escaped dollar makes the check look for the literal text ${var@P}. Either
            // construct produces one CRITICAL finding, and that makes the readiness check report
            // an inadequate security model.
            val finding = SecurityFinding(
                findingId = id(), findingType = SecurityFindingType.PROMPT_INJECTION_INDICATOR,
                location = location, severity = ConflictSeverity.CRITICAL,
                affectedCapability = null, remediation = "Quarantine content; reject shell-expansion constructs",
                evidence = "Prompt-injection indicator at $location (construct redacted)",
                detectedDate = Clock.System.now(), discoveryRunId = runId
            )
            // Added to both lists, like the pattern findings, before the audit event.
            findings += finding
            securityFindings += finding
            // The content is only flagged, not rejected, so the caller still gets the findings
            // back.
            audit("discovery-security", "colter", "DISCOVERY_SECURITY_VIOLATION",
                mapOf("findingId" to finding.findingId, "reason" to "prompt-injection indicator", "blocked" to true))
            // Do NOT throw - the finding is recorded and the content is never executed
        }

        // Empty when nothing matched. The list can hold up to seven findings: one per pattern plus
        // the injection finding.
        return findings
    }

    // ── Reconciliation proposals ──────────────────────────────────────────────

    @Synchronized
    fun proposeReconciliation(
        entitiesInvolved: List<String>,
        issue: String,
        canonicalState: String,
        discoveredState: String,
        recommendation: ReconciliationRecommendation,
        priority: ReconciliationPriority,
        affectedExecutives: List<String>,
        requiredApprovals: List<String>,
        risk: String,
        title: String = "Reconciliation proposal",
        options: List<String> = emptyList(),
        migrationRequirement: String? = null,
        rollbackRequirement: String? = null,
        owner: String? = null,
        verificationCriteria: List<String> = emptyList()
    ): ReconciliationProposal {
        // The authority order and business impact are fixed text. The proposal starts at
        // RECONCILIATION_PROPOSED with no expiry and no implementation phases.
        val proposal = ReconciliationProposal(
            reconciliationId = id(), title = title,
            entitiesInvolved = entitiesInvolved, issue = issue,
            canonicalState = canonicalState, discoveredState = discoveredState,
            authorityBasis = "canonical prompt > approved design > architecture > repository > obsidian > historic",
            affectedCapabilities = entitiesInvolved,
            businessImpact = "Company understanding reconciliation (no auto-apply)",
            options = options, recommendedOption = recommendation,
            implementationPhase = emptyList(),
            migrationRequirement = migrationRequirement,
            rollbackRequirement = rollbackRequirement,
            dod = owner, affectedExecutives = affectedExecutives,
            requiredApprovals = requiredApprovals, risk = risk,
            priority = priority, expiryDate = null,
            verificationCriteria = verificationCriteria,
            stage = DiscoveryReconciliationStage.RECONCILIATION_PROPOSED
        )
        // Reconciliation proposals are never auto-applied
        proposals[proposal.reconciliationId] = proposal
        // The audit names the recommended action, but nothing here carries that action out.
        audit("discovery-reconciliation", "colter", "RECONCILIATION_PROPOSED",
            mapOf("proposalId" to proposal.reconciliationId, "action" to recommendation.name,
                "priority" to priority.name))
        // The stored proposal is returned, and its id will appear among the next snapshot's
        // recommended reconciliations.
        return proposal
    }

    /**
     * Lists only proposals made by this instance, since proposals are not reloaded from the
     * repository.
     */
    @Synchronized fun loadProposals(): List<ReconciliationProposal> = proposals.values.toList()

    // ── Reuse assessment ──────────────────────────────────────────────────────

    @Synchronized
    fun assessReuse(
        exactCapabilityRequired: String,
        existingImplementation: String?,
        implementationOwner: String?,
        implementationMaturity: CapabilityClassification,
        compatibility: String,
        authority: String,
        evidence: List<String>,
        reuseEffort: String,
        recommendation: ReuseRecommendation
    ): ReuseAssessment {
        // Pure computation with no storage or audit. Risk, effort and ownership fields are fixed
        // text, except technical debt, which is "medium" when an existing implementation is named
        // and "low" otherwise.
        return ReuseAssessment(
            assessmentId = id(), exactCapabilityRequired = exactCapabilityRequired,
            existingImplementation = existingImplementation,
            implementationOwner = implementationOwner,
            implementationMaturity = implementationMaturity,
            compatibility = compatibility, authorityClarity = authority,
            evidenceProvided = evidence, reuseEffort = reuseEffort,
            securityRisk = "unknown", operationalRisk = "unknown",
            dependencyRisk = "low", migrationEffort = "low",
            supportOwnership = "low",
            technicalDebtIntroduced = if (existingImplementation != null) "medium" else "low",
            recommendation = recommendation
        )
    }

    // ── Company understanding snapshot ────────────────────────────────────────

    @Synchronized
    fun publishSnapshot(
        runId: String,
        promptId: String,
        canonicalExecutiveRoster: List<String>,
        canonicalPromptState: List<PromptStateRef>,
        confidence: Double = 0.8,
        finalStatus: SnapshotFinalStatus = SnapshotFinalStatus.COMPLETE,
        nextReviewDate: Instant? = null
    ): CompanyUnderstandingSnapshot {
        // The current snapshot decides both the id and the version of the next one.
        val existing = repo.loadCurrentSnapshot()
        // An existing snapshot's id is carried forward, so successive snapshots share an id and
        // differ by version. Only the first one gets a new "snapshot-" id from 12 UUID characters.
        val snapshotId = existing?.snapshotId ?: ("snapshot-${id().take(12)}")
        // With no snapshot the version is 0 + 1 = 1. After version 3 it becomes 4.
        val version = (existing?.version ?: 0) + 1
        // The old snapshot is superseded before the new one is inserted.
        if (existing != null) repo.supersedeSnapshot(existing.snapshotId, snapshotId)

        // One timestamp serves as the created, updated and last-discovery date.
        val now = Clock.System.now()
        // Entity ids come from the cache, which holds both entities hydrated at startup and those
        // found since.
        val allEntityIds = entities.keys.toList()

        // An entity type counts as a repository when its name contains "REPOSITORY". Services,
        // products and capabilities need an exact type match, and ownershipMap lists only ids that
        // have an owner.
        val snapshot = CompanyUnderstandingSnapshot(
            snapshotId = snapshotId, version = version,
            createdDate = now, lastUpdatedDate = now,
            promptId = promptId, discoveryRunId = runId,
            canonicalExecutiveRoster = canonicalExecutiveRoster,
            canonicalPromptState = canonicalPromptState,
            entities = allEntityIds,
            repositories = allEntityIds.filter { entities[it]?.entityType?.name?.contains("REPOSITORY") == true },
            services = allEntityIds.filter { entities[it]?.entityType == CompanyEntityType.SERVICE },
            products = allEntityIds.filter { entities[it]?.entityType == CompanyEntityType.PRODUCT },
            capabilities = allEntityIds.filter { entities[it]?.entityType == CompanyEntityType.CAPABILITY },
            ownershipMap = allEntityIds.filter { entities[it]?.owner != null },
            contradictions = conflicts.map { it.conflictId },
            duplication = duplications.map { it.duplicationId },
            orphanedSystems = staleWork.map { "${it.first}:${it.second}" },
            recommendedReconciliation = proposals.keys.toList(),
            securityFindings = emptyList(), confidence = confidence,
            lastDiscoveryDate = now, nextReviewDate = nextReviewDate,
            finalStatus = finalStatus
        )
        // The counts are taken from the in-memory lists at this moment and stored next to the
        // snapshot.
        repo.insertSnapshot(snapshot, duplications.size, conflicts.size,
            staleWork.size, securityFindings.size, doNotTouch.size, proposals.size)
        // The version is part of the file name, so version 2 of "snapshot-abc" lands at
        // Company/Discovery/Snapshots/snapshot-abc-v2.md and earlier versions are not overwritten.
        val filename = "Company/Discovery/Snapshots/$snapshotId-v$version.md"
        // Published under the "colter" scope registered in init, after the repository insert.
        obsidian.publish("colter", filename, buildSnapshotMarkdown(snapshot))
        // The audit records the id, the version and how many entities went in.
        audit("discovery-snapshot", "colter", "COMPANY_SNAPSHOT_PUBLISHED",
            mapOf("snapshotId" to snapshotId, "version" to version, "entityCount" to allEntityIds.size))
        // The caller typically passes this snapshot on to assessOrionReadiness and then to
        // publishReport.
        return snapshot
    }

    /**
     * Reads the repository, so it reflects snapshots written before a restart.
     */
    @Synchronized fun loadCurrentSnapshot() = repo.loadCurrentSnapshot()

    // ── ORION readiness assessment ────────────────────────────────────────────

    @Synchronized
    fun assessOrionReadiness(
        snapshot: CompanyUnderstandingSnapshot,
        approvedOrionDesignExists: Boolean,
        executiveHarnessAvailable: Boolean,
        knowledgeProtocolAvailable: Boolean,
        promptGovernanceAvailable: Boolean,
        requiredRegistriesExist: Boolean,
        conflictingCioImplementationExists: Boolean = false
    ): OrionReadinessAssessment {
        // Only a COMPLETE snapshot counts as current, and any other final status adds a blocker.
        val companyUnderstandingCurrent = snapshot.finalStatus == SnapshotFinalStatus.COMPLETE
        // Duplication risk counts as understood only if some duplication was found, here or in the
        // snapshot. A run with no duplicates therefore gets the "not yet assessed" condition.
        val duplicationRiskUnderstood = duplications.isNotEmpty() || snapshot.duplication.isNotEmpty()
        // True when no cached entity lacks an owner, including when the cache is empty.
        // Filesystem-discovered entities have no owner and make this false.
        val ownershipClear = entities.values.count { it.owner == null } == 0
        // One CRITICAL finding anywhere in this instance's history is enough to make this false,
        // and it adds a blocker.
        val securityModelAdequate = securityFindings.none { it.severity == ConflictSeverity.CRITICAL }
        // Always true, so it never adds a blocker or condition.
        val implementationBoundaryClear = true

        // Each false input adds one blocker; a single blocker is enough for BLOCKED.
        val blockers = mutableListOf<String>()
        if (!approvedOrionDesignExists) blockers += "No approved ORION design"
        if (!executiveHarnessAvailable) blockers += "Executive Harness not available"
        if (!knowledgeProtocolAvailable) blockers += "Knowledge protocol not available"
        if (!promptGovernanceAvailable) blockers += "Prompt governance not available"
        if (!companyUnderstandingCurrent) blockers += "Company understanding not current"
        if (!requiredRegistriesExist) blockers += "Required registries do not exist"
        if (!securityModelAdequate) blockers += "Security model inadequate (critical findings)"

        // Conditions lower the result to READY_WITH_CONDITIONS only when there is no blocker.
        val conditions = mutableListOf<String>()
        if (conflictingCioImplementationExists)
            conditions += "Conflicting CIO implementation requires reconciliation"
        if (!ownershipClear)
            conditions += "Ownership not clear for all entities"
        if (!duplicationRiskUnderstood)
            conditions += "Duplication risk not yet assessed"

        // A conflicting CIO implementation is checked first, so it wins even over blockers. For
        // example, missing design plus a conflicting CIO implementation gives
        // RECONCILIATION_REQUIRED, not BLOCKED.
        val readinessState = when {
            conflictingCioImplementationExists -> OrionReadinessState.RECONCILIATION_REQUIRED
            blockers.isNotEmpty() -> OrionReadinessState.BLOCKED
            conditions.isNotEmpty() -> OrionReadinessState.READY_WITH_CONDITIONS
            else -> OrionReadinessState.READY_TO_IMPLEMENT
        }

        // cioDrivenV2Exists is always false here. The computed flags, blockers and conditions are
        // copied as they are.
        val assessment = OrionReadinessAssessment(
            readinessId = id(), assessmentDate = Clock.System.now(),
            approvedOrionDesignExists = approvedOrionDesignExists,
            executiveHarnessAvailable = executiveHarnessAvailable,
            knowledgeProtocolAvailable = knowledgeProtocolAvailable,
            promptGovernanceAvailable = promptGovernanceAvailable,
            companyUnderstandingCurrent = companyUnderstandingCurrent,
            requiredRegistriesExist = requiredRegistriesExist,
            cioDrivenV2Exists = false, conflictingCioImplementationExists = conflictingCioImplementationExists,
            duplicationRiskUnderstood = duplicationRiskUnderstood,
            ownershipClear = ownershipClear,
            securityModelAdequate = securityModelAdequate,
            implementationBoundaryClear = implementationBoundaryClear,
            conditions = conditions, blockers = blockers,
            readinessState = readinessState
        )
        // The audit holds only the state and the number of blockers; the full assessment is
        // returned to the caller.
        audit("discovery-orion-readiness", "colter", "ORION_READINESS_ASSESSED",
            mapOf("snapshotId" to snapshot.snapshotId, "state" to readinessState.name,
                "blockers" to blockers.size))
        return assessment
    }

    // ── Report publication ────────────────────────────────────────────────────

    @Synchronized
    fun publishReport(snapshot: CompanyUnderstandingSnapshot, readiness: OrionReadinessAssessment): String {
        // Uses the same id and version stem as the snapshot but under Reports, so publishing a
        // report twice for one snapshot version targets the same file.
        val filename = "Company/Discovery/Reports/${snapshot.snapshotId}-v${snapshot.version}.md"
        // The markdown is built from the snapshot and readiness values passed in, not from the
        // in-memory lists.
        val content = buildReportMarkdown(snapshot, readiness)
        // Published under the same "colter" scope as the snapshots.
        obsidian.publish("colter", filename, content)
        audit("discovery-report", "colter", "COMPANY_REPORT_PUBLISHED",
            mapOf("reportId" to filename, "snapshotId" to snapshot.snapshotId,
                "orionReadiness" to readiness.readinessState.name))
        // The file name is returned and also serves as the reportId in the audit.
        return filename
    }

    // ── Filesystem-based discovery ────────────────────────────────────────────

    @Synchronized
    fun discoverFromFilesystem(runId: String): List<CompanyEntity> {
        // Only module entities go into this list. The vault entity is discovered but not returned.
        val found = mutableListOf<CompanyEntity>()
        // A missing workspace yields an empty list, with no receipts or audit events.
        if (!workspaceRoot.exists()) return found

        // Discover Gradle modules (the root build file is not a module)
        workspaceRoot.walkTopDown()
            .filter { it.name == "build.gradle.kts" }
            .filter { it.parentFile != workspaceRoot }
            .toList()
            .forEach { buildFile ->
            val parent = buildFile.parentFile ?: return@forEach
            // The module name is just the directory name. Two modules with the same folder name in
            // different places are told apart only by their repositoryReferences.
            val moduleName = parent.name
            // Every build file is recorded against the REPOSITORY surface.
            val surface = DiscoverySurface.REPOSITORY
            // One receipt per build file with the module name as the artefact. Its id is then used
            // as the entity's evidence.
            val receipt = recordReceipt(runId, surface, "filesystem",
                buildFile.path, DiscoveryAccessMethod.REPOSITORY_ENUMERATION,
                listOf(moduleName))
            // The first match wins and the comparison ignores case. A module named "host-contract"
            // becomes a SERVICE because "host" is checked before "contract".
            val entityType = when {
                moduleName.contains("host", true) -> CompanyEntityType.SERVICE
                moduleName.contains("domain", true) -> CompanyEntityType.CAPABILITY
                moduleName.contains("contract", true) -> CompanyEntityType.CAPABILITY
                moduleName.contains("relay", true) -> CompanyEntityType.SERVICE
                else -> CompanyEntityType.REPOSITORY
            }
            // The owner is null, so each module is stored as UNOWNED. If its fingerprint collides
            // with an existing entity, the existing one is returned and added to the list.
            val entity = discoverEntity(runId, moduleName, entityType, buildFile.path,
                null, CapabilityClassification.SOURCE_PRESENT,
                evidenceReferences = listOf(receipt.receiptId),
                repositoryReferences = listOf(parent.path))
            // On a collision found may hold an entity from an earlier run rather than a new one.
            found += entity
        }

        // Discover Obsidian vault structure
        val vaultDir = File(workspaceRoot, "obsidian")
        // The vault is only recorded when an "obsidian" directory sits directly under the
        // workspace root.
        if (vaultDir.exists()) {
            val surface = DiscoverySurface.OBSIDIAN_BRAIN
            // The receipt id is not linked to the vault entity as evidence, unlike the module
            // receipts.
            recordReceipt(runId, surface, "filesystem",
                vaultDir.path, DiscoveryAccessMethod.OBSIDIAN_METADATA_INSPECTION,
                listOf("obsidian-vault"))
            // Becomes an ARCHITECTURE entity keyed by the vault path, with no owner.
            discoverEntity(runId, "Obsidian Vault",
                CompanyEntityType.ARCHITECTURE, vaultDir.path, null,
                CapabilityClassification.SOURCE_PRESENT,
                repositoryReferences = listOf(vaultDir.path))
        }
        // Returns only the module entities; callers that need the vault entity can fetch it
        // through loadAllEntities.
        return found
    }

    // ── Recovery after restart ────────────────────────────────────────────────

    @Synchronized
    fun recoverAfterRestart(): CompanyUnderstandingSnapshot? {
        // In-memory state is lost on restart; reload from durable repo
        return repo.loadCurrentSnapshot()
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    private fun audit(scope: String, executiveId: String, type: String, payload: Any) {
        // Every event is written with the fixed executive id "colter", a fresh id, the encoded
        // payload, the current time and a null final field.
        executiveRepo.insertAuditEvent(ExecutiveAuditEvent(
            Id(id()), executiveId, type,
            encodePayload(payload), Clock.System.now(), null))
    }

    /**
     * Strings pass through unchanged and maps become a flat JSON-like object with every value
     * quoted. For example, mapOf("version" to 2, "redacted" to true) becomes
     * {"version":"2","redacted":"true"}. Lists become quoted arrays, and anything else uses
     * toString.
     */
    private fun encodePayload(p: Any): String = when (p) {
        is String -> p
        is Map<*, *> -> buildString {
            append("{")
            // The comma goes before every entry except the first, so there is no trailing
            // separator.
            p.entries.forEachIndexed { i, (k, v) ->
                if (i > 0) append(",")
                // Double quotes in keys and values are escaped with a backslash. A null key or
                // value renders as the text null inside quotes.
                append("\"${k?.toString()?.replace("\"", "\\\"")}\":" +
                    "\"${v?.toString()?.replace("\"", "\\\"")}\"")
            }
            append("}")
        }
        is List<*> -> "[" + p.joinToString(",") { "\"${it?.toString()?.replace("\"", "\\\"")}\"" } + "]"
        else -> p.toString()
    }

    /**
     * Random UUID strings give every record a unique id, so ids cannot be predicted or rebuilt
     * from the content.
     */
    private fun id(): String = UUID.randomUUID().toString()

    /**
     * Lists the snapshot's header fields, its roster and its prompt table, then one bullet per id
     * for entities, duplications, contradictions and proposals.
     */
    private fun buildSnapshotMarkdown(s: CompanyUnderstandingSnapshot): String = buildString {
        appendLine("# Company Understanding Snapshot")
        appendLine()
        appendLine("> Snapshot ID: `${s.snapshotId}` v${s.version}")
        appendLine("> Created: ${s.createdDate}")
        appendLine("> Prompt: ${s.promptId}")
        appendLine("> Run: ${s.discoveryRunId}")
        appendLine("> Confidence: ${s.confidence}")
        appendLine("> Final status: ${s.finalStatus}")
        appendLine()

        appendLine("## Canonical Executive Roster")
        appendLine()
        s.canonicalExecutiveRoster.forEach { appendLine("- $it") }
        appendLine()

        appendLine("## Canonical Prompt State")
        appendLine()
        // A pipe table with one row per prompt, showing its id, status and classification.
        appendLine("| prompt | status | classification |")
        appendLine("|--------|--------|----------------|")
        s.canonicalPromptState.forEach {
            appendLine("| ${it.promptId} | ${it.status} | ${it.classification} |")
        }
        appendLine()

        // Headings include the count, and the bullets are raw ids rather than names.
        appendLine("## Entities (${s.entities.size})")
        appendLine()
        s.entities.forEach { appendLine("- $it") }
        appendLine()

        appendLine("## Duplication (${s.duplication.size})")
        appendLine()
        s.duplication.forEach { appendLine("- $it") }
        appendLine()

        appendLine("## Contradictions (${s.contradictions.size})")
        appendLine()
        s.contradictions.forEach { appendLine("- $it") }
        appendLine()

        appendLine("## Reconciliation Proposals (${s.recommendedReconciliation.size})")
        appendLine()
        s.recommendedReconciliation.forEach { appendLine("- $it") }
    }

    /**
     * The readiness state comes first, then one row per input criterion, then optional blockers
     * and conditions, then snapshot counts.
     */
    private fun buildReportMarkdown(s: CompanyUnderstandingSnapshot, r: OrionReadinessAssessment): String = buildString {
        appendLine("# Company Understanding Report")
        appendLine()
        appendLine("> Snapshot: `${s.snapshotId}` v${s.version}")
        // The readiness state is shown in bold so the verdict stands out at the top.
        appendLine("> ORION readiness: **${r.readinessState}**")
        appendLine()

        appendLine("## ORION Readiness Assessment")
        appendLine()
        appendLine("| criterion | result |")
        appendLine("|-----------|--------|")
        appendLine("| Approved ORION design exists | ${r.approvedOrionDesignExists} |")
        appendLine("| Executive Harness available | ${r.executiveHarnessAvailable} |")
        appendLine("| Knowledge protocol available | ${r.knowledgeProtocolAvailable} |")
        appendLine("| Prompt governance available | ${r.promptGovernanceAvailable} |")
        appendLine("| Company understanding current | ${r.companyUnderstandingCurrent} |")
        appendLine("| Required registries exist | ${r.requiredRegistriesExist} |")
        appendLine("| Conflicting CIO implementation | ${r.conflictingCioImplementationExists} |")
        appendLine()

        // Empty blocker or condition sections are left out entirely rather than shown with no
        // bullets.
        if (r.blockers.isNotEmpty()) {
            appendLine("### Blockers")
            appendLine()
            r.blockers.forEach { appendLine("- $it") }
            appendLine()
        }

        if (r.conditions.isNotEmpty()) {
            appendLine("### Conditions")
            appendLine()
            r.conditions.forEach { appendLine("- $it") }
            appendLine()
        }

        appendLine("## Snapshot Summary")
        appendLine()
        // Counts come from the snapshot's id lists, so they match the snapshot the report names.
        appendLine("- Entities: ${s.entities.size}")
        appendLine("- Repositories: ${s.repositories.size}")
        appendLine("- Services: ${s.services.size}")
        appendLine("- Products: ${s.products.size}")
        appendLine("- Capabilities: ${s.capabilities.size}")
        appendLine("- Duplications: ${s.duplication.size}")
        appendLine("- Contradictions: ${s.contradictions.size}")
        appendLine("- Reconciliation proposals: ${s.recommendedReconciliation.size}")
        appendLine()
        // The closing lines restate that the report only presents evidence and that proposals are
        // not applied.
        appendLine("> This report is evidence only. Reconciliation proposals are never auto-applied.")
        appendLine("> Canonical authority comes only from the canonical prompt sequence.")
    }
}
