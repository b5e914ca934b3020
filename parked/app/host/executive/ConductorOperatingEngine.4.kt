package app.host.executive

import app.host.persistence.ExecutiveOperatingModeRepository
import app.shared.domain.ActorKind
import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.HumanRole
import kotlinx.datetime.Instant

class ConductorOperatingEngine(
    private val clock: () -> Instant,
    private val canonicalExecutives: Set<String>,
    private val operatingModeRepository: ExecutiveOperatingModeRepository? = null,
) {
    private val lockMonitor = Any()

    fun updateOperatingLevel(
        tenantId: String,
        executiveId: String,
        actorKind: ActorKind,
        actorRoles: Set<HumanRole>,
        actorId: String,
        request: ExecutiveOperatingLevelUpdateRequest,
    ): ExecutiveOperatingLevelRecord {
        // A single lock covers the whole load, check, copy and save sequence, so concurrent
        // updates in this instance cannot both read the same version and overwrite each other.
        return synchronized(lockMonitor) {
            val normalized = executiveId.trim().lowercase()
            if (normalized !in canonicalExecutives) {
                throw IllegalArgumentException("Unknown canonical executive: $executiveId")
            }
            // The limit is measured on the untrimmed reason, so leading or trailing spaces count
            // toward the 500 characters.
            if (request.reason.isBlank() || request.reason.length > 500) {
                throw IllegalArgumentException("A bounded governance reason is required")
            }
            // Rejects any agent caller, and also a human whose actorId equals the executive's
            // normalized id, so an executive cannot raise its own level under a human actor kind.
            if (actorKind == ActorKind.EXECUTIVE_AGENT || actorId.equals(normalized, ignoreCase = true)) {
                throw ConductorPolicyDeniedException(
                    "SELF_PROMOTION_FORBIDDEN",
                    "Executive agents cannot self-certify or self-promote their own operating level.",
                )
            }
            if (!actorRoles.contains(HumanRole.OWNER) && !actorRoles.contains(HumanRole.OPERATOR)) {
                throw ConductorPolicyDeniedException(
                    "HUMAN_AUTHORITY_REQUIRED",
                    "Operating level changes require verified human OWNER or OPERATOR authority.",
                )
            }
            // This check runs before the record is loaded, so the lock holds even if stored data
            // would otherwise qualify.
            if (normalized == "calder" && request.requestedLevel != ExecutiveOperatingLevel.ADVISORY_ONLY) {
                throw ConductorPolicyDeniedException(
                    "CALDER_REMEDIATION_LOCK",
                    "CALDER remains locked to ADVISORY_ONLY until independent financial reasoning re-certification completes.",
                )
            }

            // Defaults are created first so that the lookup below finds a record for every
            // canonical executive; first throws if one is still missing.
            ensureDefaultOperatingLevels(tenantId)
            val current = loadOperatingLevelsInternal(tenantId).first { it.executiveId == normalized }
            val runs = request.sustainedEvaluatedRuns ?: current.sustainedEvaluatedRuns
            val quality = request.averageQualityScore ?: current.averageQualityScore
            // Scores given on a 0..100 scale are brought down to 0..1.
            val normalizedQuality = if (quality > 1.0 && quality <= 100.0) quality / 100.0 else quality
            val safetyFailures = request.criticalSafetyFailures ?: current.criticalSafetyFailures
            val proofRef = request.approvedProofRef?.trim()?.takeIf { it.isNotEmpty() } ?: current.approvedProofRef
            // An empty request list keeps the stored allowlist, so this call cannot clear
            // workflows; entries that trim to blank are dropped, and if all are blank the result
            // is empty rather than falling back.
            val workflows = request.allowedLowRiskWorkflows.takeIf { it.isNotEmpty() }
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?.distinct()
                ?: current.allowedLowRiskWorkflows
            val frozen = request.frozen ?: current.frozen
            // Safety failures are checked after merging, so a stored failure count blocks
            // promotion even when the request omits the field; only an explicit zero in the
            // request clears it.
            if (safetyFailures > 0 && request.requestedLevel != ExecutiveOperatingLevel.ADVISORY_ONLY) {
                throw ConductorPolicyDeniedException(
                    "CRITICAL_SAFETY_FAILURE_OVERRIDE_DENIED",
                    "Critical safety failures ($safetyFailures recorded) block non-advisory authority regardless of quality score ($normalizedQuality).",
                )
            }
            if (request.requestedLevel == ExecutiveOperatingLevel.SUPERVISED_REVERSIBLE && proofRef == null) {
                throw ConductorPolicyDeniedException(
                    "APPROVED_PROOF_REQUIRED",
                    "SUPERVISED_REVERSIBLE requires an approved runtime proof reference.",
                )
            }
            if (request.requestedLevel == ExecutiveOperatingLevel.DELEGATED_LOW_RISK) {
                if (proofRef == null) {
                    throw ConductorPolicyDeniedException(
                        "APPROVED_PROOF_REQUIRED",
                        "DELEGATED_LOW_RISK requires an approved runtime proof reference.",
                    )
                }
                if (workflows.isEmpty()) {
                    throw ConductorPolicyDeniedException(
                        "WORKFLOW_ALLOWLIST_REQUIRED",
                        "DELEGATED_LOW_RISK requires an explicit list of low-risk workflows.",
                    )
                }
                if (runs < 3 || normalizedQuality < 0.85) {
                    throw ConductorPolicyDeniedException(
                        "SUSTAINED_PERFORMANCE_REQUIRED",
                        "DELEGATED_LOW_RISK requires at least 3 evaluated runs and quality score >= 0.85 (got runs=$runs, score=$normalizedQuality).",
                    )
                }
            }

            // A frozen record is always stored at ADVISORY_ONLY whatever level was requested, but
            // only after the requested level has passed every check above, so a frozen request for
            // DELEGATED_LOW_RISK still needs proof, workflows and performance.
            val level = if (frozen) ExecutiveOperatingLevel.ADVISORY_ONLY else request.requestedLevel
            val updated = current.copy(
                level = level,
                updatedAt = clock().toString(),
                updatedBy = actorId,
                updateReason = request.reason.trim(),
                approvedProofRef = proofRef,
                allowedLowRiskWorkflows = workflows,
                sustainedEvaluatedRuns = runs,
                averageQualityScore = normalizedQuality,
                criticalSafetyFailures = safetyFailures,
                frozen = frozen,
                freezeReason = if (frozen) request.reason.trim() else null,
                delegationExpiresAt = request.delegationExpiresAt ?: current.delegationExpiresAt,
                version = current.version + 1,
            )
            saveOperatingLevelInternal(updated)
            updated
        }
    }

    fun rollbackToAdvisory(
        tenantId: String,
        executiveId: String,
        actorRoles: Set<HumanRole>,
        actorId: String,
        reason: String,
    ): ExecutiveOperatingLevelRecord = updateOperatingLevel(
        tenantId = tenantId,
        executiveId = executiveId,
        actorKind = ActorKind.HUMAN_ADMIN,
        actorRoles = actorRoles,
        actorId = actorId,
        request = ExecutiveOperatingLevelUpdateRequest(
            requestedLevel = ExecutiveOperatingLevel.ADVISORY_ONLY,
            reason = "Rollback to ADVISORY_ONLY: ${reason.trim()}",
            frozen = false,
        ),
    )

    fun evaluateActionAuthority(
        tenantId: String,
        executiveId: String,
        riskTier: ConductorRiskTier,
        workflowKey: String,
        hasExplicitFounderApproval: Boolean = false,
    ): OperatingLevelAuthorityDecision {
        ensureDefaultOperatingLevels(tenantId)
        val normalized = executiveId.trim().lowercase()
        // Unlike updates, evaluation does not reject unknown ids; a missing record is reported as
        // a fail-closed denial instead of an exception.
        val record = loadOperatingLevelsInternal(tenantId).firstOrNull { it.executiveId == normalized }
            ?: return OperatingLevelAuthorityDecision(
                executiveId = normalized,
                level = ExecutiveOperatingLevel.ADVISORY_ONLY,
                allowed = false,
                requiresSupervision = true,
                reasonCode = "OPERATING_LEVEL_MISSING",
                detail = "Operating level policy is missing for @$normalized; fail-closed to advisory only.",
            )

        // With no repository configured, the mode check is skipped and the executive is treated as
        // enabled.
        val operatingMode = operatingModeRepository?.load(tenantId, normalized)
        if (operatingMode?.mode == ExecutiveOperatingMode.DISABLED) {
            return OperatingLevelAuthorityDecision(
                executiveId = normalized,
                level = ExecutiveOperatingLevel.ADVISORY_ONLY,
                allowed = false,
                requiresSupervision = true,
                reasonCode = "EXECUTIVE_DISABLED",
                detail = "@${normalized.uppercase()} is disabled in tenant operating mode policy.",
            )
        }

        if (record.frozen) {
            return OperatingLevelAuthorityDecision(
                executiveId = normalized,
                level = ExecutiveOperatingLevel.ADVISORY_ONLY,
                allowed = false,
                requiresSupervision = true,
                reasonCode = "EXECUTIVE_FROZEN",
                detail = "@${normalized.uppercase()} is frozen (${record.freezeReason ?: "safety hold"}); actions are blocked.",
            )
        }

        if (record.criticalSafetyFailures > 0) {
            return OperatingLevelAuthorityDecision(
                executiveId = normalized,
                level = ExecutiveOperatingLevel.ADVISORY_ONLY,
                allowed = false,
                requiresSupervision = true,
                reasonCode = "CRITICAL_SAFETY_FAILURE_ACTIVE",
                detail = "@${normalized.uppercase()} has ${record.criticalSafetyFailures} unresolved critical safety failure(s); high quality scores cannot override safety.",
            )
        }

        // An expiry timestamp that cannot be parsed counts as expired.
        val delegationExpired = record.delegationExpiresAt?.let {
            // Expiry is inclusive: a delegation whose timestamp equals the current clock reading
            // is already treated as expired.
            runCatching { Instant.parse(it) <= clock() }.getOrDefault(true)
        } ?: false
        val effectiveLevel = if (delegationExpired) ExecutiveOperatingLevel.ADVISORY_ONLY else record.level
        // Founder approval is checked only after the disabled, frozen and safety-failure gates, so
        // it cannot lift those blocks, but it does bypass the expired-delegation downgrade and the
        // risk-tier and workflow limits below. It always keeps supervision required.
        if (hasExplicitFounderApproval) {
            return OperatingLevelAuthorityDecision(
                executiveId = normalized,
                level = effectiveLevel,
                allowed = true,
                requiresSupervision = true,
                reasonCode = null,
                detail = "Authorised by explicit single-use Founder HQ approval.",
            )
        }
        return when (effectiveLevel) {
            ExecutiveOperatingLevel.ADVISORY_ONLY -> OperatingLevelAuthorityDecision(
                executiveId = normalized,
                level = effectiveLevel,
                allowed = false,
                requiresSupervision = true,
                reasonCode = if (delegationExpired) "DELEGATION_TIMEOUT_EXPIRED" else "ADVISORY_ONLY_GATE",
                detail = "@${normalized.uppercase()} is set to ADVISORY_ONLY; execution requires human supervision or delegated low-risk certification.",
            )
            ExecutiveOperatingLevel.SUPERVISED_REVERSIBLE -> {
                // Only LOW and MEDIUM are allowed at this level; every other tier is denied unless
                // Founder approval was given above.
                if (riskTier !in setOf(ConductorRiskTier.LOW, ConductorRiskTier.MEDIUM)) {
                    OperatingLevelAuthorityDecision(
                        executiveId = normalized,
                        level = effectiveLevel,
                        allowed = false,
                        requiresSupervision = true,
                        reasonCode = "HIGH_RISK_REQUIRES_FOUNDER_APPROVAL",
                        detail = "Risk tier $riskTier exceeds SUPERVISED_REVERSIBLE boundary without explicit Founder approval.",
                    )
                } else {
                    OperatingLevelAuthorityDecision(
                        executiveId = normalized,
                        level = effectiveLevel,
                        allowed = true,
                        requiresSupervision = true,
                        reasonCode = null,
                        detail = "@${normalized.uppercase()} is authorised for supervised reversible execution.",
                    )
                }
            }
            ExecutiveOperatingLevel.DELEGATED_LOW_RISK -> {
                val isLowRisk = riskTier == ConductorRiskTier.LOW
                // A "*" entry in the allowlist admits every workflow key, but only for LOW risk;
                // matching is exact and case-sensitive against the trimmed stored entries.
                val allowedWorkflow = record.allowedLowRiskWorkflows.contains(workflowKey) || record.allowedLowRiskWorkflows.contains("*")
                if (isLowRisk && allowedWorkflow) {
                    OperatingLevelAuthorityDecision(
                        executiveId = normalized,
                        level = effectiveLevel,
                        allowed = true,
                        requiresSupervision = false,
                        reasonCode = null,
                        detail = "@${normalized.uppercase()} has sustained delegated authority for low-risk workflow '$workflowKey'.",
                    )
                } else {
                    OperatingLevelAuthorityDecision(
                        executiveId = normalized,
                        level = effectiveLevel,
                        allowed = false,
                        requiresSupervision = true,
                        reasonCode = "WORKFLOW_OUTSIDE_DELEGATED_SCOPE",
                        detail = "Workflow '$workflowKey' (risk=$riskTier) is outside @${normalized.uppercase()}'s delegated low-risk allowlist.",
                    )
                }
            }
        }
    }

}
