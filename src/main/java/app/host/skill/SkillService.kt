/*
 * Manages skills in the current workspace: reading, authoring drafts, review and publication,
 * agent assignments, test and evaluation runs, and the observation and proposal loop. The state
 * these steps share lives in the repositories. submitForReview and approveProposal stamp a content
 * hash on a version. runEvaluation records runs and results against that hash. approveAndPublish
 * recomputes the hash and requires a passing run for it before publish swaps the current version.
 * Every keyed mutation goes through idempotent or, when it calls a model, modelAction, and both
 * store results in the skills repository's idempotency ledger. workspaceId and actor are called on
 * each use rather than captured once.
 */
package app.host.skill

import app.host.persistence.EvaluationRepository
import app.host.persistence.ImprovementRepository
import app.host.persistence.SkillAssignmentRepository
import app.host.persistence.SkillRepository
import app.host.persistence.SkillUsageEvidenceRepository
import app.host.provider.ModelRegistry
import app.host.provider.RequiredCapabilities
import app.host.provider.actionFingerprint
import app.shared.contracts.http.AgentModelAssignmentsDto
import app.shared.contracts.http.AgentProfileDto
import app.shared.contracts.http.ApproveProposalRequest
import app.shared.contracts.http.ApproveProposalResponse
import app.shared.contracts.http.AssignSkillRequest
import app.shared.contracts.http.AssignmentCompatibilityDto
import app.shared.contracts.http.CreateObservationRequest
import app.shared.contracts.http.CreateProposalRequest
import app.shared.contracts.http.CreateSkillRequest
import app.shared.contracts.http.CreateSkillResponse
import app.shared.contracts.http.DeprecateSkillRequest
import app.shared.contracts.http.EvaluationResultDto
import app.shared.contracts.http.EvaluationRunRequest
import app.shared.contracts.http.EvaluationRunResponse
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.ImprovementObservationDto
import app.shared.contracts.http.ImprovementProposalDto
import app.shared.contracts.http.ObservationStateDto
import app.shared.contracts.http.ProposalStateDto
import app.shared.contracts.http.PublishSkillRequest
import app.shared.contracts.http.PublishSkillResponse
import app.shared.contracts.http.RetireSkillRequest
import app.shared.contracts.http.SaveDraftRequest
import app.shared.contracts.http.SelectedSkillVersionDto
import app.shared.contracts.http.SkillAssignmentDto
import app.shared.contracts.http.SkillCategoryDto
import app.shared.contracts.http.SkillDetailDto
import app.shared.contracts.http.SkillDraftDto
import app.shared.contracts.http.SkillLifecycleDto
import app.shared.contracts.http.SkillResolutionPreviewDto
import app.shared.contracts.http.SkillRollbackRequest
import app.shared.contracts.http.SkillRollbackResponse
import app.shared.contracts.http.SkillScopeDto
import app.shared.contracts.http.SkillStatusDto
import app.shared.contracts.http.SkillSummaryDto
import app.shared.contracts.http.SkillUsageOutcomeDto
import app.shared.contracts.http.SkillValidationStatusDto
import app.shared.contracts.http.SubmitForReviewRequest
import app.shared.contracts.http.TestSkillRequest
import app.shared.contracts.http.UpdateObservationStateRequest
import app.shared.contracts.http.UpdateProposalStateRequest
import app.shared.contracts.http.UpgradeAssignmentRequest
import java.util.UUID
import kotlinx.coroutines.flow.transformWhile
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Skill lifecycle: a skill's versions move DRAFT → IN_REVIEW → PUBLISHED → SUPERSEDED/RETIRED.
 * A version under review is frozen by its content hash; it is only published when an evaluation
 * run of that exact content passed every scenario. Agents use published versions through
 * assignments. Mutations replay by idempotency key; a model-backed action whose outcome was
 * never recorded is reported as unknown instead of being run twice.
 */
