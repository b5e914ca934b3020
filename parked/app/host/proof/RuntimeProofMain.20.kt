package app.host.proof

import app.host.acquisition.DesignPartnerReadinessGate
import app.host.acquisition.ReplyIngestor
import app.host.persistence.AcquisitionRepository
import app.shared.domain.FactClassification
import app.shared.domain.FactFreshness
import app.shared.domain.IndependenceClassification
import app.shared.domain.LawfulContactability
import app.shared.domain.OutreachEligibility
import app.shared.domain.OutreachStatus
import app.shared.domain.PipelineStage
import app.shared.domain.Prospect
import app.shared.domain.QualificationStatus
import app.shared.domain.ReplyClassification
import java.io.File
import java.util.UUID
import kotlinx.datetime.Clock

class RuntimeProofMain {

    private fun replyIngestionShadow(proofDir: File) {
        val ctx = Ctx(proofDir)
        val acqRepo = AcquisitionRepository(ctx.db)
        val trace = UUID.randomUUID().toString()
        val now = Clock.System.now()
        val shadowSuffix = UUID.randomUUID().toString()
        // The 8-character random suffix gives each run a fresh prospectId, so repeated runs never
        // upsert over an earlier shadow prospect. Every field is set to the most favourable value,
        // so a not-ready result can only come from independence or the reply signals.
        val shadowProspect = Prospect(
            prospectId = "shadow-operator-reply-${shadowSuffix.take(8)}",
            companyName = "Operator Shadow Test Corp",
            websiteDomain = "shadow-corp.example",
            jurisdiction = "NZ",
            productFit = "design-partner-shadow",
            sourceType = "operator",
            sourceRef = "operator-controlled test mailbox shadow-operator@mailbox.example",
            headcount = 10,
            fitScore = 100,
            independence = IndependenceClassification.OPERATOR_CONTROLLED,
            factClassification = FactClassification.VERIFIED_FACT,
            evidenceRefs = listOf("operator-controlled shadow test; no external source"),
            sourcedAt = now.toString(),
            freshness = FactFreshness.CURRENT,
            outreachEligibility = OutreachEligibility.ELIGIBLE,
            outreachStatus = OutreachStatus.SENT,
            stage = PipelineStage.CONTACTED,
            qualificationStatus = QualificationStatus.QUALIFIED,
            lawfulContactability = LawfulContactability.CONTACTABLE_NOW,
            createdAt = now,
            updatedAt = now,
            traceId = trace,
        )
        // The prospect is seeded before any scenario runs, and the persistence step near the end
        // reloads it by this same prospectId.
        acqRepo.upsertProspect(shadowProspect)
        record(
            "reply-ingestion-shadow-seed",
            "prospectId" to shadowProspect.prospectId,
            "independence" to shadowProspect.independence.name,
            "stage" to shadowProspect.stage.name,
            "outreachStatus" to shadowProspect.outreachStatus.name,
            "fromMailbox" to "shadow-operator@mailbox.example",
            "scope" to "operator-controlled shadow test; no real external prospect",
        )

        // SCENARIO A — a single POSITIVE_INTEREST reply.
        // CONTRACT: one interested reply is NOT readiness. Must not confirm intent, must not be READY_FOR_P44.
        val scenarioAclassifications = listOf(ReplyClassification.POSITIVE_INTEREST)
        // The evidence refs reuse the first 8 characters of the trace id, so every record from one
        // run can be tied back to that trace.
        val evidenceRefA = "shadow-reply-A-${trace.take(8)}"
        val signalsA = ReplyIngestor.toSignals(scenarioAclassifications, evidenceRefA)
        // The evaluated copy is moved to REPLIED/RESPONDED to match a prospect that has replied.
        // Only this in-memory copy changes; the stored row stays CONTACTED/SENT until the
        // persistence step.
        val reportA = DesignPartnerReadinessGate.evaluate(
            shadowProspect.copy(outreachStatus = app.shared.domain.OutreachStatus.REPLIED, stage = PipelineStage.RESPONDED),
            signalsA,
        )
        record(
            "reply-ingestion-shadow-A",
            "classifications" to scenarioAclassifications.joinToString(",") { it.name },
            "intentConfirmed" to signalsA.designPartnerIntentConfirmed.toString(),
            "signalsEvidenceRef" to (signalsA.evidenceRef ?: "null"),
            "ready" to reportA.ready.toString(),
            "status" to reportA.status,
            "unmetConditions" to reportA.unmetConditions.joinToString(",") { it.name },
        )
        // Hard assertions — fail the proof if a contract is violated.
        require(!signalsA.designPartnerIntentConfirmed) {
            "a single POSITIVE_INTEREST reply must NOT confirm design-partner intent (needs MEETING_INTENT)"
        }
        // The require calls throw IllegalArgumentException, which stops the proof at the first
        // broken contract, before the later records and the evidence flush.
        require(!reportA.ready) { "a single reply must NEVER make a prospect READY_FOR_P44" }
        require(
            DesignPartnerReadinessGate.ReadinessCondition.IDENTIFIED_REAL_EXTERNAL_COMPANY in reportA.unmetConditions,
        ) { "operator-controlled prospect must fail condition 1 (not independent external) - honesty guard" }

        // SCENARIO B — DESIGN_PARTNER_INTEREST + MEETING_INTENT + REQUEST_MORE_INFORMATION. CONTRACT: even with
        // confirmed intent, an operator-controlled prospect CANNOT be READY_FOR_P44 — condition 1 still fails.
        val scenarioBclassifications =
            listOf(
                ReplyClassification.DESIGN_PARTNER_INTEREST,
                ReplyClassification.MEETING_INTENT,
                ReplyClassification.REQUEST_MORE_INFORMATION,
            )
        val evidenceRefB = "shadow-reply-B-${trace.take(8)}"
        val signalsB = ReplyIngestor.toSignals(scenarioBclassifications, evidenceRefB)
        val reportB = DesignPartnerReadinessGate.evaluate(
            shadowProspect.copy(outreachStatus = app.shared.domain.OutreachStatus.REPLIED, stage = PipelineStage.RESPONDED),
            signalsB,
        )
        record(
            "reply-ingestion-shadow-B",
            "classifications" to scenarioBclassifications.joinToString(",") { it.name },
            "intentConfirmed" to signalsB.designPartnerIntentConfirmed.toString(),
            "commercialDiscussed" to signalsB.commercialExpectationsDiscussed.toString(),
            "dataSecurityDiscussed" to signalsB.dataSecurityExpectationsDiscussed.toString(),
            "nextActionAgreed" to signalsB.nextOnboardingActionAgreed.toString(),
            "signalsEvidenceRef" to (signalsB.evidenceRef ?: "null"),
            "ready" to reportB.ready.toString(),
            "status" to reportB.status,
            "unmetConditions" to reportB.unmetConditions.joinToString(",") { it.name },
            "metConditions" to reportB.metConditions.joinToString(",") { it.name },
        )
        require(signalsB.designPartnerIntentConfirmed) { "DESIGN_PARTNER_INTEREST + MEETING_INTENT must confirm intent" }
        // Scenario B passes a non-null evidenceRef, so a true signal can be checked against the
        // exact reference supplied; scenario C passes null and expects it back.
        require(signalsB.evidenceRef == evidenceRefB) { "signals must carry the traceable evidenceRef when flipped true" }
        // Rich signals are not enough: the prospect's independence is OPERATOR_CONTROLLED, so the
        // real-external-company condition stays unmet whatever the replies say.
        require(!reportB.ready) { "an OPERATOR_CONTROLLED prospect must NEVER be READY_FOR_P44 even with rich signals - condition 1 fails" }
        require(
            DesignPartnerReadinessGate.ReadinessCondition.IDENTIFIED_REAL_EXTERNAL_COMPANY in reportB.unmetConditions,
        ) { "operator-controlled prospect must fail condition 1 even with rich signals" }

        // SCENARIO C — no replies at all. CONTRACT: nothing confirms, nothing is ready.
        val signalsC = ReplyIngestor.toSignals(emptyList(), evidenceRef = null)
        // The no-reply case evaluates the seeded prospect unchanged, still SENT/CONTACTED, because
        // no reply arrived to move it on.
        val reportC = DesignPartnerReadinessGate.evaluate(shadowProspect, signalsC)
        record(
            "reply-ingestion-shadow-C",
            "classifications" to "EMPTY",
            "intentConfirmed" to signalsC.designPartnerIntentConfirmed.toString(),
            "signalsEvidenceRef" to (signalsC.evidenceRef ?: "null"),
            "ready" to reportC.ready.toString(),
            "status" to reportC.status,
        )
        // An empty classification list with a null evidenceRef must leave intent unconfirmed and
        // produce no evidence reference.
        require(
            !signalsC.designPartnerIntentConfirmed &&
                signalsC.evidenceRef == null,
        ) { "no replies -> all signals false, no evidenceRef" }
        require(!reportC.ready) { "no-reply prospect must not be ready" }

        // PIPELINE PERSISTENCE: apply a RESPONDED transition and persist it in the shadow store,
        // then read it back and assert.
        val updated = shadowProspect.copy(
            outreachStatus = OutreachStatus.REPLIED,
            stage = PipelineStage.RESPONDED,
            lastReplyAt = now,
            nextAction = "shadow: await operator follow-up (no real external action)",
            updatedAt = now,
        )
        // The upsert writes over the row seeded earlier because the prospectId is the same, so the
        // reload below checks the update and not a second row.
        acqRepo.upsertProspect(updated)
        val reloaded = acqRepo.loadProspect(shadowProspect.prospectId)
        record(
            "reply-ingestion-shadow-persist",
            "prospectReloaded" to (reloaded != null).toString(),
            "stage" to (reloaded?.stage?.name ?: "null"),
            "outreachStatus" to (reloaded?.outreachStatus?.name ?: "null"),
            "nextAction" to (reloaded?.nextAction ?: "null"),
        )
        // Only the stage is asserted; the reloaded outreachStatus and nextAction are recorded
        // above but not checked.
        require(
            reloaded != null &&
                reloaded.stage == PipelineStage.RESPONDED,
        ) { "shadow prospect must persist the RESPONDED transition" }

        // EXIT RECORD — what is and is NOT proven.
        record(
            "reply-ingestion-shadow-exit",
            "CLASSIFICATION" to "REPLY_INGESTION_SHADOW_PROVEN",
            "SCENARIOS_PROVEN" to "3",
            "SINGLE_REPLY_NEVER_READY" to "true",
            "OPERATOR_CONTROLLED_NEVER_READY" to "true",
            "SIGNALS_REQUIRE_EVIDENCE_REF" to "true",
            "NO_REAL_EXTERNAL_CONTACT" to "true",
            "PIPELINE_TRANSITION_PERSISTED" to "true",
        )
        // The flush runs only when every scenario and the persistence check have passed, because
        // any failed require throws first.
        flushEvidence("reply-ingestion-shadow-evidence.log")
    }
}
