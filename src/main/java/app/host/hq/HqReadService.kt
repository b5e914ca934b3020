/*
 * Serves the HQ screens by reading executives, approvals, connections, audit events, budgets,
 * knowledge and freeze state, then mapping them into the DTO each screen needs. Most reads are
 * wrapped in runCatching, so a failing repository or service yields an empty list, zero or null
 * instead of an exception. Several calls have no such guard: decisions, reality, access scopes,
 * the connector registry, the manifest registry and the readiness objective query. Their failures
 * propagate. Repositories are created lazily over the shared Database, and the roster is fixed at
 * construction. changeMode asks the transition authority, upserts the policy only on success, and
 * audits both outcomes. policyPreview runs the mode authority against a policy it never stores.
 */
package app.host.hq

import app.host.acquisition.AuthorityReconciliationService
import app.host.executive.KnowledgeGovernanceService
import app.host.governance.KillSwitchRegistry
import app.host.module.ConnectionService
import app.host.module.connector.ConnectorRegistry
import app.host.persistence.AuthorityRepository
import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.Database
import app.host.persistence.EvidenceRepository
import app.host.persistence.ExecutiveOperatingModeRepository
import app.host.persistence.ExecutiveRepository
import app.host.persistence.ExternalOutreachFreezeRepository
import app.host.security.DenialOfWalletService
import app.host.security.SecurityAuditService
import app.host.session.ApprovalService
import app.shared.contracts.http.ConnectionStatusDto
import app.shared.contracts.http.HqApprovalsDto
import app.shared.contracts.http.HqAuditDto
import app.shared.contracts.http.HqAuditEventDto
import app.shared.contracts.http.HqAuthorityStateDto
import app.shared.contracts.http.HqBudgetStatusDto
import app.shared.contracts.http.HqCapabilityEvidenceDto
import app.shared.contracts.http.HqCharterObjectiveDto
import app.shared.contracts.http.HqCompanyContextDto
import app.shared.contracts.http.HqConnectorDto
import app.shared.contracts.http.HqControlDto
import app.shared.contracts.http.HqDecisionDto
import app.shared.contracts.http.HqDecisionsDto
import app.shared.contracts.http.HqEvidenceDto
import app.shared.contracts.http.HqExecutiveAccessScopeDto
import app.shared.contracts.http.HqExecutiveApprovalRuleDto
import app.shared.contracts.http.HqExecutiveCapabilityDto
import app.shared.contracts.http.HqExecutiveCharterDto
import app.shared.contracts.http.HqExecutiveConnectionDto
import app.shared.contracts.http.HqExecutiveDetailDto
import app.shared.contracts.http.HqExecutiveDto
import app.shared.contracts.http.HqExecutiveEvidenceDto
import app.shared.contracts.http.HqExecutiveKnowledgeScopeDto
import app.shared.contracts.http.HqExecutiveModeDto
import app.shared.contracts.http.HqExecutivePerformanceDto
import app.shared.contracts.http.HqExecutiveSpendDto
import app.shared.contracts.http.HqFreezeStateDto
import app.shared.contracts.http.HqHomeDto
import app.shared.contracts.http.HqIntegrationsDto
import app.shared.contracts.http.HqKillSwitchDto
import app.shared.contracts.http.HqModeChangeResultDto
import app.shared.contracts.http.HqOperatorDto
import app.shared.contracts.http.HqPolicyPreviewDto
import app.shared.contracts.http.HqPolicyPreviewEntryDto
import app.shared.contracts.http.HqReadinessActionDto
import app.shared.contracts.http.HqReadinessDto
import app.shared.contracts.http.HqRealityCorrectionDto
import app.shared.contracts.http.HqRealityFreshnessDto
import app.shared.contracts.http.HqRealityNoteRefDto
import app.shared.contracts.http.HqRealitySnapshotDto
import app.shared.contracts.http.HqSettingsDto
import app.shared.contracts.http.HqSystemReadinessDto
import app.shared.contracts.http.HqTeamDto
import app.shared.contracts.http.HqUsageDto
import app.shared.contracts.http.HqWorkDto
import app.shared.contracts.http.HqWorkItemDto
import app.shared.domain.ActionClass
import app.shared.domain.ActorKind
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.AuthorityPolicy
import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.CanonicalExecutiveEntry
import app.shared.domain.EffectiveAuthorityState
import app.shared.domain.ExecutiveCharter
import app.shared.domain.ExecutiveManifest
import app.shared.domain.ExecutiveModeAuthority
import app.shared.domain.ExecutiveModeTransitionAuthority
import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.ExecutiveOperatingModePolicy
import app.shared.domain.HumanRole
import app.shared.domain.KillSwitch
import app.shared.domain.ModeTransitionResult

/** The canonical executive roster, read once from the catalogue. */
val DEFAULT_ROSTER: List<CanonicalExecutiveEntry> = CanonicalExecutiveCatalogue.roster

/**
 * HQ service. Aggregates governed state into purpose-built DTOs for the HQ screens.
 *
 * The only write is [changeMode], which persists an authorised mode policy and records the
 * outcome in the security audit. Every read goes through an existing service or repository.
 */