class SkillService(
    private val skills: SkillRepository,
    private val assignments: SkillAssignmentRepository,
    private val evidence: SkillUsageEvidenceRepository,
    private val improvements: ImprovementRepository,
    private val evaluations: EvaluationRepository,
    private val registry: ModelRegistry,
    private val agentProfile: (agentId: String) -> AgentProfileDto?,
    private val workspaceId: () -> String,
    private val actor: () -> String = { "user-local" },
    private val clock: Clock = Clock.System,
) {
    /** The skills an instruction runs with, pinned by version and content hash, and the prompt text they add. */
    @Serializable
    data class InstructionSkills(
        val selected: List<SelectedSkillVersionDto>,
        val excludedSkillIds: List<String>,
        val prompt: String,
    )

    /** One test of a skill version against a model. */
    @Serializable
    data class TestSkillResult(
        val testId: String,
        val skillId: String,
        val skillVersionId: String,
        val modelId: String,
        val executionLocation: ExecutionLocation,
        val success: Boolean,
        val responsePreview: String,
        val passedAssertions: List<String> = emptyList(),
        val failedAssertions: List<String> = emptyList(),
        val latencyMs: Long? = null,
        val failureReason: String? = null,
    )

    // encodeDefaults writes every field into stored idempotency results and into the content hash
    // input, so default-valued fields still count. ignoreUnknownKeys lets stored results that
    // carry extra fields decode. The same instance also serves the JSON check in assertions.
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    // ── Reading ─────────────────────────────────────────────────────────────

    fun list(search: String?): List<SkillSummaryDto> {
        // The search term is trimmed, and an empty or whitespace-only term falls back to the full
        // workspace listing.
        val rows = search?.trim()?.takeIf { it.isNotEmpty() }?.let { skills.search(workspaceId(), it) } ?: skills.listSkills(workspaceId())
        return rows.map { row ->
            val rowAssignments = assignments.forSkill(row.id).filter { !it.retired }
            val successes = rowAssignments.sumOf { it.successCount }
            val failures = rowAssignments.sumOf { it.failureCount }
            // The success rate is successes divided by successes plus failures. For example, 3
            // successes and 1 failure give 0.75. With no recorded outcomes it is null rather than
            // a division by zero. Agent ids come only from enabled assignments and are
            // de-duplicated.
            skills.toSummary(
                row,
                rowAssignments.filter { it.enabled }.map { it.agentId }.distinct(),
                rowAssignments.sumOf { it.usageCount },
                if (successes + failures == 0) null else successes.toDouble() / (successes + failures),
            ).copy(validationStatus = validationStatus(row.currentPublishedVersionId))
        }
    }

    // Returns null for an unknown id. Category, scope and status are stored as strings, and
    // valueOf throws IllegalArgumentException when a stored value matches no enum name.
    fun detail(id: String): SkillDetailDto? {
        val row = skills.skillRow(id) ?: return null
        // Recent evidence is taken only for the current published version, limited to the first
        // RECENT_EVIDENCE rows in the order the repository returns them.
        return SkillDetailDto(
            id = row.id,
            name = row.name,
            purpose = row.purpose,
            category = SkillCategoryDto.valueOf(row.category),
            owner = row.owner,
            scope = SkillScopeDto.valueOf(row.scope),
            status = SkillStatusDto.valueOf(row.status),
            currentPublishedVersion = row.currentPublishedVersionId?.let(skills::versionRow)?.let(skills::toVersionDto),
            draftVersion = row.draftVersionId?.let(skills::versionRow)?.let(skills::toVersionDto),
            versions = skills.versionsForSkill(id).map(skills::toVersionSummary),
            assignments = assignments.forSkill(id).map(assignments::toDto),
            recentEvidence = row.currentPublishedVersionId?.let { evidence.forVersion(it).take(RECENT_EVIDENCE) }.orEmpty(),
            validationStatus = validationStatus(row.currentPublishedVersionId),
            lastChangedAt = row.updatedAt,
        )
    }

    // Unlike list, this maps every assignment the repository returns for the agent, retired ones
    // included.
    fun assignmentsForAgent(agentId: String): List<SkillAssignmentDto> = assignments.forAgent(agentId).map(assignments::toDto)

    // ── Authoring ───────────────────────────────────────────────────────────

    fun create(req: CreateSkillRequest): CreateSkillResponse = idempotent("skill-create:${req.idempotencyKey}", CreateSkillResponse.serializer()) {
        // The name is trimmed before the length check, so "  ab  " counts as 2 characters. The
        // uniqueness check uses that trimmed form.
        val name = req.name.trim()
        require(name.length in 1..MAX_NAME) { "name must contain 1 to $MAX_NAME characters" }
        require(req.purpose.isNotBlank()) { "purpose is required" }
        require(!skills.nameExists(workspaceId(), name)) { "a skill named '$name' already exists" }
        // Skill and version ids are fresh random UUIDs with a type prefix. A replayed key never
        // reaches this point, because idempotent returns the stored response first.
        val skillId = "skill-${UUID.randomUUID()}"
        val versionId = "skillver-${UUID.randomUUID()}"
        val owner = req.owner?.trim()?.takeIf { it.isNotEmpty() } ?: actor()
        skills.createSkill(workspaceId(), skillId, name, req.purpose.trim(), req.category, owner, req.scope)
        // The first version starts at 1.0.0 with empty instructions. submitForReview rejects blank
        // instructions, so a draft must be saved before review.
        skills.createVersion(skillId, versionId, SkillDraftDto(version = INITIAL_VERSION, instructions = "", changelog = "Created"), owner)
        // Pointing the skill at this version is what lets saveDraft find it as the editable draft.
        skills.setDraftVersion(skillId, versionId)
        CreateSkillResponse(skillId, versionId)
    }

    fun updateIdentity(
        id: String,
        name: String?,
        purpose: String?,
        category: SkillCategoryDto?,
        owner: String?,
        scope: SkillScopeDto?,
    ): Boolean {
        val row = skills.skillRow(id) ?: return false
        val newName = name?.trim()
        if (newName != null) {
            require(newName.length in 1..MAX_NAME) { "name must contain 1 to $MAX_NAME characters" }
            require(!skills.nameExists(row.workspaceId, newName, excludingSkillId = id)) { "a skill named '$newName' already exists" }
        }
        require(purpose == null || purpose.isNotBlank()) { "purpose must not be blank" }
        require(owner == null || owner.isNotBlank()) { "owner must not be blank" }
        return skills.updateSkillIdentity(id, newName, purpose?.trim(), category, owner?.trim(), scope)
    }

    /** Writes the skill's editable draft (a new draft version when none is editable) and returns its id. */
    fun saveDraft(id: String, req: SaveDraftRequest): String = idempotent("skill-draft:$id:${req.idempotencyKey}", String.serializer()) {
        // Status is stored as the enum's name, so it is compared with RETIRED.name rather than
        // with the enum value.
        val row = skills.skillRow(id) ?: throw SkillNotFoundException("skill not found")
        if (row.status == SkillStatusDto.RETIRED.name) throw SkillStateConflictException("a retired skill cannot be edited")
        val draft = req.draft.copy(version = req.draft.version.trim())
        require(draft.version.isNotEmpty()) { "version is required" }
        require(draft.instructions.isNotBlank()) { "instructions are required" }
        require(draft.instructions.length <= MAX_INSTRUCTIONS) { "instructions are too long" }
        // A draft only counts as editable while its lifecycle is still DRAFT. Once it is submitted
        // for review, the next save creates a new version instead of changing the frozen one.
        val editable = row.draftVersionId?.let(skills::versionRow)?.takeIf { it.lifecycle == SkillLifecycleDto.DRAFT }
        // The editable draft's own id is excluded, so re-saving it under its current version
        // number passes. Any other version already using that number fails the check.
        require(!skills.versionNumberExists(id, draft.version, excludingVersionId = editable?.id)) { "version ${draft.version} already exists" }
        if (editable != null) {
            // Without expectedRevision, the draft's current revision is used, so the update cannot
            // conflict and the last writer wins. NOT_MUTABLE falls through to creating a new
            // version.
            when (skills.updateVersion(editable.id, req.expectedRevision ?: editable.revision, draft)) {
                SkillRepository.UpdateVersionResult.UPDATED -> return@idempotent editable.id
                SkillRepository.UpdateVersionResult.REVISION_CONFLICT -> throw SkillDraftConflictException("the draft changed since it was read")
                SkillRepository.UpdateVersionResult.NOT_MUTABLE -> Unit
            }
        }
        // A caller that expected to edit a specific revision is refused when no editable draft
        // exists, rather than having a new version silently created for it.
        if (req.expectedRevision != null && editable == null) throw SkillDraftConflictException("the draft is no longer editable")
        val versionId = "skillver-${UUID.randomUUID()}"
        skills.createVersion(id, versionId, draft, actor())
        // A new version made while a published version exists is linked as superseding it.
        row.currentPublishedVersionId?.let { skills.setSupersedes(versionId, it) }
        skills.setDraftVersion(id, versionId)
        versionId
    }

    /** Freezes the draft for review; false when that version is no longer a draft. */
    fun submitForReview(id: String, req: SubmitForReviewRequest, requestedBy: String): Boolean =
        idempotent("skill-submit:$id:${req.idempotencyKey}", Boolean.serializer()) {
            val row = skills.skillRow(id) ?: throw SkillNotFoundException("skill not found")
            val version = skills.versionRow(req.versionId)?.takeIf { it.skillId == id } ?: throw SkillNotFoundException("version not found")
            // A version that is no longer a draft yields false. That false is stored under the
            // key, so a replay also answers false.
            if (version.lifecycle != SkillLifecycleDto.DRAFT) return@idempotent false
            // This is optimistic concurrency. A null expectedRevision skips the check, and a stale
            // value is rejected before any state changes.
            if (req.expectedRevision != null && req.expectedRevision != version.revision) throw SkillVersionConflictException("the draft changed since it was read")
            require(requestedBy.isNotBlank()) { "a review requester is required" }
            require(version.instructions.isNotBlank()) { "instructions are required" }
            require(version.evaluationScenarios.isNotEmpty()) { "at least one evaluation scenario is required for review" }
            // The hash is computed from the row as read above, so it freezes exactly the content
            // that passed these checks.
            skills.setVersionLifecycle(version.id, SkillLifecycleDto.IN_REVIEW)
            skills.stampContentHash(version.id, contentHash(version))
            // Only a skill that has never been published changes status to IN_REVIEW. A published
            // skill keeps its status while a new version is reviewed.
            if (row.currentPublishedVersionId == null) skills.setStatus(id, SkillStatusDto.IN_REVIEW)
            true
        }

    /**
     * Publishes a reviewed version. Its content must still match the reviewed hash, an evaluation
     * of that content must have passed every scenario, and a given approval request must be unused.
     */
    fun approveAndPublish(id: String, req: PublishSkillRequest): PublishSkillResponse =
        idempotent("skill-publish:$id:${req.idempotencyKey}", PublishSkillResponse.serializer()) {
            val row = skills.skillRow(id) ?: throw SkillNotFoundException("skill not found")
            if (row.status == SkillStatusDto.RETIRED.name) throw SkillStateConflictException("a retired skill cannot be published")
            val version = skills.versionRow(req.versionId)?.takeIf { it.skillId == id } ?: throw SkillNotFoundException("version not found")
            // APPROVED versions are accepted alongside IN_REVIEW ones. Any other lifecycle is a
            // conflict.
            if (version.lifecycle != SkillLifecycleDto.IN_REVIEW && version.lifecycle != SkillLifecycleDto.APPROVED) {
                throw SkillStateConflictException("only a version in review can be published")
            }
            val hash = version.contentHash
            // The hash is recomputed from the current row. Any content change since it was stamped
            // makes the hashes differ, and check throws IllegalStateException. A version never
            // stamped has a null hash and fails the same way.
            check(hash != null && hash == contentHash(version)) { "the version changed after it was submitted for review" }
            // The passing run must match this version id, this exact hash and the full set of
            // scenario names.
            check(evaluations.hasPassingRun(version.id, hash, version.evaluationScenarios.map { it.name }.toSet())) {
                "publication requires a passing evaluation of every scenario of this version"
            }
            // An approval request is consumed only after the content and evaluation checks pass. A
            // null result means it was unknown or already used.
            req.approvalRequestId?.let { approval ->
                checkNotNull(skills.consumePublicationApproval(approval)) { "the approval request is unknown or already used" }
            }
            // The previous current version is passed in so publish can mark it SUPERSEDED.
            publish(id, version.id, row.currentPublishedVersionId)
            // The row is read again because the publication timestamp is only set once publish has
            // run.
            val published = checkNotNull(skills.versionRow(version.id))
            PublishSkillResponse(id, published.id, published.version, published.publishedAt)
        }

    fun deprecate(id: String, req: DeprecateSkillRequest) {
        // The Boolean result exists only so idempotent has something to store. A replay returns
        // without throwing, even if the skill's status has changed since.
        idempotent("skill-deprecate:$id:${req.idempotencyKey}", Boolean.serializer()) {
            val row = skills.skillRow(id) ?: throw SkillNotFoundException("skill not found")
            // Deprecation depends only on the skill's PUBLISHED status and does not touch any
            // version's lifecycle.
            if (row.status != SkillStatusDto.PUBLISHED.name) throw SkillStateConflictException("only a published skill can be deprecated")
            skills.setDeprecated(id)
            true
        }
    }

    /** Retires the skill, its published version and every assignment of it. */
    fun retire(id: String, req: RetireSkillRequest) {
        idempotent("skill-retire:$id:${req.idempotencyKey}", Boolean.serializer()) {
            val row = skills.skillRow(id) ?: throw SkillNotFoundException("skill not found")
            if (row.status == SkillStatusDto.RETIRED.name) throw SkillStateConflictException("the skill is already retired")
            // Only the current published version is retired here. Other versions, such as a
            // pending draft, keep their lifecycle.
            row.currentPublishedVersionId?.let { skills.setVersionLifecycle(it, SkillLifecycleDto.RETIRED) }
            skills.setRetired(id)
            // Assignments are retired as well as the skill, so instructionSkills drops them even
            // before it checks the skill status.
            assignments.markRetiredBySkill(id)
            true
        }
    }

    /** Makes an earlier published version current again and moves the current version's assignments onto it. */
    fun rollback(req: SkillRollbackRequest): SkillRollbackResponse =
        idempotent("skill-rollback:${req.id}:${req.idempotencyKey}", SkillRollbackResponse.serializer()) {
            val row = skills.skillRow(req.id) ?: throw SkillNotFoundException("skill not found")
            if (row.status == SkillStatusDto.RETIRED.name) throw SkillStateConflictException("a retired skill cannot be rolled back")
            val target = skills.versionRow(req.targetVersionId)?.takeIf { it.skillId == req.id } ?: throw SkillNotFoundException("version not found")
            val current = row.currentPublishedVersionId ?: throw SkillStateConflictException("the skill has no published version")
            if (target.id == current) throw SkillStateConflictException("the target version is already published")
            // The target must have been published before and now be SUPERSEDED. A retired or
            // never-published version cannot be restored.
            if (target.publishedAt == null || target.lifecycle != SkillLifecycleDto.SUPERSEDED) {
                throw SkillStateConflictException("only a previously published version can be restored")
            }
            // publish supersedes the current version and makes the target current.
            publish(req.id, target.id, current)
            // Only live assignments on the outgoing version move. For example, with assignment A
            // live on v2 and B retired on v2, only A is retargeted to the restored version.
            val moved = assignments.forVersion(current).filter { !it.retired }
            moved.forEach { assignments.retarget(it.id, target.id, target.version) }
            // The reason is trimmed, a null reason is stored as empty, and each affected agent is
            // recorded once.
            skills.recordRollback(req.id, current, target.id, req.reason?.trim().orEmpty(), moved.map { it.agentId }.distinct())
            SkillRollbackResponse(req.id, target.id, current)
        }

    // ── Assignments ─────────────────────────────────────────────────────────

    fun assign(req: AssignSkillRequest): SkillAssignmentDto {
        val assignmentId = idempotent("skill-assign:${req.idempotencyKey}", String.serializer()) {
            // Priority runs from 0 to MAX_PRIORITY. instructionSkills applies lower numbers first.
            require(req.priority in 0..MAX_PRIORITY) { "priority must be between 0 and $MAX_PRIORITY" }
            val version = skills.versionRow(req.skillVersionId) ?: throw SkillNotFoundException("version not found")
            // The agent is checked only for existence here. compatibilityReasons fetches it again
            // for the permission checks.
            agentProfile(req.agentId) ?: throw SkillNotFoundException("agent not found")
            if (version.lifecycle != SkillLifecycleDto.PUBLISHED) throw SkillStateConflictException("only a published version can be assigned")
            val reasons = compatibilityReasons(req.agentId, version)
            if (reasons.isNotEmpty()) throw SkillStateConflictException("agent is not compatible: ${reasons.joinToString("; ")}")
            // One live assignment per agent and skill: a new version replaces the old assignment.
            val existing = assignments.forAgent(req.agentId).firstOrNull { it.skillId == version.skillId && !it.retired }
            // Reusing the existing id makes the repository call replace the live assignment
            // instead of adding a second one.
            val id = existing?.id ?: "skillasg-${UUID.randomUUID()}"
            assignments.assign(id, req.agentId, version.skillId, version.id, version.version, req.priority, true, req.agentConfig, actor())
            id
        }
        // The row is read after the idempotent block, so a replay returns the assignment as it is
        // now, not as it was when first created.
        return assignments.row(assignmentId)?.let(assignments::toDto) ?: throw SkillNotFoundException("assignment not found")
    }

    // Unlike assign, removal takes no idempotency key and returns whatever the repository reports.
    fun unassign(assignmentId: String): Boolean = assignments.remove(assignmentId)

    fun upgradeAssignment(req: UpgradeAssignmentRequest) {
        // Upgrades are not idempotency-keyed. Repeating the call simply retargets to the same
        // version again.
        val row = assignments.row(req.assignmentId) ?: throw SkillNotFoundException("assignment not found")
        val target = skills.versionRow(req.targetVersionId) ?: throw SkillNotFoundException("version not found")
        require(target.skillId == row.skillId) { "the target version belongs to another skill" }
        if (row.retired) throw SkillStateConflictException("a retired assignment cannot be upgraded")
        if (target.lifecycle != SkillLifecycleDto.PUBLISHED) throw SkillStateConflictException("only a published version can be assigned")
        val reasons = compatibilityReasons(row.agentId, target)
        if (reasons.isNotEmpty()) throw SkillStateConflictException("agent is not compatible: ${reasons.joinToString("; ")}")
        assignments.retarget(row.id, target.id, target.version)
    }

    suspend fun compatibility(agentId: String, skillVersionId: String): AssignmentCompatibilityDto {
        val version = skills.versionRow(skillVersionId)
            ?: return AssignmentCompatibilityDto(agentId, skillVersionId, false, listOf("skill version not found"))
        // Agent and permission reasons come first. A model is resolved only when those pass, so at
        // most one model-related reason is added.
        val reasons = compatibilityReasons(agentId, version).toMutableList()
        if (reasons.isEmpty()) {
            val needs = version.requiredModelCapabilities
            when (val model = registry.resolveModelForRun(agentId, null, null, RequiredCapabilities(needs.requiresVision, needs.requiresStreaming, needs.requiresToolUse))) {
                is ModelRegistry.ResolvedModel.None -> reasons += model.reason
                is ModelRegistry.ResolvedModel.Resolved ->
                    if (needs.localOnly && model.executionLocation != ExecutionLocation.LOCAL) reasons += "the skill requires a local model"
            }
        }
        return AssignmentCompatibilityDto(agentId, skillVersionId, reasons.isEmpty(), reasons)
    }

    // ── Running ─────────────────────────────────────────────────────────────

    /** The skills an agent's instruction runs with: its enabled, published assignments its permissions allow. */
    fun instructionSkills(
        agentId: String,
        instruction: String,
        allowedTools: List<String>,
        repositoryPermissions: List<String>,
    ): InstructionSkills {
        // Candidates are read as live assignments, in ascending priority. sortedBy is stable, so
        // ties keep the repository's order.
        val selected = mutableListOf<Pair<SkillRepository.SkillRow, SkillRepository.SkillVersionRow>>()
        val excluded = mutableListOf<String>()
        assignments.forAgent(agentId).filter { it.enabled && !it.retired }.sortedBy { it.priority }.forEach { assignment ->
            val skill = skills.skillRow(assignment.skillId)
            val version = skills.versionRow(assignment.skillVersionId)
            // An assignment is usable only when its skill and version exist, the version is
            // published, the skill is not retired, and the caller's tools and repository
            // permissions cover everything the version requires.
            val usable = skill != null && version != null && version.lifecycle == SkillLifecycleDto.PUBLISHED &&
                skill.status != SkillStatusDto.RETIRED.name &&
                allowedTools.containsAll(version.requiredTools) && repositoryPermissions.containsAll(version.requiredPermissions)
            // Once MAX_INSTRUCTION_SKILLS are selected, later usable assignments are excluded too.
            // The non-null assertions hold because usable already required both rows.
            if (usable && selected.size < MAX_INSTRUCTION_SKILLS) selected += skill!! to version!! else excluded += assignment.skillId
        }
        // With nothing selected, the prompt is empty and no heading is added.
        val prompt = if (selected.isEmpty()) "" else buildString {
            append("Skills to apply to this instruction:\n")
            selected.forEach { (skill, version) -> append('\n').append(skillPrompt(skill.name, version)) }
        }
        // An oversized total throws instead of dropping skills. For example, a 55,000-character
        // instruction with a 6,000-character skill prompt totals 61,000 and is refused.
        require(instruction.length + prompt.length <= MAX_INSTRUCTION_PROMPT) { "the selected skills exceed the bounded prompt limit" }
        return InstructionSkills(
            selected.map { (skill, version) -> SelectedSkillVersionDto(skill.id, version.id, version.version, version.contentHash) },
            excluded.distinct(),
            prompt,
        )
    }

    fun resolutionPreview(agentId: String, instruction: String): SkillResolutionPreviewDto {
        val agent = agentProfile(agentId) ?: throw SkillNotFoundException("agent not found")
        // The preview applies the agent's own tool and repository permissions, so it shows what a
        // run of that agent would select.
        val resolved = instructionSkills(agentId, instruction, agent.permissions.allowedTools, agent.permissions.repositoryPermissions)
        return SkillResolutionPreviewDto(agentId, instruction, resolved.selected, resolved.excludedSkillIds, resolved.prompt)
    }

    /** Runs one skill version (the given one, else the draft, else the published) on [TestSkillRequest.input]. */
    suspend fun testSkill(req: TestSkillRequest): TestSkillResult = modelAction("skill-test:${req.idempotencyKey}", TestSkillResult.serializer()) {
        // Validation inside modelAction is stored as a refusal, so a replay with the same key is
        // refused with the same message.
        require(req.input.isNotBlank()) { "input is required" }
        val row = skills.skillRow(req.skillId) ?: throw SkillNotFoundException("skill not found")
        // The version is picked in order: an explicit id first, then the skill's draft, then its
        // published version.
        val versionId = req.versionId ?: row.draftVersionId ?: row.currentPublishedVersionId ?: throw SkillNotFoundException("the skill has no version")
        val version = skills.versionRow(versionId)?.takeIf { it.skillId == row.id } ?: throw SkillNotFoundException("version not found")
        // When a model is named, its assignment failure message becomes a validation refusal. The
        // checkNotNull raises IllegalStateException, which modelAction does not record as a
        // refusal.
        val model = req.modelId?.let { modelId ->
            registry.modelAssignmentFailure(modelId)?.let { throw IllegalArgumentException(it) }
            val found = checkNotNull(registry.model(modelId))
            ModelRegistry.ResolvedModel.Resolved(found.id, found.modelId, found.displayName, found.providerId, found.executionLocation)
        } ?: resolveModel(TEST_AGENT, version, AgentModelAssignmentsDto())
        val testId = "skilltest-${UUID.randomUUID()}"
        val started = clock.now()
        val run = runModel(model, skillPrompt(row.name, version) + "\n\nInput:\n" + req.input)
        // Tests pass no expected text, so only the non-empty check and, when an output schema
        // exists, the JSON check apply.
        val (passed, failed) = assertions(version, run.output, expected = "")
        // A test succeeds only when the model call itself did not fail and no assertion failed.
        // The failure reason is the call's error, or else the name of the first failed assertion.
        val success = run.failure == null && failed.isEmpty()
        skills.recordTestRun(testId, version.id, TEST_AGENT, model.modelRowId, model.providerId, model.executionLocation.name, success,
            run.output.take(PREVIEW_CHARS), passed, failed, emptyList(), run.latencyMs, run.failure ?: failed.firstOrNull())
        // Every test also records usage evidence against the version, with its start and end times
        // and its outcome.
        evidence.record(
            "evidence-${UUID.randomUUID()}", version.id, null, null, testId, model.modelRowId, model.providerId, started, clock.now(),
            if (success) SkillUsageOutcomeDto.SUCCESS else SkillUsageOutcomeDto.FAILURE, passed + failed, null, null, emptyList(),
        )
        TestSkillResult(testId, row.id, version.id, model.modelRowId, model.executionLocation, success, run.output.take(PREVIEW_CHARS),
            passed, failed, run.latencyMs, run.failure ?: failed.firstOrNull())
    }

    /**
     * Runs every evaluation scenario of the version with the agent's model. COMPARE_VERSION also runs
     * the other version's scenarios, COMPARE_MODEL the same scenarios on the other model; the run
     * passes only when no result failed.
     */
    suspend fun runEvaluation(req: EvaluationRunRequest): EvaluationRunResponse =
        modelAction("skill-eval:${req.idempotencyKey}", EvaluationRunResponse.serializer()) {
            val version = skills.versionRow(req.skillVersionId) ?: throw SkillNotFoundException("version not found")
            val agent = agentProfile(req.agentId) ?: throw SkillNotFoundException("agent not found")
            require(version.evaluationScenarios.isNotEmpty()) { "the version has no evaluation scenarios" }
            val skillName = skills.skillRow(version.skillId)?.name ?: throw SkillNotFoundException("skill not found")
            val model = resolveModel(agent.id, version, agent.models)
            // The requested version always runs first, on the agent's model. The mode can add at
            // most one further run.
            val runs = mutableListOf(version to model)
            when (req.mode) {
                "SINGLE" -> Unit
                "COMPARE_VERSION" -> {
                    // The compared version must belong to the same skill. A missing or foreign id
                    // is refused as a validation error.
                    val other = req.compareVersionId?.let(skills::versionRow)?.takeIf { it.skillId == version.skillId }
                        ?: throw IllegalArgumentException("compareVersionId must name another version of this skill")
                    require(other.evaluationScenarios.isNotEmpty()) { "the compared version has no evaluation scenarios" }
                    runs += other to model
                }
                "COMPARE_MODEL" -> {
                    val otherId = req.compareModelId ?: throw IllegalArgumentException("compareModelId is required")
                    registry.modelAssignmentFailure(otherId)?.let { throw IllegalArgumentException(it) }
                    val other = checkNotNull(registry.model(otherId))
                    // The other model is checked with the same assignment rules as an explicit
                    // model in testSkill.
                    runs += version to ModelRegistry.ResolvedModel.Resolved(other.id, other.modelId, other.displayName, other.providerId, other.executionLocation)
                }
                else -> throw IllegalArgumentException("mode must be SINGLE, COMPARE_VERSION or COMPARE_MODEL")
            }
            val evaluationId = "eval-${UUID.randomUUID()}"
            // The run is stamped with the primary version's content hash, the value
            // approveAndPublish later requires a passing run for.
            val createdAt = evaluations.createRun(evaluationId, version.id, agent.id, req.mode, req.compareVersionId, req.compareModelId, contentHash(version))
            // Scenarios run one after another, one model call each. For example, COMPARE_MODEL
            // with 3 scenarios makes 6 calls. Each result is recorded as soon as it is produced,
            // and call errors become failed results rather than aborting the run.
            val results = runs.flatMap { (runVersion, runModel) ->
                runVersion.evaluationScenarios.map { scenario ->
                    val run = runModel(runModel, skillPrompt(skillName, runVersion) + "\n\nInput:\n" + scenario.input)
                    // The scenario's expected result feeds the contains check, and the passed
                    // assertions are not kept.
                    val (_, failed) = assertions(runVersion, run.output, scenario.expectedResult)
                    EvaluationResultDto(
                        evaluationId = evaluationId, skillVersionId = runVersion.id, agentId = agent.id, modelId = runModel.modelRowId,
                        providerId = runModel.providerId, executionLocation = runModel.executionLocation.name, scenarioName = scenario.name,
                        input = scenario.input, actualResult = run.output, passed = run.failure == null && failed.isEmpty(),
                        failureReasons = listOfNotNull(run.failure) + failed, durationMs = run.latencyMs ?: 0,
                        inputTokens = run.inputTokens, outputTokens = run.outputTokens, createdAt = clock.now(),
                    ).also(evaluations::recordResult)
                }
            }
            // Counts cover every run, comparison runs included, so a failing comparison scenario
            // also counts as a failure.
            val passedCount = results.count { it.passed }
            evaluations.updateCounts(evaluationId, passedCount, results.size - passedCount)
            EvaluationRunResponse(evaluationId, version.id, agent.id, req.mode, passedCount, results.size - passedCount, results, createdAt)
        }

    // ── Improvement loop ────────────────────────────────────────────────────

    fun createObservation(req: CreateObservationRequest): String = idempotent("skill-observation:${req.idempotencyKey}", String.serializer()) {
        // The skill is checked only for existence, and the row itself is not used.
        skills.skillRow(req.skillId) ?: throw SkillNotFoundException("skill not found")
        require(req.summary.isNotBlank()) { "summary is required" }
        // An unknown version id gives null, which never equals the skill id, so it fails the same
        // way as a version of another skill.
        req.skillVersionId?.let { versionId ->
            require(skills.versionRow(versionId)?.skillId == req.skillId) { "the version does not belong to this skill" }
        }
        val id = "obs-${UUID.randomUUID()}"
        improvements.createObservation(
            id, req.skillId, req.sourceType, req.summary.trim(), req.severity, req.sourceReference, req.agentId,
            req.skillVersionId, req.evidence, req.userImpact, req.suggestedAction,
        )
        id
    }

    /** Observations move forward only: OPEN → ACKNOWLEDGED → ADDRESSED or DISMISSED. False for an unknown id. */
    fun updateObservationState(id: String, req: UpdateObservationStateRequest): Boolean {
        val row = improvements.observationRow(id) ?: return false
        // Asking for the current state succeeds without writing anything.
        if (row.state == req.state) return true
        val allowed = when (row.state) {
            // OPEN may move directly to ADDRESSED or DISMISSED, skipping ACKNOWLEDGED. ADDRESSED
            // and DISMISSED are final.
            ObservationStateDto.OPEN -> req.state != ObservationStateDto.OPEN
            ObservationStateDto.ACKNOWLEDGED -> req.state == ObservationStateDto.ADDRESSED || req.state == ObservationStateDto.DISMISSED
            ObservationStateDto.ADDRESSED, ObservationStateDto.DISMISSED -> false
        }
        if (!allowed) throw SkillStateConflictException("observation cannot move from ${row.state} to ${req.state}")
        improvements.setObservationState(id, req.state)
        return true
    }

    fun observationsForSkill(skillId: String): List<ImprovementObservationDto> = improvements.observationsForSkill(skillId).map {
        ImprovementObservationDto(
            it.id, it.skillId, it.sourceType, it.sourceReference, it.agentId, it.skillVersionId, it.summary, it.evidence,
            it.severity, it.userImpact, it.suggestedAction, it.state, it.createdAt,
        )
    }

    /** Proposes new instructions for the published version; they become a new draft version of the skill. */
    fun createProposal(req: CreateProposalRequest, requestedBy: String): String {
        // The work is wrapped in a lambda so it can run with or without the idempotency ledger.
        // The proposed version is created as a draft linked as superseding the published one, but
        // the skill's draft pointer is left alone until approval.
        val create = {
            val row = skills.skillRow(req.skillId) ?: throw SkillNotFoundException("skill not found")
            require(req.proposedChanges.isNotBlank()) { "proposedChanges are required" }
            require(req.reason.isNotBlank()) { "reason is required" }
            require(requestedBy.isNotBlank()) { "a proposer is required" }
            val current = row.currentPublishedVersionId?.let(skills::versionRow) ?: throw SkillStateConflictException("the skill has no published version to improve")
            req.sourceObservationIds.forEach { obs ->
                require(improvements.observationRow(obs)?.skillId == req.skillId) { "observation $obs does not belong to this skill" }
            }
            val proposedVersionId = "skillver-${UUID.randomUUID()}"
            val draft = SkillDraftDto(
                version = nextVersion(req.skillId, current.version), instructions = req.proposedChanges, inputSchema = current.inputSchema,
                outputSchema = current.outputSchema, requiredModelCapabilities = current.requiredModelCapabilities,
                requiredTools = current.requiredTools, requiredPermissions = current.requiredPermissions, preconditions = current.preconditions,
                guardrails = current.guardrails, validationRules = current.validationRules, examples = current.examples,
                evaluationScenarios = current.evaluationScenarios, expectedEvidence = current.expectedEvidence, changelog = req.reason.trim(),
            )
            skills.createVersion(req.skillId, proposedVersionId, draft, requestedBy)
            skills.setSupersedes(proposedVersionId, current.id)
            val id = "proposal-${UUID.randomUUID()}"
            improvements.createProposal(
                id, req.skillId, current.id, proposedVersionId, req.proposedChanges, req.reason.trim(), req.expectedImprovement,
                req.potentialRisks, req.requiredEvaluation, requestedBy, req.modelGenerated, req.sourceObservationIds,
            )
            id
        }
        // Without a key, each call creates a new proposal and a new draft version.
        return req.idempotencyKey?.let { key -> idempotent("skill-proposal:$key", String.serializer(), create) } ?: create()
    }

    /** Only rejection is set here; approval goes through [approveProposal]. False for an unknown id. */
    fun updateProposalState(id: String, req: UpdateProposalStateRequest, requestedBy: String): Boolean {
        val row = improvements.proposalRow(id) ?: return false
        // The first branch matches the current state, so a request for the state the proposal
        // already has returns true. DRAFT is therefore reached only for a proposal that has
        // already been decided.
        return when (req.state) {
            row.state -> true
            ProposalStateDto.REJECTED -> rejectProposal(id, req.reason, requestedBy)
            ProposalStateDto.APPROVED -> throw SkillStateConflictException("approve a proposal through its approve action")
            ProposalStateDto.DRAFT -> throw SkillStateConflictException("a decided proposal cannot return to draft")
        }
    }

    fun proposalsForSkill(skillId: String): List<ImprovementProposalDto> = improvements.proposalsForSkill(skillId).map {
        ImprovementProposalDto(
            it.id, it.skillId, it.currentVersionId, it.proposedVersionId, it.proposedChanges, it.reason, it.expectedImprovement,
            it.potentialRisks, it.requiredEvaluation, it.proposedBy, it.modelGenerated, it.state, it.sourceObservationIds, it.createdAt,
        )
    }

    /** Approving sends the proposed version to review; it is published like any reviewed version. */
    fun approveProposal(req: ApproveProposalRequest): ApproveProposalResponse =
        idempotent("skill-proposal-approve:${req.proposalId}:${req.idempotencyKey}", ApproveProposalResponse.serializer()) {
            val proposal = improvements.proposalRow(req.proposalId) ?: throw SkillNotFoundException("proposal not found")
            // Only a DRAFT proposal can be approved, and a replay with the same key returns the
            // stored response instead of hitting this check.
            if (proposal.state != ProposalStateDto.DRAFT) throw SkillStateConflictException("the proposal was already decided")
            val version = skills.versionRow(proposal.proposedVersionId) ?: throw SkillNotFoundException("proposed version not found")
            if (version.lifecycle != SkillLifecycleDto.DRAFT) throw SkillStateConflictException("the proposed version is no longer a draft")
            require(version.evaluationScenarios.isNotEmpty()) { "the proposed version has no evaluation scenarios" }
            // Approval freezes the proposed version for review and stamps its hash, as
            // submitForReview does. Publication still needs a passing evaluation of that hash
            // through approveAndPublish.
            skills.setVersionLifecycle(version.id, SkillLifecycleDto.IN_REVIEW)
            skills.stampContentHash(version.id, contentHash(version))
            // The skill's draft pointer moves to the proposed version, replacing any other draft
            // it pointed at.
            skills.setDraftVersion(proposal.skillId, version.id)
            improvements.setProposalState(proposal.id, ProposalStateDto.APPROVED)
            ApproveProposalResponse(proposal.id, proposal.skillId, version.id, ProposalStateDto.APPROVED)
        }

    fun rejectProposal(proposalId: String, reason: String?, requestedBy: String, idempotencyKey: String? = null): Boolean {
        // This is a lambda for the same reason as in createProposal: without a key, rejection runs
        // directly.
        val reject = {
            val proposal = improvements.proposalRow(proposalId)
            when {
                // An unknown proposal gives false, an already rejected one gives true without
                // changes, and an approved one is a conflict.
                proposal == null -> false
                proposal.state == ProposalStateDto.REJECTED -> true
                proposal.state == ProposalStateDto.APPROVED -> throw SkillStateConflictException("an approved proposal cannot be rejected")
                else -> {
                    require(requestedBy.isNotBlank()) { "a reviewer is required" }
                    // The proposed version is retired only while it is still a draft.
                    skills.versionRow(proposal.proposedVersionId)?.takeIf { it.lifecycle == SkillLifecycleDto.DRAFT }
                        ?.let { skills.setVersionLifecycle(it.id, SkillLifecycleDto.RETIRED) }
                    improvements.setProposalState(proposal.id, ProposalStateDto.REJECTED)
                    true
                }
            }
        }
        return idempotencyKey?.let { key -> idempotent("skill-proposal-reject:$proposalId:$key", Boolean.serializer(), reject) } ?: reject()
    }

    // ── Internals ───────────────────────────────────────────────────────────

    private class ModelRun(val output: String, val failure: String?, val latencyMs: Long?, val inputTokens: Int?, val outputTokens: Int?)

    private fun publish(skillId: String, versionId: String, previousId: String?) {
        /**
         * Republishing the same version skips superseding it, so it never supersedes itself.
         */
        previousId?.takeIf { it != versionId }?.let {
            skills.setVersionLifecycle(it, SkillLifecycleDto.SUPERSEDED)
            skills.setSupersedes(versionId, it)
        }
        skills.setVersionLifecycle(versionId, SkillLifecycleDto.PUBLISHED)
        skills.setCurrentPublished(skillId, versionId)
        /**
         * The skill row is read again after the current version changes. The draft pointer is
         * cleared only when it pointed at the version just published.
         */
        if (skills.skillRow(skillId)?.draftVersionId == versionId) skills.setDraftVersion(skillId, null)
    }

    private fun compatibilityReasons(agentId: String, version: SkillRepository.SkillVersionRow): List<String> {
        // Every unmet requirement is collected, not just the first. For example, a disabled agent
        // that lacks tool "git" gets two reasons.
        val agent = agentProfile(agentId) ?: return listOf("agent not found")
        return buildList {
            if (!agent.enabled) add("agent is disabled")
            version.requiredTools.filterNot { it in agent.permissions.allowedTools }.forEach { add("agent may not use tool $it") }
            version.requiredPermissions.filterNot { it in agent.permissions.repositoryPermissions }.forEach { add("agent lacks permission $it") }
            if (version.requiredModelCapabilities.requiresVision && !agent.permissions.visionAccess) add("agent has no vision access")
        }
    }

    private suspend fun resolveModel(agentId: String, version: SkillRepository.SkillVersionRow, models: AgentModelAssignmentsDto): ModelRegistry.ResolvedModel.Resolved {
        val needs = version.requiredModelCapabilities
        val required = RequiredCapabilities(needs.requiresVision, needs.requiresStreaming, needs.requiresToolUse)
        // Only TEST_AGENT uses the snapshot lookup with the given assignments. For any other agent
        // the models argument is not passed on, and the registry's own resolution applies.
        val resolved = if (agentId == TEST_AGENT) registry.resolveModelSnapshotForRun(agentId, models, required)
        else registry.resolveModelForRun(agentId, null, null, required)
        return when (resolved) {
            is ModelRegistry.ResolvedModel.None -> throw IllegalArgumentException(resolved.reason)
            is ModelRegistry.ResolvedModel.Resolved -> resolved.also {
                // A local-only skill fails validation when the resolved model runs anywhere but
                // locally.
                require(!needs.localOnly || it.executionLocation == ExecutionLocation.LOCAL) { "the skill requires a local model" }
            }
        }
    }

    // Output past the limit is not read; the stream is abandoned there.
    private suspend fun runModel(model: ModelRegistry.ResolvedModel.Resolved, prompt: String): ModelRun {
        val started = System.nanoTime()
        val output = StringBuilder()
        var input: Int? = null
        var produced: Int? = null
        return try {
            // transformWhile emits each event, then stops after the first text event that reaches
            // MAX_OUTPUT. For example, with 15,990 characters held and a 20-character delta, the
            // delta is emitted, only 10 characters are appended, and the stream ends.
            registry.streamChatWithUsage(model.modelRowId, prompt).transformWhile { event ->
                emit(event)
                !(event is app.host.provider.ModelStreamEvent.Text && output.length + event.delta.length >= MAX_OUTPUT)
            }.collect { event ->
                when (event) {
                    is app.host.provider.ModelStreamEvent.Text -> output.append(event.delta.take(MAX_OUTPUT - output.length))
                    is app.host.provider.ModelStreamEvent.Usage -> { input = event.counts.promptTokens; produced = event.counts.completionTokens }
                }
            }
            // Latency is in milliseconds. A blank output is reported as a failure even when the
            // call succeeded.
            ModelRun(output.toString(), if (output.isBlank()) "the model returned no output" else null, (System.nanoTime() - started) / 1_000_000, input, produced)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other error becomes a failure message of at most 300 characters. Partial output
            // and any token counts already received are kept, and latency is null.
            ModelRun(output.toString(), e.message?.take(300) ?: "the model call failed", null, input, produced)
        }
    }

    /**
     * The checks a skill's answer must pass: a non-empty answer, JSON when the skill declares an
     * output schema, and the scenario's expected result when one is given (case-insensitive).
     */
    private fun assertions(version: SkillRepository.SkillVersionRow, output: String, expected: String): Pair<List<String>, List<String>> {
        val passed = mutableListOf<String>()
        val failed = mutableListOf<String>()
        // This local check shadows the standard library's check inside this function and sorts
        // each assertion into passed or failed.
        fun check(name: String, ok: Boolean) = if (ok) passed.add(name) else failed.add(name)
        check("answer is not empty", output.isNotBlank())
        // Only parseability is checked, so any JSON value, such as 42, passes. The declared schema
        // is not applied here.
        if (version.outputSchema != null) check("answer is JSON", runCatching { json.parseToJsonElement(output.trim()) }.isSuccess)
        // The expected text is trimmed and matched as a case-insensitive substring.
        if (expected.isNotBlank()) check("answer contains the expected result", output.contains(expected.trim(), ignoreCase = true))
        return passed to failed
    }

    private fun validationStatus(publishedVersionId: String?): SkillValidationStatusDto {
        // UNKNOWN covers a missing published version, a missing hash, or an empty scenario set.
        // Any other case is PASSING or FAILING by the same rule approveAndPublish uses.
        val version = publishedVersionId?.let(skills::versionRow) ?: return SkillValidationStatusDto.UNKNOWN
        val hash = version.contentHash ?: return SkillValidationStatusDto.UNKNOWN
        val scenarios = version.evaluationScenarios.map { it.name }.toSet().ifEmpty { return SkillValidationStatusDto.UNKNOWN }
        return if (evaluations.hasPassingRun(version.id, hash, scenarios)) SkillValidationStatusDto.PASSING else SkillValidationStatusDto.FAILING
    }

    private fun skillPrompt(name: String, version: SkillRepository.SkillVersionRow): String = buildString {
        // Each skill block starts with a heading such as "## Skill: Triage (1.2.0)". The
        // preconditions, guardrails and schema sections appear only when present.
        append("## Skill: ").append(name).append(" (").append(version.version).append(")\n")
        append(version.instructions.trim()).append('\n')
        if (version.preconditions.isNotEmpty()) append("Preconditions:\n").append(version.preconditions.joinToString("\n") { "- $it" }).append('\n')
        if (version.guardrails.isNotEmpty()) append("Guardrails:\n").append(version.guardrails.joinToString("\n") { "- $it" }).append('\n')
        version.outputSchema?.let { append("Answer as JSON matching this schema:\n").append(it).append('\n') }
    }

    // The hash covers everything a reviewer approved, not bookkeeping such as revision or dates.
    private fun contentHash(version: SkillRepository.SkillVersionRow): String = actionFingerprint(
        version.skillId, version.version, version.instructions, version.inputSchema.orEmpty(), version.outputSchema.orEmpty(),
        json.encodeToString(SkillDraftDto.serializer(), SkillDraftDto(
            version = version.version, instructions = version.instructions, inputSchema = version.inputSchema,
            outputSchema = version.outputSchema, requiredModelCapabilities = version.requiredModelCapabilities,
            requiredTools = version.requiredTools, requiredPermissions = version.requiredPermissions,
            preconditions = version.preconditions, guardrails = version.guardrails, validationRules = version.validationRules,
            examples = version.examples, evaluationScenarios = version.evaluationScenarios, expectedEvidence = version.expectedEvidence,
        )),
    )

    private fun nextVersion(skillId: String, base: String): String {
        // For example, "1.2.3" becomes "1.2.4". "2.0" is not three numeric parts, so it becomes
        // "2.0.1", and "beta" becomes "beta.1".
        val parts = base.split('.').map { it.toIntOrNull() }
        var candidate = if (parts.size == 3 && parts.all { it != null }) "${parts[0]}.${parts[1]}.${parts[2]!! + 1}" else "$base.1"
        // On a clash, the last dot-separated part is incremented. "1.2.4" taken gives "1.2.5", and
        // a non-numeric last part counts as 0.
        while (skills.versionNumberExists(skillId, candidate)) {
            candidate = candidate.substringBeforeLast('.') + "." + ((candidate.substringAfterLast('.').toIntOrNull() ?: 0) + 1)
        }
        return candidate
    }

    // A replayed key answers the stored result; keys are at most 200 characters.
    private fun <T> idempotent(key: String, serializer: KSerializer<T>, block: () -> T): T {
        // The limit applies to the whole key, so the caller's part may use up to MAX_KEY
        // characters while the fixed prefix and ids have another 64.
        require(key.length <= MAX_KEY + 64) { "idempotencyKey is too long" }
        // A replay returns the stored result without running the block, even if the request body
        // differs from the first call.
        skills.idempotencyResult(key)?.let { return json.decodeFromString(serializer, it) }
        // If the block throws, nothing is recorded, so retrying with the same key runs it again.
        val result = block()
        skills.recordIdempotency(key, json.encodeToString(serializer, result))
        return result
    }

    /**
     * The key is claimed before the model runs; a claim without a result means an earlier attempt's
     * outcome is unknown. A request refused before any model call is stored as refused and
     * answered the same way on replay.
     */
    private suspend fun <T> modelAction(key: String, serializer: KSerializer<T>, block: suspend () -> T): T {
        require(key.length <= MAX_KEY + 64) { "idempotencyKey is too long" }
        // A stored value takes one of three forms: the PENDING claim, a refusal marker, or a
        // serialized result.
        skills.idempotencyResult(key)?.let { stored ->
            if (stored == PENDING) throw SkillActionOutcomeUnknownException("an earlier attempt with this idempotency key did not finish")
            // The message is everything after the first colon, so colons inside it survive. For
            // example, "!REFUSED-VALIDATION:input is required" yields "input is required".
            if (stored.startsWith(REFUSED)) {
                val message = stored.substringAfter(':')
                throw if (stored.startsWith("${REFUSED}NOT_FOUND")) SkillNotFoundException(message) else IllegalArgumentException(message)
            }
            return json.decodeFromString(serializer, stored)
        }
        // The key is claimed before any model call. If the process stops during the block, later
        // replays see PENDING and report the outcome as unknown.
        skills.recordIdempotency(key, PENDING)
        val result = try {
            block()
        } catch (refused: SkillNotFoundException) {
            skills.replaceIdempotency(key, "${REFUSED}NOT_FOUND:${refused.message.orEmpty()}")
            throw refused
        } catch (refused: IllegalArgumentException) {
            skills.replaceIdempotency(key, "${REFUSED}VALIDATION:${refused.message.orEmpty()}")
            throw refused
        }
        skills.replaceIdempotency(key, json.encodeToString(serializer, result))
        return result
    }

    private companion object {
        /**
         * This is the caller's share of a key, and both wrappers allow 64 more characters for
         * prefixes.
         */
        const val MAX_KEY = 200
        const val MAX_NAME = 80
        const val MAX_PRIORITY = 100
        const val MAX_INSTRUCTIONS = 50_000
        /**
         * MAX_OUTPUT is counted in characters of model output, not tokens.
         */
        const val MAX_OUTPUT = 16_000
        const val MAX_INSTRUCTION_SKILLS = 8
        const val MAX_INSTRUCTION_PROMPT = 60_000
        const val PREVIEW_CHARS = 500
        const val RECENT_EVIDENCE = 20
        const val INITIAL_VERSION = "1.0.0"
        /**
         * Test runs are attributed to this agent id, and resolveModel switches to the snapshot
         * lookup when it sees it.
         */
        const val TEST_AGENT = "skill-test"
        /**
         * PENDING is stored as a quoted JSON string. The refusal marker starts with "!", which no
         * JSON text begins with, so it cannot be mistaken for a stored result.
         */
        const val PENDING = "\"PENDING\""
        const val REFUSED = "!REFUSED-"
    }
}
