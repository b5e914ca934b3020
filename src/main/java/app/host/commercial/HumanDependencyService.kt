/*
 * Records human interventions and autonomous actions in a per-tenant ledger and derives dependency
 * metrics from those records. Interventions are written to the ledger first and then mirrored into
 * the commercial audit log. Autonomous actions go only to the ledger. The metrics method reloads
 * every stored record for the tenant on each call, so counts reflect whatever has been recorded
 * before it runs.
 */
package app.host.commercial

import app.host.persistence.CommercialLedgerRepository
import app.host.persistence.CommercialRepository
import app.shared.domain.AutonomousActionRecord
import app.shared.domain.HumanDependencyMetrics
import app.shared.domain.HumanInterventionKind
import app.shared.domain.HumanInterventionRecord
import app.shared.domain.TenantContext
import kotlinx.datetime.Clock
import java.util.UUID

/** Records interventions/autonomous actions and computes the dependency metrics. */
class HumanDependencyService(
    private val ledger: CommercialLedgerRepository,
    private val commercialRepo: CommercialRepository,
) {
    /**
     * Records a human intervention in the ledger and writes a commercial audit entry for it.
     */
    fun recordIntervention(
        ctx: TenantContext,
        kind: HumanInterventionKind,
        description: String,
        humanMinutes: Long,
        executiveInstanceId: String? = null,
        hiddenRescue: Boolean = false,
        relatedActionRef: String? = null,
        traceId: String = newId(),
    ): HumanInterventionRecord {
        // A blank description throws IllegalArgumentException before any record is built, so
        // neither the ledger nor the audit log changes.
        require(description.isNotBlank()) { "an intervention requires a description" }
        if (kind == HumanInterventionKind.RESCUE && !hiddenRescue) {
        }
        val rec = HumanInterventionRecord(
            recordId = newId(),
            tenantId = ctx.tenantId,
            executiveInstanceId = executiveInstanceId,
            kind = kind,
            description = description,
            humanMinutes = humanMinutes,
            hiddenRescue = hiddenRescue,
            relatedActionRef = relatedActionRef,
            occurredAt = Clock.System.now(),
            traceId = traceId,
        )
        // The ledger insert runs before the audit call, so if the insert throws, no audit entry is
        // written.
        ledger.insertHumanIntervention(rec)
        // The audit entry uses the intervention's recordId as its aggregate id, which ties the
        // audit row to the ledger row.
        audit(
            ctx.tenantId,
            "HUMAN_INTERVENTION",
            rec.recordId,
            """{"kind":"$kind","minutes":$humanMinutes,"hidden":$hiddenRescue}""",
        )
        return rec
    }

    /**
     * Unlike interventions, an autonomous action gets no description check and no audit entry.
     * Each call creates a fresh actionId, and traceId defaults to a new UUID.
     */
    fun recordAutonomousAction(
        ctx: TenantContext,
        succeeded: Boolean,
        description: String,
        executiveInstanceId: String? = null,
        traceId: String = newId(),
    ): AutonomousActionRecord {
        val a = AutonomousActionRecord(
            actionId = newId(),
            tenantId = ctx.tenantId,
            executiveInstanceId = executiveInstanceId,
            succeeded = succeeded,
            description = description,
            occurredAt = Clock.System.now(),
            traceId = traceId,
        )
        ledger.insertAutonomousAction(a)
        return a
    }

    fun metrics(ctx: TenantContext): HumanDependencyMetrics {
        val interventions = ledger.loadHumanInterventions(ctx.tenantId)
        val actions = ledger.loadAutonomousActions(ctx.tenantId)
        // A local helper that counts the loaded interventions of one kind, returned as a Long.
        fun countKind(k: HumanInterventionKind) = interventions.count { it.kind == k }.toLong()
        val approvals = countKind(HumanInterventionKind.APPROVAL)
        val corrections = countKind(HumanInterventionKind.CORRECTION)
        val overrides = countKind(HumanInterventionKind.OVERRIDE)
        val rescues = countKind(HumanInterventionKind.RESCUE)
        val escalations = countKind(HumanInterventionKind.ESCALATION)
        val autonomousSuccess = actions.count { it.succeeded }.toLong()
        val autonomousFailure = actions.count { !it.succeeded }.toLong()
        // The minutes total sums every intervention kind, approvals and escalations included.
        val minutes = interventions.sumOf { it.humanMinutes }
        // Approvals, escalations and autonomous failures are left out of attempts. For example, 6
        // successes, 2 corrections, 1 override and 1 rescue give 10 attempts and a ratio of 0.6.
        val attempts = autonomousSuccess + corrections + overrides + rescues
        // With no attempts, the ratio is reported as 0.0 instead of dividing by zero.
        val ratio = if (attempts == 0L) 0.0 else autonomousSuccess.toDouble() / attempts.toDouble()
        return HumanDependencyMetrics(
            tenantId = ctx.tenantId,
            autonomousSuccessCount = autonomousSuccess,
            approvalCount = approvals,
            correctionCount = corrections,
            overrideCount = overrides,
            rescueCount = rescues,
            escalationCount = escalations,
            autonomousFailureCount = autonomousFailure,
            totalHumanMinutes = minutes,
            autonomyRatio = ratio,
            averageInterventionCostHours = null,
        )
    }

    /**
     * Every audit row from this service carries the fixed source "human-dependency".
     */
    private fun audit(tenantId: String, type: String, aggregateId: String, payload: String) {
        commercialRepo.insertCommercialAudit(tenantId, type, "human-dependency", aggregateId, payload)
    }

    /**
     * Record ids and default trace ids are random UUID strings.
     */
    private fun newId(): String = UUID.randomUUID().toString()
}
