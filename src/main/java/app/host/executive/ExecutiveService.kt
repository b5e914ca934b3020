/*
 * Tracks executives through a persisted lifecycle, reading their charter and authority documents
 * through ObsidianGateway and storing instances, evidence, objectives and audit events through
 * ExecutiveRepository. Registration validates the manifest, registers the executive's vault root
 * and read/write paths with the gateway, and then persists an instance. Status changes load the
 * stored instance, build a changed copy, upsert it and then write an audit event whose JSON
 * payload is assembled by hand. Authority checks compare an action against the policy's lists to
 * choose an AuthorityDecision, and evidence is stored with a SHA-256 hash.
 */
package app.host.executive

import app.host.persistence.ExecutiveRepository
import app.shared.domain.AuthorityPolicy
import app.shared.domain.EvidenceKind
import app.shared.domain.ExecutiveAuditEvent
import app.shared.domain.ExecutiveCharter
import app.shared.domain.ExecutiveEvidence
import app.shared.domain.ExecutiveInstance
import app.shared.domain.ExecutiveManifest
import app.shared.domain.ExecutiveObjective
import app.shared.domain.ExecutiveStatus
import app.shared.domain.Id
import app.shared.domain.ObjectiveStatus
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import java.security.MessageDigest
import java.util.UUID

/**
 * The gateway and repository are the only state it uses, so every stored value is reloaded on each
 * call rather than cached.
 */