class HqReadService(
    private val database: Database,
    private val approvalService: ApprovalService,
    private val killSwitchRegistry: KillSwitchRegistry,
    private val securityAuditService: SecurityAuditService,
    private val denialOfWalletService: DenialOfWalletService,
    private val connectionService: ConnectionService,
    private val connectorRegistry: ConnectorRegistry,
    private val knowledgeGovernanceService: KnowledgeGovernanceService,
    private val manifestRegistry: ExecutiveManifestRegistry = ExecutiveManifestRegistryNone,
    private val modeRepository: ExecutiveOperatingModeRepository? = null,
    private val excludeDevelopmentFixtures: Boolean = false
) {
    /**
     * Fixed once at construction. If the registry's roster is empty, the catalogue default is
     * used, so team, work names, access scopes, detail, preview and readiness totals all work from
     * the same list for the life of this service.
     */
    private val canonicalRoster: List<CanonicalExecutiveEntry> =
        manifestRegistry.roster().ifEmpty { DEFAULT_ROSTER }

    /**
     * An injected mode repository takes precedence. Otherwise one is built over the database on
     * first use, so constructing the service touches no storage.
     */
    private val modeRepo by lazy {
        modeRepository ?: ExecutiveOperatingModeRepository(database)
    }

    /**
     * This and the repositories below are each created once, on first access, over the same
     * Database instance.
     */
    private val executiveRepository by lazy { ExecutiveRepository(database) }

    private val companyCoordinationRepository by lazy { CompanyCoordinationRepository(database) }

    private val authorityRepository by lazy { AuthorityRepository(database) }

    /**
     * Read only by freezeState, which treats a load failure the same as no active freeze.
     */
    private val outreachFreezeRepository by lazy { ExternalOutreachFreezeRepository(database) }

    /**
     * Read only by evidence, which asks it for at most 50 rows per tenant.
     */
    private val evidenceRepository by lazy { EvidenceRepository(database) }

    // ── Home ─────────────────────────────────────────────────────────────────

    fun home(
        human: AuthenticatedHuman,
        tenantId: String
    ): HqHomeDto {
        val now = kotlinx.datetime.Clock.System.now()
        val openApprovals = runCatching { approvalService.listOpen() }.getOrDefault(emptyList())
        val executives = runCatching { executiveRepository.loadAllInstances() }.getOrDefault(emptyList())
        // Queued work is summed per executive instance for this tenant. A failed load for one
        // executive counts as 0 rather than failing the total. For example, loads of 2, an error
        // and 3 give 5.
        val queuedWork = executives.sumOf {
            runCatching { executiveRepository.loadQueuedWorkItemsForTenant(it.id, tenantId).size }.getOrDefault(0)
        }
        // systemReadiness below calls freezeState again on its own, so the freezeState and
        // systemReadiness fields come from two separate reads of the kill switches and the freeze
        // record.
        val freezeState = freezeState(tenantId)
        // Active executives are instances whose status name is neither PAUSED nor STOPPED,
        // compared as strings. Pending approvals and authority review are both the open-approval
        // count, which is 0 if listing failed.
        return HqHomeDto(
            operator = operatorDto(human),
            activeCompany = companyContext(human, tenantId),
            pendingApprovals = openApprovals.size,
            activeExecutives = executives.count { it.status.name != "PAUSED" && it.status.name != "STOPPED" },
            queuedWork = queuedWork,
            urgentRisks = 0,
            authorityPendingReview = openApprovals.size,
            freezeState = freezeState,
            systemReadiness = systemReadiness(tenantId),
            updatedAt = now
        )
    }

    // ── Team ──────────────────────────────────────────────────────────────────

    fun team(tenantId: String? = null): HqTeamDto {
        val now = kotlinx.datetime.Clock.System.now()
        val instances = runCatching { executiveRepository.loadAllInstances() }.getOrDefault(emptyList())
        // The roster, not the stored instances, drives the list. A roster executive with no
        // instance still appears with null status and false paused/disabled flags, and an instance
        // whose id is not in the roster is omitted.
        val roster = canonicalRoster
        val instanceById = instances.associateBy { it.id }
        // Mode policies are only looked up when a tenant is given. Without one, every executive
        // shows a null operating mode and modePolicySet false. A load failure has the same effect.
        val modes = if (tenantId != null) {
            runCatching { modeRepo.loadForTenant(tenantId) }.getOrDefault(emptyList()).associateBy { it.executiveId }
        } else emptyMap()
        return HqTeamDto(
            executives = roster.map { manifest ->
                val instance = instanceById[manifest.id]
                // With a tenant, objectives and queued work are loaded tenant-scoped; without one,
                // the unscoped loads are used. Either way, a failed load counts as empty.
                val objectives = runCatching {
                    if (tenantId != null) executiveRepository.loadObjectivesForTenant(manifest.id, tenantId)
                    else executiveRepository.loadObjectives(manifest.id)
                }.getOrDefault(emptyList())
                val queued = runCatching {
                    if (tenantId != null) executiveRepository.loadQueuedWorkItemsForTenant(manifest.id, tenantId)
                    else executiveRepository.loadQueuedWorkItems(manifest.id)
                }.getOrDefault(emptyList())
                val modePolicy = modes[manifest.id]
                // paused and disabled are derived from the instance status name, PAUSED and
                // STOPPED respectively. operatingMode is the stored mode name, or null when no
                // policy was found.
                HqExecutiveDto(
                    id = manifest.id,
                    name = manifest.name,
                    role = manifest.title,
                    department = manifest.department,
                    status = instance?.status?.name,
                    activeObjectives = objectives.size,
                    queuedWork = queued.size,
                    paused = instance?.status?.name == "PAUSED",
                    disabled = instance?.status?.name == "STOPPED",
                    operatingMode = modePolicy?.mode?.name,
                    modePolicySet = modePolicy != null
                )
            },
            generatedAt = now
        )
    }

    // ── Approvals ─────────────────────────────────────────────────────────────

    fun approvals(): HqApprovalsDto {
        // A failure to list approvals yields an empty list, which the screen cannot tell apart
        // from none being open.
        val open = runCatching { approvalService.listOpen() }.getOrDefault(emptyList())
        return HqApprovalsDto(approvals = open, generatedAt = kotlinx.datetime.Clock.System.now())
    }

    // ── Control ───────────────────────────────────────────────────────────────

    fun control(tenantId: String): HqControlDto {
        // Prefers the stored latest reconciliation and runs a fresh reconcile only when none
        // exists. Any failure in either step leaves authorityState null in the DTO.
        val authorityState = runCatching {
            authorityRepository.loadLatestReconciliation()
                ?: AuthorityReconciliationService(authorityRepository).reconcile()
        }.getOrNull()
        // reconciledAt is stamped with the current time at response build, not the time of the
        // reconciliation that was loaded.
        return HqControlDto(
            freezeState = freezeState(tenantId),
            authorityState = authorityState?.let { authorityDto(it) },
            reconciledAt = kotlinx.datetime.Clock.System.now()
        )
    }

    // ── Work ──────────────────────────────────────────────────────────────────

    fun work(tenantId: String): HqWorkDto {
        val now = kotlinx.datetime.Clock.System.now()
        val instances = runCatching { executiveRepository.loadAllInstances() }.getOrDefault(emptyList())
        // The roster is keyed by id so each instance can find its display name. An instance not in
        // the roster falls back to its own id as the name.
        val roster = canonicalRoster.associateBy { it.id }
        return HqWorkDto(
            workItems = instances.flatMap { instance ->
                val manifest = roster[instance.id]
                runCatching { executiveRepository.loadQueuedWorkItemsForTenant(instance.id, tenantId) }
                    .getOrDefault(emptyList())
                    .map { item ->
                        HqWorkItemDto(
                            workItemId = item.id.value,
                            executiveId = instance.id,
                            executiveName = manifest?.name ?: instance.id,
                            objectiveId = item.objectiveId,
                            title = item.title,
                            status = item.status.name,
                            priority = item.priority.toString(),
                            kind = item.kind.name,
                            blockedReason = null
                        )
                    }
            },
            generatedAt = now
        )
    }

    // ── Decisions ─────────────────────────────────────────────────────────────

    fun decisions(tenantId: String): HqDecisionsDto {
        val now = kotlinx.datetime.Clock.System.now()
        // Not wrapped in runCatching: a repository failure here propagates to the caller. Each
        // company objective becomes one decision of type company_objective, with reviewAt as its
        // due time.
        val rngObjectives = companyCoordinationRepository.listObjectivesForTenant(tenantId)
        return HqDecisionsDto(
            decisions = rngObjectives.map { obj ->
                HqDecisionDto(
                    decisionId = obj.objectiveId,
                    decisionType = "company_objective",
                    summary = obj.title,
                    objective = obj.description,
                    dueAt = obj.reviewAt,
                    lifecycleStage = obj.lifecycleStage.name
                )
            },
            generatedAt = now
        )
    }

    // ── Evidence ──────────────────────────────────────────────────────────────

    fun evidence(tenantId: String): HqEvidenceDto {
        val now = kotlinx.datetime.Clock.System.now()
        val capabilityEvidence = runCatching {
            // Capability evidence is limited to the 50 rows the repository returns for the tenant.
            // Any failure yields an empty capability list while executive evidence is still
            // gathered.
            evidenceRepository.listByTenant(tenantId, limit = 50).map { row ->
                HqCapabilityEvidenceDto(
                    evidenceId = row.evidenceId,
                    moduleId = row.moduleId,
                    capabilityKey = row.capabilityKey,
                    summary = row.resultSummary,
                    occurredAt = row.occurredAt
                )
            }
        }.getOrDefault(emptyList())

        // Executive evidence is gathered per instance with no cap. A failure for one instance
        // skips only that instance's rows, and a failure loading instances leaves the list empty.
        val executiveEvidence = buildList {
            val instances = runCatching { executiveRepository.loadAllInstances() }.getOrDefault(emptyList())
            instances.forEach { instance ->
                runCatching {
                    executiveRepository.loadEvidenceForTenant(instance.id, tenantId)
                }.getOrDefault(emptyList()).forEach { e ->
                    add(
                        HqExecutiveEvidenceDto(
                            evidenceId = e.id,
                            executiveId = instance.id,
                            kind = e.kind.name,
                            summary = e.summary,
                            publishedAt = e.publishedAt
                        )
                    )
                }
            }
        }

        return HqEvidenceDto(capability = capabilityEvidence, executive = executiveEvidence, generatedAt = now)
    }

    // ── Usage ─────────────────────────────────────────────────────────────────

    fun usage(tenantId: String): HqUsageDto {
        // A failed snapshot leaves currentBudget null rather than zeros. The parallel-agent count
        // becomes parallelSubjobsUsed, and the micro-USD cost becomes costUnitsUsed.
        val snapshot = runCatching { denialOfWalletService.snapshot(tenantId) }.getOrNull()
        return HqUsageDto(
            currentBudget = snapshot?.let {
                HqBudgetStatusDto(
                    tenantId = tenantId,
                    modelCallsUsed = it.modelCalls,
                    tokensUsed = it.tokens,
                    toolCallsUsed = it.toolCalls,
                    parallelSubjobsUsed = it.parallelAgents,
                    costUnitsUsed = it.costMicroUsd
                )
            },
            generatedAt = kotlinx.datetime.Clock.System.now()
        )
    }

    // ── Integrations ──────────────────────────────────────────────────────────

    fun integrations(tenantId: String): HqIntegrationsDto {
        val now = kotlinx.datetime.Clock.System.now()
        // When excludeDevelopmentFixtures is set, this module key is removed both from the
        // tenant's connections, matched by moduleId, and from the available connectors, matched by
        // moduleKey.
        val devModuleKey = "demo-crm"
        val connections = runCatching {
            connectionService.list(tenantId).let { all ->
                if (!excludeDevelopmentFixtures) all
                else all.filterNot { it.moduleId == devModuleKey }
            }
        }.getOrDefault(emptyList())
        // Every registered connector that survives the filter is reported as available. This call
        // is not guarded, so a registry failure propagates.
        val available = connectorRegistry.all().filter { c ->
            !excludeDevelopmentFixtures || c.moduleKey != devModuleKey
        }.map { c -> HqConnectorDto(moduleKey = c.moduleKey, available = true) }
        return HqIntegrationsDto(connections = connections, available = available, generatedAt = now)
    }

    // ── Audit ─────────────────────────────────────────────────────────────────

    fun audit(tenantId: String): HqAuditDto {
        val now = kotlinx.datetime.Clock.System.now()
        // Asks the audit service for at most 100 of the tenant's events and keeps its order. A
        // failure yields an empty list.
        val events = runCatching { securityAuditService.listForTenant(tenantId, limit = 100) }
            .getOrDefault(emptyList())
            .map { e ->
                HqAuditEventDto(
                    sequence = e.seq,
                    eventType = e.type.name,
                    result = e.result.name,
                    detail = e.detail,
                    occurredAt = e.recordedAt,
                    actorId = e.userId,
                    executiveId = e.executiveId,
                    actionType = e.actionType,
                    target = e.target
                )
            }
        return HqAuditDto(events = events, generatedAt = now)
    }

    // ── Settings ──────────────────────────────────────────────────────────────

    fun settings(
        human: AuthenticatedHuman,
        tenantId: String
    ): HqSettingsDto {
        val now = kotlinx.datetime.Clock.System.now()
        return HqSettingsDto(
            operator = operatorDto(human),
            companies = human.tenantMemberships.map { tid ->
                HqCompanyContextDto(
                    tenantId = tid,
                    tenantName = tid,
                    role = human.roleMemberships.firstOrNull()?.name ?: "MEMBER"
                )
            },
            activeCompany = companyContext(human, tenantId),
            generatedAt = now
        )
    }

    // ── Reality ───────────────────────────────────────────────────────────────

    fun reality(subject: String, tenantId: String): HqRealitySnapshotDto {
        // Unguarded: failures from the knowledge service propagate. Facts, unknowns and
        // assumptions share one note-reference mapping. Contradictions, governing decisions and
        // theory sources pass through unchanged, and generatedAt is the snapshot's own query time.
        val s = knowledgeGovernanceService.realitySnapshot(subject, tenantId)
        return HqRealitySnapshotDto(
            tenantId = s.tenantId,
            subject = s.subject,
            authoritativeNotes = s.authoritativeFacts.map { n ->
                HqRealityNoteRefDto(n.noteId, n.version, n.authoritativeStatus.name, n.freshnessState.name, n.ownerId)
            },
            unknowns = s.unknowns.map { n ->
                HqRealityNoteRefDto(n.noteId, n.version, n.authoritativeStatus.name, n.freshnessState.name, n.ownerId)
            },
            assumptions = s.assumptions.map { n ->
                HqRealityNoteRefDto(n.noteId, n.version, n.authoritativeStatus.name, n.freshnessState.name, n.ownerId)
            },
            contradictions = s.activeContradictions,
            recentCorrections = s.corrections.map { c ->
                HqRealityCorrectionDto(
                    correctionId = c.correctionId, noteId = c.affectedNote,
                    correctionType = c.correctionType.name, previousValue = c.previousValue,
                    newValue = c.newValue, reason = c.reason,
                    correctedBy = c.correctedBy, correctedAt = c.correctedAt
                )
            },
            governingDecisions = s.governingDecisions,
            freshnessSummary = HqRealityFreshnessDto(
                current = s.freshness.currentCount, reviewDue = s.freshness.reviewDueCount,
                staleNotes = s.freshness.staleCount, invalidatedNotes = s.freshness.invalidatedCount,
                unknownNotes = s.freshness.unknownCount
            ),
            evidenceSummary = s.sourcesOfTheory,
            generatedAt = s.queriedAt
        )
    }

    fun executiveAccessScopes(tenantId: String): List<HqExecutiveAccessScopeDto> {
        // Executives without a stored access scope are dropped, so the result can be shorter than
        // the roster. Scope load failures are not caught.
        return canonicalRoster.mapNotNull { exec ->
            val scope = knowledgeGovernanceService.loadAccessScope(tenantId, exec.id) ?: return@mapNotNull null
            HqExecutiveAccessScopeDto(
                executiveId = exec.id,
                mandate = scope.mandate.name,
                dataScopes = scope.dataScopes.map { it.name }
            )
        }
    }

    // ── Executive detail (HqExecutiveDetailDto) ───────────────────────────────

    /**
     * Loads the full executive detail for the given executive, scoped to the active tenant.
     *
     * All fields are derived from governed state (manifest registry, policy repository, mode
     * repository, audit service). No field is fabricated. Returns null if the executive ID
     * is not in the canonical roster.
     */
    fun executiveDetail(
        executiveId: String,
        tenantId: String
    ): HqExecutiveDetailDto? {
        // Roster membership is the gate: an unknown id returns null before anything is loaded. The
        // manifest, charter and authority policy may each be null, and the mapping helpers fall
        // back to defaults or empty lists.
        val entry = canonicalRoster.firstOrNull { it.id == executiveId } ?: return null
        val manifest = manifestRegistry.manifest(executiveId)
        val charter = manifestRegistry.charter(executiveId)
        val policy = manifestRegistry.authorityPolicy(executiveId)
        val mode = modeDto(tenantId, executiveId)
        // Loads all instances and picks this one. A failure or a missing instance leaves
        // lifecycleStatus null.
        val instance = runCatching {
            executiveRepository.loadAllInstances().firstOrNull { it.id == executiveId }
        }.getOrNull()
        val objectives = runCatching {
            executiveRepository.loadObjectivesForTenant(executiveId, tenantId)
        }.getOrDefault(emptyList())
        val queuedWork = runCatching {
            executiveRepository.loadQueuedWorkItemsForTenant(executiveId, tenantId)
        }.getOrDefault(emptyList())
        val connections = connectionDtos(tenantId, policy)
        // Takes the up to 20 events the audit service returns for the tenant and only then filters
        // to this executive. The result can hold fewer than 20 events, or none, even when the
        // executive has other events.
        val recentAudit = runCatching {
            securityAuditService.listForTenant(tenantId, 20)
                .filter { it.executiveId == executiveId }
                .map { e ->
                    HqAuditEventDto(
                        sequence = e.seq,
                        eventType = e.type.name,
                        result = e.result.name,
                        detail = e.detail,
                        occurredAt = e.recordedAt,
                        actorId = e.userId,
                        executiveId = e.executiveId,
                        actionType = e.actionType,
                        target = e.target
                    )
                }
        }.getOrDefault(emptyList())

        // Classification falls back to PERMANENT_INTERNAL_EXECUTIVE, and definitionVersion falls
        // back from manifest to charter to 1. queuedWork counts only QUEUED or IN_PROGRESS items.
        // For example, statuses QUEUED, DONE and IN_PROGRESS give 2.
        return HqExecutiveDetailDto(
            executiveId = entry.id,
            name = entry.name,
            title = entry.title,
            department = entry.department,
            classification = manifest?.classification?.name ?: "PERMANENT_INTERNAL_EXECUTIVE",
            lifecycleStatus = instance?.status?.name,
            operatingMode = mode,
            charter = charterDto(charter),
            capabilities = capabilityDtos(manifest, policy),
            approvedKnowledgeScopes = knowledgeScopeDtos(manifest),
            connections = connections,
            approvalRules = approvalRuleDtos(policy),
            spendLimitsAndUsage = spendDto(manifest, modePolicy(tenantId, executiveId)),
            proactiveResponsibilities = proactiveResponsibilities(policy),
            performanceCertification = performanceDto(manifest),
            activeObjectives = objectives.size,
            queuedWork = queuedWork.count { it.status.name == "QUEUED" || it.status.name == "IN_PROGRESS" },
            recentAuditEvents = recentAudit,
            definitionVersion = manifest?.version ?: charter?.version ?: 1,
            generatedAt = kotlinx.datetime.Clock.System.now()
        )
    }

    // ── Policy preview / mode change ──────────────────────────────────────────

    /**
     * Builds an operator-facing preview of which of the executive's actions its operating mode
     * permits, evaluating autonomous and approval-required actions through
     * [ExecutiveModeAuthority.evaluate]. Prohibited actions are always listed as blocked.
     * Returns null if the executive ID is not in the canonical roster.
     */
    fun policyPreview(
        executiveId: String,
        tenantId: String,
        hypothetical: ExecutiveOperatingMode? = null
    ): HqPolicyPreviewDto? {
        // Unknown executive ids return null before any policy is read.
        val entry = canonicalRoster.firstOrNull { it.id == executiveId } ?: return null
        val currentPolicy = modePolicy(tenantId, executiveId)
        // A hypothetical mode builds an unsaved policy carrying the current version, or 0 if none
        // is stored. Without one, the stored policy is used, or an unsaved ADVISE default at
        // version 0 when none exists or loading failed.
        val effectivePolicy = if (hypothetical != null) {
            // Preview the hypothetical mode without persisting it
            ExecutiveOperatingModePolicy(
                tenantId = tenantId,
                executiveId = executiveId,
                mode = hypothetical,
                lastChangedBy = "preview",
                lastChangedAt = kotlinx.datetime.Clock.System.now(),
                lastChangeReason = "hypothetical-preview",
                version = (currentPolicy?.version ?: 0)
            )
        } else {
            currentPolicy ?: ExecutiveOperatingModePolicy(
                tenantId = tenantId,
                executiveId = executiveId,
                mode = ExecutiveOperatingMode.ADVISE,
                lastChangedBy = "system",
                lastChangedAt = kotlinx.datetime.Clock.System.now(),
                lastChangeReason = "safe-default",
                version = 0
            )
        }

        // A null authority policy skips all three loops below, so the preview has no entries and
        // the summary reads 0 of 0.
        val authorityPolicy = manifestRegistry.authorityPolicy(executiveId)
        // One correlation id, built from the executive id and the current epoch milliseconds, is
        // shared by every evaluation in this preview.
        val correlationId = "hq-preview-$executiveId-${kotlinx.datetime.Clock.System.now().toEpochMilliseconds()}"

        // Build consequence entries from the authority policy
        val affectedActions = buildList {
            // Autonomous actions are evaluated as INTERNAL under the effective policy, so their
            // result depends only on what the mode authority decides for internal work.
            authorityPolicy?.autonomousActions?.forEach { a ->
                val decision = ExecutiveModeAuthority.evaluate(
                    policy = effectivePolicy,
                    executiveId = executiveId,
                    actionClass = ActionClass.INTERNAL,
                    action = a.action,
                    correlationId = correlationId
                )
                add(
                    HqPolicyPreviewEntryDto(
                        action = humanLabel(a.action),
                        actionClass = ActionClass.INTERNAL.name,
                        scope = a.action,
                        allowed = decision.allowed,
                        blockedReason = decision.denialReason,
                        consequence = describeDecision(decision.allowed, decision.denialReason, ActionClass.INTERNAL)
                    )
                )
            }
            // Approval-required actions are evaluated as EXTERNAL_MUTATION. When one is allowed,
            // its consequence gains a note that approval is still needed before it runs.
            authorityPolicy?.approvalRequiredActions?.forEach { a ->
                val decision = ExecutiveModeAuthority.evaluate(
                    policy = effectivePolicy,
                    executiveId = executiveId,
                    actionClass = ActionClass.EXTERNAL_MUTATION,
                    action = a.action,
                    correlationId = correlationId
                )
                val consequence = describeDecision(decision.allowed, decision.denialReason, ActionClass.EXTERNAL_MUTATION) +
                    if (decision.allowed) " (an approval is still required before it runs)." else ""
                add(
                    HqPolicyPreviewEntryDto(
                        action = humanLabel(a.action),
                        actionClass = ActionClass.EXTERNAL_MUTATION.name,
                        scope = a.action,
                        allowed = decision.allowed,
                        blockedReason = decision.denialReason,
                        consequence = consequence
                    )
                )
            }
            // Prohibited actions skip evaluation entirely. They are always listed blocked, with
            // reason PROHIBITED, class CONSEQUENTIAL and the contract's stated reason.
            authorityPolicy?.prohibitedActions?.forEach { p ->
                add(
                    HqPolicyPreviewEntryDto(
                        action = humanLabel(p.action),
                        actionClass = ActionClass.CONSEQUENTIAL.name,
                        scope = p.action,
                        allowed = false,
                        blockedReason = "PROHIBITED",
                        consequence = "Prohibited: ${p.reason}"
                    )
                )
            }
        }

        // Counts include prohibited entries. For example, 3 allowed autonomous actions, 2 denied
        // approval-required actions and 1 prohibited action give 3 of 6.
        val modeExplanation = buildPreviewSummary(effectivePolicy.mode, affectedActions.count { it.allowed }, affectedActions.size)

        // modeIsActual is true only when no hypothetical was given and a stored policy was found.
        // Otherwise the mode shown is a preview or the ADVISE default.
        return HqPolicyPreviewDto(
            executiveId = executiveId,
            executiveName = entry.name,
            currentMode = effectivePolicy.mode.name,
            modeIsActual = hypothetical == null && currentPolicy != null,
            affectedActions = affectedActions,
            modeExplanation = modeExplanation,
            generatedAt = kotlinx.datetime.Clock.System.now()
        )
    }

    /**
     * Changes the operating mode of [executiveId] for [tenantId]. The transition is decided by
     * [ExecutiveModeTransitionAuthority.evaluate]; an authorised policy is persisted, and both
     * outcomes are recorded in the security audit.
     */
    fun changeMode(
        executiveId: String,
        tenantId: String,
        requestedMode: ExecutiveOperatingMode,
        actor: AuthenticatedHuman,
        reason: String
    ): HqModeChangeResultDto {
        val now = kotlinx.datetime.Clock.System.now()
        // The audit service takes a java.time.Instant, so the same moment is converted at
        // millisecond precision, and both outcomes are recorded at it.
        val nowJava = java.time.Instant.ofEpochMilli(now.toEpochMilliseconds())
        // May be null when no policy is stored or loading failed. The transition authority
        // receives it as-is and decides what a missing policy means.
        val previousPolicy = modePolicy(tenantId, executiveId)

        // Derive actor kind from role memberships — OWNER/OPERATOR = HUMAN_ADMIN, else HUMAN_MEMBER
        val actorKind = if (actor.roleMemberships.any { it == HumanRole.OWNER || it == HumanRole.OPERATOR })
            ActorKind.HUMAN_ADMIN
        else
            ActorKind.HUMAN_MEMBER

        // The transition authority alone decides. A Rejected result is audited and returned
        // without any write to the mode repository.
        when (val result = ExecutiveModeTransitionAuthority.evaluate(
            current = previousPolicy,
            requested = requestedMode,
            actorKind = actorKind,
            actorId = actor.userId,
            reason = reason,
            now = now,
            tenantId = tenantId,
            executiveId = executiveId
        )) {
            is ModeTransitionResult.Authorised -> {
                // Persisting happens before auditing and is not caught. If upsert throws, no
                // SUCCESS audit is recorded and the exception reaches the caller.
                modeRepo.upsert(result.policy)
                // target records the transition as previous->requested mode names, for example
                // ADVISE->ACTION, or none->ACTION when no policy was stored.
                securityAuditService.record(
                    type = app.host.security.SecurityAuditType.AUTONOMY_CHANGE,
                    tenantId = tenantId,
                    userId = actor.userId,
                    executiveId = executiveId,
                    actionType = "MODE_CHANGE",
                    target = "${previousPolicy?.mode?.name ?: "none"}->${requestedMode.name}",
                    result = app.host.security.AuditResult.SUCCESS,
                    reason = reason,
                    at = nowJava
                )
                // The returned fields come from the authority's resulting policy, not from the
                // request, so version and set-by reflect what was stored.
                return HqModeChangeResultDto(
                    accepted = true,
                    executiveId = executiveId,
                    operatingMode = result.policy.mode.name,
                    modePolicySetBy = result.policy.lastChangedBy,
                    modePolicySetAt = result.policy.lastChangedAt,
                    modeChangeReason = result.policy.lastChangeReason,
                    policyVersion = result.policy.version,
                    denialReason = null,
                    denialDetail = null
                )
            }
            is ModeTransitionResult.Rejected -> {
                // The denial audit reason joins code and detail as "code: detail". The operator's
                // own reason appears only in the returned DTO.
                securityAuditService.record(
                    type = app.host.security.SecurityAuditType.AUTONOMY_CHANGE,
                    tenantId = tenantId,
                    userId = actor.userId,
                    executiveId = executiveId,
                    actionType = "MODE_CHANGE",
                    target = "${previousPolicy?.mode?.name ?: "none"}->${requestedMode.name}",
                    result = app.host.security.AuditResult.DENIED,
                    reason = "${result.reasonCode}: ${result.detail}",
                    at = nowJava
                )
                // On rejection the reported mode is the unchanged previous mode, or ADVISE with
                // version 0 when none was stored. Set-by and set-at echo the requesting actor and
                // this request's time.
                return HqModeChangeResultDto(
                    accepted = false,
                    executiveId = executiveId,
                    operatingMode = previousPolicy?.mode?.name ?: ExecutiveOperatingMode.ADVISE.name,
                    modePolicySetBy = actor.userId,
                    modePolicySetAt = now,
                    modeChangeReason = reason,
                    policyVersion = previousPolicy?.version ?: 0,
                    denialReason = result.reasonCode,
                    denialDetail = result.detail
                )
            }
        }
    }

    // ── Readiness ─────────────────────────────────────────────────────────────

    fun readiness(
        human: AuthenticatedHuman,
        tenantId: String
    ): HqReadinessDto {
        val now = kotlinx.datetime.Clock.System.now()

        val roster = canonicalRoster
        val instances = runCatching { executiveRepository.loadAllInstances() }.getOrDefault(emptyList())
        // An instance counts as configured when its status name is non-blank and not UNKNOWN. A
        // failed instance load makes the count 0.
        val configuredExecs = instances.count { it.status.name.isNotBlank() && it.status.name != "UNKNOWN" }

        val connections = runCatching { connectionService.list(tenantId) }.getOrDefault(emptyList())
        // Only CONNECTED connections count. A listing failure counts as none, which triggers the
        // optional connect-system action.
        val activeConns = connections.count { it.status == ConnectionStatusDto.CONNECTED }

        // First-objective readiness checks only the first roster executive's objectives for this
        // tenant, using a fixed default id when the roster is empty. A failure counts as no
        // objectives.
        val cycles = runCatching {
            val exec = roster.firstOrNull()?.id ?: "colter"
            executiveRepository.loadObjectivesForTenant(exec, tenantId)
        }.getOrDefault(emptyList())

        // Unguarded, unlike the loads around it: a failure here propagates. Only objectives whose
        // stage name is IN_PROGRESS count as active.
        val rngObjectives = companyCoordinationRepository.listObjectivesForTenant(tenantId)
        val objectivesActive = rngObjectives.count { it.lifecycleStage.name == "IN_PROGRESS" }

        val modes = runCatching { modeRepo.loadForTenant(tenantId) }.getOrDefault(emptyList())

        // companyReady needs at least one configured instance. firstObjectiveReady also needs the
        // first roster executive to have an objective for this tenant.
        val companyReady = configuredExecs > 0
        val firstObjectiveReady = companyReady && cycles.isNotEmpty()

        // Actions are appended in a fixed order: register executives, connect a system, assign a
        // first objective, then review modes. The last one is always present.
        val actions = buildList {
            if (!companyReady) {
                add(
                    HqReadinessActionDto(
                        actionId = "register-executives",
                        title = "Register your executive team",
                        body = "Your executives are defined but not yet registered for this company. Registering activates their mandates and operating modes.",
                        href = "/hq/team",
                        kind = "executive",
                        optional = false
                    )
                )
            }
            if (activeConns == 0) {
                add(
                    HqReadinessActionDto(
                        actionId = "connect-system",
                        title = "Connect a system (optional)",
                        body = "Connections bring live data to your executives. You can start in ADVISE mode without any connection, and your executives will reason over company knowledge you provide.",
                        href = "/hq/integrations",
                        kind = "connection",
                        optional = true
                    )
                )
            }
            // The first-objective action is offered once the baseline is ready and while no
            // objective exists yet.
            if (companyReady && !firstObjectiveReady) {
                add(
                    HqReadinessActionDto(
                        actionId = "first-objective",
                        title = "Assign your first objective",
                        body = "Give your team a goal. COLTER will classify it, select the lead and contributing executives by mandate, and decompose it into owned work.",
                        href = "/hq/command",
                        kind = "objective",
                        optional = false
                    )
                )
            }
            add(
                HqReadinessActionDto(
                    actionId = "review-modes",
                    title = "Review each executive's authority",
                    body = "Every executive starts in ADVISE (advisory only). Move one to ACTION only when you have reviewed what it can and cannot do.",
                    href = "/hq/control",
                    kind = "executive",
                    optional = true
                )
            )
        }

        // The summary is READY when both milestones hold, EXECUTIVES_READY with executives only,
        // and EMPTY otherwise. totalExecutiveCount is the roster size, not the instance count.
        return HqReadinessDto(
            tenantId = tenantId,
            companyBaselineReady = companyReady,
            companyBaselineSummary = if (companyReady && firstObjectiveReady) "READY"
                                     else if (companyReady) "EXECUTIVES_READY"
                                     else "EMPTY",
            configuredExecutiveCount = configuredExecs,
            totalExecutiveCount = roster.size,
            activeConnectionCount = activeConns,
            connectionOptional = true,
            activeObjectiveCount = objectivesActive,
            firstObjectiveReady = firstObjectiveReady,
            nextRequiredActions = actions,
            generatedAt = now
        )
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private fun systemReadiness(tenantId: String): HqSystemReadinessDto {
        val freeze = freezeState(tenantId)
        // Operational only when no outreach freeze is active and no kill switch is engaged. A
        // single engaged switch reports FROZEN.
        val operational = !freeze.outreachFrozen && freeze.killSwitches.none { it.engaged }
        return HqSystemReadinessDto(
            operational = operational,
            status = if (operational) "OPERATIONAL" else "FROZEN"
        )
    }

    private fun freezeState(tenantId: String): HqFreezeStateDto {
        // If reading the registry fails, every switch is reported not engaged. Every KillSwitch
        // value is listed, engaged or not, always with a null reason.
        val ks = runCatching { killSwitchRegistry.state() }.getOrNull()
        val killSwitches = KillSwitch.values().map { sw ->
            HqKillSwitchDto(name = sw.name, engaged = ks?.isEngaged(sw) ?: false, reason = null)
        }
        // A failed load, or no active freeze, reports outreach not frozen and a null freeze id.
        val outreachFreeze = runCatching { outreachFreezeRepository.loadActive() }.getOrNull()
        return HqFreezeStateDto(
            killSwitches = killSwitches,
            outreachFrozen = outreachFreeze?.isActive ?: false,
            outreachFreezeId = outreachFreeze?.freezeId
        )
    }

    private fun operatorDto(human: AuthenticatedHuman) = HqOperatorDto(
        userId = human.userId,
        displayName = human.displayName,
        roles = human.roleMemberships.map { it.name },
        mfaVerified = human.mfaVerified,
        stepUpAuthAt = human.stepUpAuthAt
    )

    /**
     * The tenant name is the tenant id itself, and the role is the human's first role membership
     * or MEMBER, whichever tenant is active.
     */
    private fun companyContext(human: AuthenticatedHuman, tenantId: String) = HqCompanyContextDto(
        tenantId = tenantId,
        tenantName = tenantId,
        role = human.roleMemberships.firstOrNull()?.name ?: "MEMBER"
    )

    /**
     * denialReason is null when the state carries no denial.
     */
    private fun authorityDto(state: EffectiveAuthorityState) = HqAuthorityStateDto(
        commercialProspectContactGranted = state.commercialProspectContactGranted,
        customerDataProcessingGranted = state.customerDataProcessingGranted,
        effectiveMaxPortfolio = state.effectiveMaxPortfolio,
        effectiveChannels = state.effectiveChannels,
        effectiveJurisdictions = state.effectiveJurisdictions,
        denialReason = state.denial?.reason
    )

    // ── DTO mapping helpers ───────────────────────────────────────────────────

    private fun charterDto(charter: ExecutiveCharter?): HqExecutiveCharterDto {
        // A missing charter yields empty purpose, mission and scope, empty lists, accountableTo
        // operator and version 1.
        if (charter == null) return HqExecutiveCharterDto("", "", "", emptyList(), emptyList(), "operator", 1)
        // Map objectives and nonResponsibilities to HqCharterObjectiveDto
        val allObjs = charter.objectives.map { HqCharterObjectiveDto(it, "responsibility") } +
            charter.nonResponsibilities.map { HqCharterObjectiveDto(it, "non_responsibility") }
        // objectives holds both responsibilities and non-responsibilities, each tagged by kind,
        // while nonResponsibilities also lists the latter on their own.
        return HqExecutiveCharterDto(
            purpose = charter.purpose,
            mission = charter.mission,
            authorityScope = charter.authorityScope,
            objectives = allObjs,
            nonResponsibilities = charter.nonResponsibilities,
            accountableTo = charter.accountableTo,
            version = charter.version
        )
    }

    /**
     * Entries are added in the order autonomous, approval-required, prohibited. distinctBy key
     * keeps the first, so an action listed both as autonomous and as prohibited appears only as
     * advisory.
     */
    private fun capabilityDtos(
        manifest: ExecutiveManifest?,
        policy: AuthorityPolicy?
    ): List<HqExecutiveCapabilityDto> {
        val caps = mutableListOf<HqExecutiveCapabilityDto>()
        policy?.autonomousActions?.forEach { a ->
            caps.add(HqExecutiveCapabilityDto(
                key = a.action,
                name = humanLabel(a.action),
                description = humanCapabilityDescription(a.action, a.scope, true),
                autonomyLevel = "advisory",
                category = categoryFor(a.action)
            ))
        }
        policy?.approvalRequiredActions?.forEach { a ->
            caps.add(HqExecutiveCapabilityDto(
                key = a.action,
                name = humanLabel(a.action),
                description = humanCapabilityDescription(a.action, a.scope, false),
                autonomyLevel = "actionable",
                category = categoryFor(a.action)
            ))
        }
        policy?.prohibitedActions?.forEach { p ->
            caps.add(HqExecutiveCapabilityDto(
                key = p.action,
                name = humanLabel(p.action),
                description = "Not permitted: ${p.reason}",
                autonomyLevel = "prohibited",
                category = categoryFor(p.action)
            ))
        }
        return caps.distinctBy { it.key }
    }

    private fun knowledgeScopeDtos(manifest: ExecutiveManifest?): List<HqExecutiveKnowledgeScopeDto> {
        // A null manifest gives no scopes. Duplicates are removed by path and access together, so
        // the same path can still appear once as read and once as write.
        if (manifest == null) return emptyList()
        val scopes = mutableListOf<HqExecutiveKnowledgeScopeDto>()
        manifest.memoryScope.allowedReadPaths.forEach { scopes.add(HqExecutiveKnowledgeScopeDto(it, "read")) }
        manifest.memoryScope.allowedWritePaths.forEach { scopes.add(HqExecutiveKnowledgeScopeDto(it, "write")) }
        manifest.memoryScope.restrictedPrivatePaths.forEach { scopes.add(HqExecutiveKnowledgeScopeDto(it, "restricted")) }
        return scopes.distinctBy { it.scope to it.access }
    }

    private fun connectionDtos(
        tenantId: String,
        policy: AuthorityPolicy?
    ): List<HqExecutiveConnectionDto> {
        // Every tenant connection is listed, whatever the policy. Access is judged only against
        // the policy's autonomous action names, which are empty when the policy is null, so every
        // connection is then denied.
        val connections = runCatching { connectionService.list(tenantId) }.getOrDefault(emptyList())
        val allowedActions = policy?.autonomousActions?.map { it.action }?.toSet() ?: emptySet()
        return connections.map { conn ->
            val permitted = connectionPermittedForPolicy(conn.moduleId, allowedActions)
            HqExecutiveConnectionDto(
                connectionId = conn.moduleId,
                displayName = conn.displayName,
                platform = conn.environment.name,
                status = conn.status.name,
                accessPermitted = permitted,
                reason = if (permitted) "This executive may use this connection within its mandate."
                         else "Connected to your company, but this executive's authority does not permit use of this connection."
            )
        }
    }

    /**
     * Unlike capabilities, rules are not deduplicated. Autonomous and prohibited rules name no
     * approver, approval-required rules name operator, and prohibited rules get scope "*" with no
     * constraints.
     */
    private fun approvalRuleDtos(policy: AuthorityPolicy?): List<HqExecutiveApprovalRuleDto> {
        val rules = mutableListOf<HqExecutiveApprovalRuleDto>()
        policy?.autonomousActions?.forEach { a ->
            rules.add(HqExecutiveApprovalRuleDto(
                humanLabel(a.action), a.scope, null, a.constraints, "autonomous"
            ))
        }
        policy?.approvalRequiredActions?.forEach { a ->
            rules.add(HqExecutiveApprovalRuleDto(
                humanLabel(a.action), a.scope,
                policy.approvalRequiredActions.firstOrNull { it.action == a.action }?.let { "operator" },
                a.constraints, "approval_required"
            ))
        }
        policy?.prohibitedActions?.forEach { p ->
            rules.add(HqExecutiveApprovalRuleDto(
                humanLabel(p.action), "*", null, emptyList(), "prohibited"
            ))
        }
        return rules
    }

    private fun spendDto(
        manifest: ExecutiveManifest?,
        modePolicy: ExecutiveOperatingModePolicy?
    ): HqExecutiveSpendDto {
        // The limit comes only from the stored mode policy and is null when none exists.
        // Allocation unit and throughput are always null.
        val spend = modePolicy?.spendLimitMicroUsd
        return HqExecutiveSpendDto(
            spendLimitMicroUsd = spend,
            costAllocationUnit = null,
            throughputLimit = null,
            explanation = "Spend is governed by your subscription, the executive mandate, and the operating-mode cap. No fabricated values are shown."
        )
    }

    private fun proactiveResponsibilities(policy: AuthorityPolicy?): List<String> {
        if (policy == null) return emptyList()
        // One sentence per autonomous action. For example, action review-budget with scope finance
        // gives "Will review budget within finance."
        return policy.autonomousActions.map { a ->
            "Will ${humanLabel(a.action).lowercase()} within ${a.scope}."
        }
    }

    /**
     * Fixed output regardless of the manifest: always NOT_YET_CERTIFIED with the same explanation
     * and the same two limitation references.
     */
    private fun performanceDto(manifest: ExecutiveManifest?): HqExecutivePerformanceDto =
        HqExecutivePerformanceDto(
            certificationStatus = "NOT_YET_CERTIFIED",
            statusExplanation = "Performance is not yet certified. Team-routing integrity is test-proven under operator-accepted local execution, but current model-quality, independent-review, deployed-runtime, and RHYS-authority evidence is incomplete.",
            knownLimitations = listOf(
                "docs/evidence/executive-routing-integrity-2026-09-14.md",
                "docs/evidence/executive-routing-v7-result-2026-09-15.md"
            )
        )

    // ── Labelling and decision helpers ────────────────────────────────────────

    private fun connectionPermittedForPolicy(moduleId: String, allowedActions: Set<String>): Boolean =
        allowedActions.any { it.contains(moduleId, ignoreCase = true) || it.contains("connect", ignoreCase = true) }

    // Hyphenated actions become space-separated words, each with its first letter title-cased
    private fun humanLabel(action: String): String =
        if (action.contains("-")) {
            // For example, publish-evidence becomes Publish Evidence. Empty parts from doubled
            // hyphens become empty words, and characters after the first keep their case.
            action.split("-").joinToString(" ") { part ->
                part.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
            }
        } else {
            action.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        }

    private fun humanCapabilityDescription(action: String, scope: String, isAdvisory: Boolean): String {
        // Hyphens become spaces, but case is unchanged, so the label reads inline in the sentence.
        val label = action.replace("-", " ")
        return if (isAdvisory) {
            "Advisory: the executive may ${label} within $scope without changing external state."
        } else {
            "Actionable: the executive may ${label} within $scope, but only in ACTION mode and with an approval."
        }
    }

    /**
     * The first matching branch wins, in the order shown. For example, publish-plan is Evidence,
     * not Analysis. Anything unmatched is Governance.
     */
    private fun categoryFor(action: String): String = when {
        action.contains("publish", ignoreCase = true) || action.contains("evidence", ignoreCase = true) -> "Evidence"
        action.contains("plan", ignoreCase = true) || action.contains("inspect", ignoreCase = true) ||
                action.contains("read", ignoreCase = true) -> "Analysis"
        action.contains("deploy", ignoreCase = true) || action.contains("merge", ignoreCase = true) ||
                action.contains("modify", ignoreCase = true) || action.contains("code", ignoreCase = true) -> "Engineering"
        action.contains("outreach", ignoreCase = true) || action.contains("message", ignoreCase = true) ||
                action.contains("email", ignoreCase = true) -> "Communication"
        action.contains("spend", ignoreCase = true) || action.contains("budget", ignoreCase = true) ||
                action.contains("cost", ignoreCase = true) -> "Finance"
        else -> "Governance"
    }

    private fun describeDecision(allowed: Boolean, denialReason: String?, actionClass: ActionClass): String =
        if (allowed) {
            // Exhaustive over ActionClass, so adding a class requires a branch here.
            when (actionClass) {
                ActionClass.INTERNAL -> "Advisory work: allowed in ADVISE and ACTION."
                ActionClass.EXTERNAL_MUTATION -> "External change: allowed in ACTION (still subject to approval)."
                ActionClass.CONSEQUENTIAL -> "Consequential action: allowed in ACTION (still subject to approval)."
            }
        } else {
            // Known denial codes get fixed explanations. Any other code is echoed as "Blocked:
            // code.", and a null code as "Blocked: unknown reason.".
            when (denialReason) {
                "EXECUTIVE_DISABLED" -> "The executive is disabled and cannot act."
                "CAPABILITY_OVERRIDE_DENY" -> "This capability is explicitly denied for this executive even in ACTION."
                "PROHIBITED" -> "This action is prohibited by the executive's authority contract."
                "ADVISE_MODE_BLOCKS_ACTION" -> "ADVISE mode blocks this because it is an external or consequential change. Move the executive to ACTION to enable it."
                "MODE_POLICY_MISSING" -> "No operating mode set: the safe default is ADVISE, so this action is blocked until a mode is chosen."
                else -> "Blocked: ${denialReason ?: "unknown reason"}."
            }
        }

    private fun buildPreviewSummary(mode: ExecutiveOperatingMode, allowedCount: Int, totalCount: Int): String =
        when (mode) {
            // The counts come from policyPreview, prohibited entries included.
            ExecutiveOperatingMode.ADVISE -> "ADVISE: advisory work is enabled; $allowedCount of $totalCount previewed actions are permitted. Moving to ACTION enables actionable work (still subject to approvals)."
            ExecutiveOperatingMode.ACTION -> "ACTION: $allowedCount of $totalCount previewed actions are permitted by the mode. ACTION is NOT unrestricted: approvals, mandate, budget, and security gates still apply."
            ExecutiveOperatingMode.DISABLED -> "DISABLED: the executive cannot act. No actions are permitted."
        }

    // ── Mode helpers ──────────────────────────────────────────────────────────

    fun modeDto(tenantId: String, executiveId: String): HqExecutiveModeDto {
        val policy = modePolicy(tenantId, executiveId)
        // No stored policy, or a load failure, reports ADVISE with modePolicySet false and no
        // metadata. This matches the default that policyPreview assumes.
        return if (policy == null) {
            HqExecutiveModeDto(
                operatingMode = ExecutiveOperatingMode.ADVISE.name,
                modePolicySet = false,
                modePolicySetBy = null,
                modePolicySetAt = null,
                modeChangeReason = null,
                policyVersion = null
            )
        } else {
            HqExecutiveModeDto(
                operatingMode = policy.mode.name,
                modePolicySet = true,
                modePolicySetBy = policy.lastChangedBy,
                modePolicySetAt = policy.lastChangedAt,
                modeChangeReason = policy.lastChangeReason,
                policyVersion = policy.version
            )
        }
    }

    /**
     * Load failures become null, so callers cannot tell a missing policy from an unreadable one.
     * Both fall back to ADVISE downstream.
     */
    fun modePolicy(tenantId: String, executiveId: String): ExecutiveOperatingModePolicy? =
        runCatching { modeRepo.load(tenantId, executiveId) }.getOrNull()

}
