/*
 * Records decisions and their follow-up outcomes for a tenant, and turns failed outcomes into
 * candidate capability-gap signals. The records go to CommercialDecisionRepository, while audit
 * rows go through CommercialRepository. The expected order is recordDecision, then
 * openOutcomeFollowUp, which needs the decision to be found under the same tenant id, then
 * observeOutcome. observeOutcome accepts only PENDING or DUE follow-ups and raises a POOR_OUTCOME
 * signal when success is false. Every repository call passes ctx.tenantId, and opening a follow-up
 * writes no audit row.
 */
package app.host.commercial

import app.host.persistence.CommercialDecisionRepository
import app.host.persistence.CommercialRepository
import app.shared.domain.CapabilityGapSignal
import app.shared.domain.CapabilityGapSource
import app.shared.domain.CapabilityGapStatus
import app.shared.domain.CommercialDecisionRecord
import app.shared.domain.CommercialOutcomeRecord
import app.shared.domain.OutcomeFollowUpStatus
import app.shared.domain.TenantContext

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Decision records, outcome follow-up, and the candidate capability-gap feed.
 * Decisions, observed outcomes and gap signals are audit-recorded.
 */
class CommercialDecisionService(
    private val repo: CommercialDecisionRepository,
    private val commercialRepo: CommercialRepository,
) {

    /**
     * The confidence value is stored and audited exactly as given; no range check is applied here.
     */
    fun recordDecision(
        ctx: TenantContext,
        executiveInstanceId: String,
        context: String,
        decision: String,
        action: String,
        expectedOutcome: String,
        reasoningSummary: String,
        confidence: Int,
        evidenceRefs: List<String> = emptyList(),
        alternatives: List<String> = emptyList(),
        risks: List<String> = emptyList(),
        approvalRef: String? = null,
        humanInterventionRef: String? = null,
        reviewDate: Instant? = null,
        traceId: String = newId(),
    ): CommercialDecisionRecord {
        val record = CommercialDecisionRecord(
            decisionId = newId(), tenantId = ctx.tenantId, executiveInstanceId = executiveInstanceId,
            context = context, evidenceRefs = evidenceRefs, alternatives = alternatives,
            reasoningSummary = reasoningSummary, decision = decision, confidence = confidence,
            risks = risks, action = action, approvalRef = approvalRef,
            humanInterventionRef = humanInterventionRef, expectedOutcome = expectedOutcome,
            reviewDate = reviewDate, createdAt = Clock.System.now(), traceId = traceId,
        )
        // The insert runs before the audit. The action is escaped but confidence is written raw,
        // for example {"action":"renew","confidence":80}.
        repo.insertDecision(record)
        audit(ctx.tenantId, record.decisionId, "DECISION_RECORDED",
            """{"action":"${esc(action)}","confidence":$confidence}""")
        return record
    }

    fun openOutcomeFollowUp(
        ctx: TenantContext, decisionId: String, expectedOutcome: String,
        expectedBy: Instant? = null, traceId: String = newId(),
    ): CommercialOutcomeRecord {
        // The decision lookup is keyed by the tenant as well as the decision id, so a decision
        // recorded under another tenant id raises UnknownCommercialRecord.
        if (repo.loadDecision(ctx.tenantId, decisionId) == null) {
            throw UnknownCommercialRecord("decision", decisionId)
        }
        // A follow-up starts PENDING with no actual result, and that status is what later lets
        // observeOutcome accept it.
        val outcome = CommercialOutcomeRecord(
            outcomeId = newId(), tenantId = ctx.tenantId, decisionId = decisionId,
            expectedOutcome = expectedOutcome, expectedBy = expectedBy,
            status = OutcomeFollowUpStatus.PENDING, traceId = traceId,
        )
        repo.insertOutcome(outcome)
        return outcome
    }

    /**
     * Records the observed outcome and variance reason and, when the outcome
     * fell below expectation, raises a candidate gap
     * ([CapabilityGapSource.POOR_OUTCOME]).
     */
    fun observeOutcome(
        ctx: TenantContext,
        outcomeId: String,
        actualOutcome: String,
        success: Boolean,
        variance: String? = null,
        attribution: String? = null,
        lesson: String? = null,
        traceId: String = newId(),
    ): CommercialOutcomeRecord {
        // A blank actual result is rejected before the outcome is loaded.
        require(actualOutcome.isNotBlank()) { "an observed outcome requires the actual result" }
        val record = repo.loadOutcome(ctx.tenantId, outcomeId)
            ?: throw UnknownCommercialRecord("outcome", outcomeId)
        // Any status other than PENDING or DUE, including OBSERVED, throws
        // IllegalArgumentException, so an outcome can be observed only once.
        require(record.status == OutcomeFollowUpStatus.PENDING ||
            record.status == OutcomeFollowUpStatus.DUE) {
            "outcome $outcomeId is ${record.status}; observation refused"
        }
        // copy keeps decisionId, expectedOutcome and expectedBy, and replaces only the observation
        // fields and the status.
        val updated = record.copy(
            actualOutcome = actualOutcome, varianceReason = variance, attribution = attribution,
            lesson = lesson, success = success, status = OutcomeFollowUpStatus.OBSERVED,
            observedAt = Clock.System.now(),
        )
        repo.updateOutcome(updated)
        audit(ctx.tenantId, outcomeId, "OUTCOME_OBSERVED", """{"success":$success}""")
        // The gap signal is raised after the outcome update and its audit row are written. Its
        // description embeds the decision id and the unescaped actual outcome.
        if (!success) {
            raiseGapSignal(ctx, CapabilityGapSource.POOR_OUTCOME, outcomeId,
                "Outcome below expectation for decision ${record.decisionId}: $actualOutcome")
        }
        return updated
    }

    /** Pending follow-ups due as of [at] — the review queue. */
    fun dueFollowUps(ctx: TenantContext, at: Instant = Clock.System.now()): List<CommercialOutcomeRecord> =
        repo.loadOutcomesByStatus(ctx.tenantId, OutcomeFollowUpStatus.PENDING)
            .filter { r -> r.expectedBy?.let { due -> at >= due } == true }

    /**
     * Raises a candidate capability-gap signal.
     */
    fun raiseGapSignal(
        ctx: TenantContext, source: CapabilityGapSource, sourceRef: String,
        description: String, traceId: String = newId(),
    ): CapabilityGapSignal {
        // Signals always start as CANDIDATE; nothing in this class moves them to another status.
        val signal = CapabilityGapSignal(
            signalId = newId(), tenantId = ctx.tenantId, source = source,
            sourceRef = sourceRef, description = description,
            status = CapabilityGapStatus.CANDIDATE, createdAt = Clock.System.now(), traceId = traceId,
        )
        repo.insertGapSignal(signal)
        // The payload holds the enum constant's name, for example {"source":"POOR_OUTCOME"} for
        // failed outcomes.
        audit(ctx.tenantId, signal.signalId, "CAPABILITY_GAP_SIGNAL", """{"source":"$source"}""")
        return signal
    }

    /**
     * Returns the repository's list for the tenant with no filtering by status.
     */
    fun gapSignals(ctx: TenantContext): List<CapabilityGapSignal> = repo.loadGapSignals(ctx.tenantId)

    /**
     * Every audit row from this service uses the fixed aggregate type "commercial-decision". The
     * arguments are reordered to match insertCommercialAudit's parameter order.
     */
    private fun audit(tenantId: String, aggregateId: String, eventType: String, payload: String) =
        commercialRepo.insertCommercialAudit(tenantId, eventType, "commercial-decision", aggregateId, payload)

    /**
     * Same escaping as the customer service: backslashes are escaped first, then quotes.
     */
    private fun esc(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")

    /**
     * Ids and default trace ids are fresh random UUID strings on every call.
     */
    private fun newId(): String = UUID.randomUUID().toString()
}