class ExecutiveService(
    private val obsidian: ObsidianGateway,
    private val repo: ExecutiveRepository,
) {

    /**
     * Creates an INACTIVE instance with startedAt and updatedAt set to the same instant, without
     * first looking up an existing record for the id.
     */
    fun register(manifest: ExecutiveManifest): ExecutiveInstance {
        validate(manifest)
        // Memory boundaries are registered before anything is persisted, so a gateway failure
        // leaves no instance or audit event behind.
        registerMemoryBoundaries(manifest)
        val now = Clock.System.now()
        val instance = ExecutiveInstance(
            id = manifest.id,
            manifestVersion = manifest.version,
            status = ExecutiveStatus.INACTIVE,
            startedAt = now,
            updatedAt = now,
        )
        repo.upsertInstance(instance)
        audit(manifest.id, "EXECUTIVE_REGISTERED", """{"manifestVersion":${manifest.version}}""")
        return instance
    }

    /**
     * Registers a new executive, or brings a persisted one up to the manifest's version.
     * A persisted version newer than the runtime manifest is rejected.
     */
    fun registerOrReconcile(manifest: ExecutiveManifest): ExecutiveInstance {
        validate(manifest)
        registerMemoryBoundaries(manifest)
        // An unknown id goes through register, which runs validation and boundary registration a
        // second time.
        val existing = repo.loadInstance(manifest.id) ?: return register(manifest)
        // Example: persisted 3 and runtime 2 throws; 2 and 2 returns the stored instance with no
        // write or audit; 1 and 2 moves to version 2.
        if (existing.manifestVersion > manifest.version) {
            throw InvalidManifestException(
                "Persisted manifest version ${existing.manifestVersion} for ${manifest.id} is newer than runtime version ${manifest.version}"
            )
        }
        if (existing.manifestVersion == manifest.version) {
            return existing
        }
        // Only the version and updatedAt change; status and startedAt are kept as stored.
        val updated = existing.copy(manifestVersion = manifest.version, updatedAt = Clock.System.now())
        repo.upsertInstance(updated)
        audit(
            manifest.id,
            "EXECUTIVE_MANIFEST_RECONCILED",
            """{"fromVersion":${existing.manifestVersion},"toVersion":${manifest.version}}""",
        )
        return updated
    }

    /**
     * A missing document throws InvalidManifestException, and a JSON decoding error from
     * decodeFromString is not caught here.
     */
    fun loadCharter(executiveId: String, charterRef: String): ExecutiveCharter {
        val content = obsidian.read(executiveId, charterRef)
            ?: throw InvalidManifestException("Charter not found at $charterRef")
        val charter = Json.decodeFromString<ExecutiveCharter>(content)
        // The id check stops a document stored for one executive from being loaded as another's
        // charter.
        if (charter.executiveId != executiveId) {
            throw InvalidManifestException(
                "Charter executiveId mismatch: expected $executiveId, got ${charter.executiveId}"
            )
        }
        // charterRef is escaped because it is placed inside a JSON string literal in the payload.
        audit(executiveId, "CHARTER_LOADED", """{"charterRef":"${escape(charterRef)}"}""")
        return charter
    }

    /**
     * Follows the same read, decode, id-check and audit steps as loadCharter, for the authority
     * policy.
     */
    fun loadAuthority(executiveId: String, authorityRef: String): AuthorityPolicy {
        val content = obsidian.read(executiveId, authorityRef)
            ?: throw InvalidManifestException("Authority policy not found at $authorityRef")
        val authority = Json.decodeFromString<AuthorityPolicy>(content)
        if (authority.executiveId != executiveId) {
            throw InvalidManifestException(
                "Authority executiveId mismatch: expected $executiveId, got ${authority.executiveId}"
            )
        }
        audit(executiveId, "AUTHORITY_LOADED", """{"authorityRef":"${escape(authorityRef)}"}""")
        return authority
    }

    /**
     * A STOPPED executive restarts into RECOVERING; any other status must be INACTIVE, otherwise
     * the check in transition throws IllegalStateException.
     */
    fun start(executiveId: String): ExecutiveInstance {
        val existing = repo.loadInstance(executiveId) ?: throw UnknownExecutiveException("Unknown executive: $executiveId")
        return if (existing.status == ExecutiveStatus.STOPPED) {
            transition(executiveId, ExecutiveStatus.STOPPED, ExecutiveStatus.RECOVERING, "restart")
        } else {
            transition(executiveId, ExecutiveStatus.INACTIVE, ExecutiveStatus.STARTING, "start")
        }
    }

    /**
     * Acts as a guarded state change: the stored status must equal from, or check throws
     * IllegalStateException before anything is written.
     */
    fun transition(
        executiveId: String,
        from: ExecutiveStatus,
        to: ExecutiveStatus,
        reason: String? = null,
    ): ExecutiveInstance {
        val existing = repo.loadInstance(executiveId)
            ?: throw UnknownExecutiveException("Unknown executive: $executiveId")
        check(existing.status == from) {
            "Executive $executiveId is ${existing.status}, not $from; transition to $to rejected"
        }
        val updated = existing.copy(status = to, updatedAt = Clock.System.now())
        repo.upsertInstance(updated)
        // With reason "restart" the payload becomes
        // {"from":"STOPPED","to":"RECOVERING","reason":"restart"}; with null the reason field is
        // left out.
        val reasonJson = if (reason != null) ""","reason":"${escape(reason)}"""" else ""
        audit(executiveId, "STATE_CHANGED", """{"from":"${from.name}","to":"${to.name}"$reasonJson}""")
        return updated
    }

    /**
     * Sets STOPPED from any current status, including STOPPED, with no from check; stoppedAt and
     * updatedAt come from two separate clock reads.
     */
    fun stop(executiveId: String): ExecutiveInstance {
        val existing = repo.loadInstance(executiveId) ?: throw UnknownExecutiveException("Unknown executive: $executiveId")
        val stopped = existing.copy(
            status = ExecutiveStatus.STOPPED,
            stoppedAt = Clock.System.now(),
            updatedAt = Clock.System.now(),
        )
        repo.upsertInstance(stopped)
        audit(executiveId, "STOPPED", """{"from":"${existing.status.name}"}""")
        return stopped
    }

    /**
     * Returns instances in the order the repository gives them; terminal ones are returned
     * unchanged and not written.
     */
    fun recoverOnRestart(): List<ExecutiveInstance> {
        val all = repo.loadAllInstances()
        return all.map { instance ->
            if (isTerminal(instance.status)) return@map instance
            // Each live instance passes through RECOVERING to OBSERVING with two upserts and two
            // audit events, so the log records both steps.
            val recovering = instance.copy(status = ExecutiveStatus.RECOVERING, updatedAt = Clock.System.now())
            repo.upsertInstance(recovering)
            audit(instance.id, "RECOVERING", """{"from":"${instance.status.name}"}""")
            val recovered = recovering.copy(status = ExecutiveStatus.OBSERVING, updatedAt = Clock.System.now())
            repo.upsertInstance(recovered)
            audit(instance.id, "RECOVERED", """{"to":"OBSERVING"}""")
            recovered
        }
    }

    /**
     * Precedence is prohibited, then autonomous, then approval-required, then a default of
     * approval-required; only the denial and the default are audited.
     */
    fun checkAuthority(
        executiveId: String,
        authority: AuthorityPolicy,
        action: String,
        scope: String,
    ): AuthorityDecision {
        // Prohibition matches on action alone, so a prohibited action is denied in every scope
        // even if an autonomous entry also lists it.
        if (authority.prohibitedActions.any { it.action == action }) {
            audit(executiveId, "AUTHORITY_DENIED", """{"action":"${escape(action)}","reason":"prohibited"}""")
            return AuthorityDecision.PROHIBITED
        }
        // "*" is matched as an exact string meaning any scope; there is no other pattern matching.
        // Example: action "deploy" with an autonomous entry of scope "*" returns AUTONOMOUS for
        // scope "prod".
        if (authority.autonomousActions.any { it.action == action && (it.scope == scope || it.scope == "*") }) {
            return AuthorityDecision.AUTONOMOUS
        }
        if (authority.approvalRequiredActions.any { it.action == action && (it.scope == scope || it.scope == "*") }) {
            return AuthorityDecision.APPROVAL_REQUIRED
        }
        // Actions not listed anywhere fall back to requiring approval.
        audit(executiveId, "AUTHORITY_DEFERRED", """{"action":"${escape(action)}","reason":"unknown_action"}""")
        return AuthorityDecision.APPROVAL_REQUIRED
    }

    fun publishEvidence(
        executiveId: String,
        objectiveId: String?,
        workItemId: String?,
        kind: EvidenceKind,
        summary: String,
        contentRef: String,
        executiveVersion: Int,
        runtimeEnvironment: String? = null,
        commitSha: String? = null,
    ): ExecutiveEvidence {
        // Each evidence record gets a fresh random id, so publishing the same content twice yields
        // two records.
        val evidence = ExecutiveEvidence(
            id = Id(generateId()),
            executiveId = executiveId,
            objectiveId = objectiveId,
            workItemId = workItemId,
            kind = kind,
            summary = summary,
            contentHash = sha256(contentRef + summary),
            contentRef = contentRef,
            publishedAt = Clock.System.now(),
            executiveVersion = executiveVersion,
            runtimeEnvironment = runtimeEnvironment,
            commitSha = commitSha,
        )
        repo.insertEvidence(evidence)
        // The kind is an enum name and the hash is hex, so neither needs escaping in the payload.
        audit(executiveId, "EVIDENCE_PUBLISHED", """{"kind":"${kind.name}","contentHash":"${evidence.contentHash}"}""")
        return evidence
    }

    fun assignObjective(
        executiveId: String,
        objectiveId: String,
        title: String,
        description: String,
        acceptanceCriteria: List<String>,
    ): ExecutiveObjective {
        // The executive must already be registered; its status is not checked, so objectives can
        // be assigned to a stopped executive.
        if (repo.loadInstance(executiveId) == null) {
            throw UnknownExecutiveException(
                "Executive $executiveId is not registered; cannot assign objective $objectiveId"
            )
        }
        val now = Clock.System.now()
        val objective = ExecutiveObjective(
            id = objectiveId,
            executiveId = executiveId,
            title = title,
            description = description,
            status = ObjectiveStatus.PROPOSED,
            acceptanceCriteria = acceptanceCriteria,
            createdAt = now,
            updatedAt = now,
        )
        repo.insertObjective(objective)
        audit(executiveId, "OBJECTIVE_ASSIGNED", """{"objectiveId":"${escape(objectiveId)}"}""")
        return objective
    }

    /**
     * Boundaries are keyed by the manifest id, so the root path and allowed read and write paths
     * apply per executive.
     */
    private fun registerMemoryBoundaries(manifest: ExecutiveManifest) {
        obsidian.registerExecutiveRoot(manifest.id, manifest.obsidianRootPath)
        obsidian.registerMemoryScope(
            manifest.id,
            manifest.memoryScope.allowedReadPaths,
            manifest.memoryScope.allowedWritePaths,
        )
    }

    /**
     * payloadJson is stored as given, so callers must escape any free text they embed in it.
     */
    private fun audit(executiveId: String, eventType: String, payloadJson: String) {
        repo.insertAuditEvent(
            ExecutiveAuditEvent(
                id = Id(generateId()),
                executiveId = executiveId,
                eventType = eventType,
                payloadJson = payloadJson,
                createdAt = Clock.System.now(),
            )
        )
    }

    /**
     * Checks run in order and the first failure throws, so a manifest with several problems
     * reports only the first. Memory scope paths are not checked.
     */
    private fun validate(manifest: ExecutiveManifest) {
        if (manifest.id.isBlank()) throw InvalidManifestException("Manifest id is blank")
        if (manifest.name.isBlank()) throw InvalidManifestException("Manifest name is blank")
        if (manifest.title.isBlank()) throw InvalidManifestException("Manifest title is blank")
        if (manifest.department.isBlank()) throw InvalidManifestException("Manifest department is blank")
        if (manifest.obsidianRootPath.isBlank()) throw InvalidManifestException("Manifest obsidianRootPath is blank")
        if (manifest.charterRef.isBlank()) throw InvalidManifestException("Manifest charterRef is blank")
        if (manifest.authorityPolicyRef.isBlank()) throw InvalidManifestException("Manifest authorityPolicyRef is blank")
        if (manifest.skillBindings.isEmpty()) throw InvalidManifestException("Manifest has no skill bindings")
        if (manifest.version <= 0) throw InvalidManifestException("Manifest version must be positive")
    }

    /**
     * STOPPED counts as terminal here, so recoverOnRestart leaves stopped executives alone and
     * start handles their restart.
     */
    private fun isTerminal(status: ExecutiveStatus): Boolean = when (status) {
        ExecutiveStatus.STOPPED, ExecutiveStatus.COMPLETED, ExecutiveStatus.FAILED -> true
        else -> false
    }

    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        // Each byte is printed as two lowercase hex digits, so the result is always 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun generateId(): String = UUID.randomUUID().toString()

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled;
     * a"b\c becomes a\"b\\c.
     */
    private fun escape(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")
}
