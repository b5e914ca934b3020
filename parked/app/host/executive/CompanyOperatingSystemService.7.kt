package app.host.executive

import app.host.hq.HqAccessContext
import app.host.security.SecretScrubGuard
import app.shared.domain.ActorKind
import app.shared.domain.CanonicalExecutiveEntry
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyOperatingPayload
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.time.Duration.Companion.days

class CompanyOperatingSystemService(
    private val clock: () -> Instant = { Clock.System.now() },
    private val conductor: ConductorOperatingEngine? = null,
    private val roster: Map<String, CanonicalExecutiveEntry> = ExecutiveRoster.v1(),
) {
    fun review(context: HqAccessContext, mode: CompanyDataMode, weekly: Boolean): CompanyOperatingPayload.Review =
        audited(context, mode, if (weekly) "WEEKLY_REVIEW" else "DAILY_BRIEF", null) {
            val ws = workspace(context, mode)
            val end = clock()
            // Weekly looks back 7 days, otherwise 1 day; e.g. end 12:00 gives start 12:00 the
            // previous day.
            val start = end.minus(if (weekly) 7.days else 1.days)
            // Inclusive on both ends: an entry stamped exactly at start or end is kept. The window
            // is fixed by one clock read, so "now" cannot drift mid-build.
            val changed = ws.activity.filter { it.createdAt >= start && it.createdAt <= end }
            // Null when no conductor is configured; every conductor line is then skipped and the
            // telemetry section shows its fallback text.
            val conductorSnap = conductor?.status(context.tenantId)
            val conductorLines =
                conductorSnap?.let { s ->
                    listOf(
                        "Conductor operating loop: ${s.items.size} tracked item(s), " +
                            "${s.currentActiveRuns}/${s.maxConcurrentActiveRuns} active, " +
                            "${s.waitingApprovalsCount} awaiting Founder approval.",
                        "Safety & budget guardrails: kill switch ${if (s.killSwitchActive) "ACTIVE (${s.killSwitchReason ?: "operator hold"})" else "READY"}, " +
                            "extra GitHub Actions spend ${s.budget.spentAdditionalGithubActionsUsd}/${s.budget.additionalGithubActionsUsdMax} USD, " +
                            "paid GPUs ${s.budget.activePaidGpuCount}/${s.budget.activePaidGpuMax}.",
                        "Operating levels (#250): ${s.operatingLevels.count { it.level == ExecutiveOperatingLevel.DELEGATED_LOW_RISK }} delegated low-risk, " +
                            "${s.operatingLevels.count { it.level == ExecutiveOperatingLevel.SUPERVISED_REVERSIBLE }} supervised reversible, " +
                            "${s.operatingLevels.count { it.level == ExecutiveOperatingLevel.ADVISORY_ONLY }} advisory-only.",
                    )
                }.orEmpty()
            // Insertion order is the display order. The per-executive sections added below go
            // after these, and a roster title equal to a fixed key would overwrite that section in
            // place.
            val sections = linkedMapOf(
                "COLTER TODAY" to conductorLines.take(1) +
                    ws.priorities.take(3).map { "${it.band}: ${it.objectiveId}, ${it.ownerExecutive}: ${it.explanation}" },
                "Conductor & autonomy telemetry" to conductorLines.ifEmpty { listOf("Conductor engine telemetry not bound in this runtime scope.") },
                "What changed" to changed.map { "${it.createdAt}: ${if (it.payload is CompanyOperatingPayload.NativeActivity) memorySummary(it) else it.payload}" }
                    .ifEmpty { listOf("No recorded company coordination changes in this period.") },
                "Objectives" to ws.objectives.map { "${it.title}: ${it.lifecycleStage}" },
                "Founder decisions" to ws.decisions.map { it.question },
                "Blockers" to ws.blockers,
                "Risks" to ws.inputs.flatMap { it.risks },
                "Next actions" to ws.inputs.flatMap { it.recommendations },
            )
            // One extra section per executive input, titled by the executive's roster entry.
            ws.inputs.forEach { input ->
                sections[roster.getValue(input.executiveId).title] = input.facts.ifEmpty { listOf("UNKNOWN: no current source facts.") }
            }
            // Period bounds are returned with the sections so the reader knows which window "What
            // changed" covers; both ends are inclusive.
            CompanyOperatingPayload.Review(start, end, weekly, sections, ws.evidenceRefs)
        }

    /** Status snapshot for the Conductor operating loop. */
    fun conductorStatus(context: HqAccessContext, mode: CompanyDataMode = CompanyDataMode.LIVE): ConductorStatusSnapshot =
        audited(context, mode, "CONDUCTOR_STATUS", null) {
            requireOperator(context)
            // Authorization runs before the configuration check, so an unauthorized caller is
            // refused even when no conductor is bound.
            requireNotNull(conductor) { "Conductor operating engine is not configured" }.status(context.tenantId)
        }

    fun conductorIntake(
        context: HqAccessContext,
        mode: CompanyDataMode,
        request: ConductorIntakeRequest,
    ): ConductorWorkItem = audited(context, mode, "CONDUCTOR_INTAKE", null) {
        requireOperator(context)
        // Both free-text fields are checked before the engine sees the request, so rejected text
        // is never stored as a work item.
        SecretScrubGuard.requireClear(request.title)
        SecretScrubGuard.requireClear(request.description)
        requireNotNull(conductor) { "Conductor operating engine is not configured" }.intake(
            context.tenantId,
            context.human.userId,
            request,
        )
    }

    fun conductorAdvance(
        context: HqAccessContext,
        mode: CompanyDataMode,
        itemId: String,
        request: ConductorAdvanceRequest,
    ): ConductorWorkItem = audited(context, mode, "CONDUCTOR_ADVANCE", null) {
        requireOperator(context)
        SecretScrubGuard.requireClear(request.note)
        requireNotNull(conductor) { "Conductor operating engine is not configured" }.advance(
            context.tenantId,
            context.human.userId,
            itemId,
            request,
        )
    }

    fun conductorKillSwitch(
        context: HqAccessContext,
        mode: CompanyDataMode,
        request: ConductorKillSwitchRequest,
    ): ConductorStatusSnapshot = audited(context, mode, "CONDUCTOR_KILL_SWITCH", null) {
        requireOperator(context)
        SecretScrubGuard.requireClear(request.reason)
        // Engine receives the caller's role set and actor kind so it can apply its own
        // authorization on top of the operator check.
        requireNotNull(conductor) { "Conductor operating engine is not configured" }.updateKillSwitch(
            context.tenantId,
            ActorKind.HUMAN_ADMIN,
            context.human.roleMemberships.toSet(),
            context.human.userId,
            request,
        )
    }

    fun operatingLevels(
        context: HqAccessContext,
        mode: CompanyDataMode = CompanyDataMode.LIVE,
    ): List<ExecutiveOperatingLevelRecord> = audited(context, mode, "OPERATING_LEVELS_LIST", null) {
        requireOperator(context)
        requireNotNull(conductor) { "Conductor operating engine is not configured" }.listOperatingLevels(context.tenantId)
    }

    fun updateOperatingLevel(
        context: HqAccessContext,
        mode: CompanyDataMode,
        executiveId: String,
        request: ExecutiveOperatingLevelUpdateRequest,
    ): ExecutiveOperatingLevelRecord = audited(context, mode, "OPERATING_LEVEL_UPDATE", null) {
        // Changing an operating level needs the founder, a stricter gate than the operator check
        // used by the other conductor calls.
        requireFounder(context)
        SecretScrubGuard.requireClear(request.reason)
        requireNotNull(conductor) { "Conductor operating engine is not configured" }.updateOperatingLevel(
            context.tenantId,
            executiveId,
            ActorKind.HUMAN_ADMIN,
            context.human.roleMemberships.toSet(),
            context.human.userId,
            request,
        )
    }

}
