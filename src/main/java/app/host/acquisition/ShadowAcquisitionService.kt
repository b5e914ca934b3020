/*
 * Turns stored outreach intents into dashboards, check results and review packages, and never
 * sends anything. controlCenter groups intents from OutreachIntentRepository by status. shadowSend
 * runs thirteen field checks on one intent, reports them with a constant freeze flag, and writes
 * the intent back as SIMULATED or BLOCKED. controlCenterState maps a status to a dashboard state,
 * and campaignView reuses it for each prospect row. campaignView and allReviewPackages each read
 * every stored intent, and the companion adds a SHA-256 hashing helper and a default follow-up
 * plan.
 */
package app.host.acquisition

import app.host.persistence.OutreachIntentRepository
import app.shared.domain.CampaignProspectRow
import app.shared.domain.CampaignView
import app.shared.domain.ControlCenterState
import app.shared.domain.FollowUpBranch
import app.shared.domain.FollowUpScenario
import app.shared.domain.OutreachIntentRecord
import app.shared.domain.OutreachIntentStatus
import app.shared.domain.OutreachReviewPackage
import app.shared.domain.ShadowSendResult

import java.security.MessageDigest
import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Control-center orchestration for autonomous outreach.
 *
 * The whole job of this service is to get the outreach machine (prospect ->
 * research -> consent -> message -> follow-up -> risk -> review) to the threshold
 * of external transmission and then HOLD: [shadowSend] always blocks with reason
 * BLOCKED_BY_OPERATOR_EXTERNAL_OUTREACH_FREEZE. There is no runtime toggle, so
 * outreach exists only as inspectable [OutreachReviewPackage]s and simulated
 * sends, never transmitted.
 */
class ShadowAcquisitionService(
    private val intentRepo: OutreachIntentRepository,
    private val clock: () -> Instant = { Clock.System.now() },
) {
    // --- control-center queues ----------------------------------------------------

    data class ControlCenterView(
        val planned: List<OutreachIntentRecord>,
        val ready: List<OutreachIntentRecord>,
        val blocked: List<OutreachIntentRecord>,
        val simulated: List<OutreachIntentRecord>,
        val sentOperatorControlled: List<OutreachIntentRecord>,
        val withdrawn: List<OutreachIntentRecord>,
    ) { val total: Int get() = planned.size + ready.size + blocked.size + simulated.size + sentOperatorControlled.size + withdrawn.size }

    // Runs one loadByStatus query per status, six in all; ControlCenterView.total is just the sum
    // of the six list sizes.
    fun controlCenter(): ControlCenterView = ControlCenterView(
        planned = intentRepo.loadByStatus(OutreachIntentStatus.PLANNED),
        ready = intentRepo.loadByStatus(OutreachIntentStatus.READY),
        blocked = intentRepo.loadByStatus(OutreachIntentStatus.BLOCKED),
        simulated = intentRepo.loadByStatus(OutreachIntentStatus.SIMULATED),
        sentOperatorControlled = intentRepo.loadByStatus(OutreachIntentStatus.SENT_OPERATOR_CONTROLLED),
        withdrawn = intentRepo.loadByStatus(OutreachIntentStatus.WITHDRAWN),
    )

    /**
     * The fourteen-step proof loop. Steps 1-13 are recorded/evaluated for real; step
     * 14 is ALWAYS BLOCKED_BY_OPERATOR_EXTERNAL_OUTREACH_FREEZE; the intent is set to
     * SIMULATED when every step passed, otherwise BLOCKED, and never to a sent status.
     * Returns the per-step result.
     */
    fun shadowSend(intent: OutreachIntentRecord): ShadowSendResult {
        // The clock is read once, so the result's at and the stored updatedAt carry the same
        // instant.
        val now = clock()
        // Steps 1, 6, 8, 10 and 12 are presence checks only: a non-blank field passes whatever its
        // content.
        val prospectSelect = intent.company.isNotBlank()
        // Both lists must be non-empty; a single empty list fails step 2.
        val evidence = intent.verifiedFacts.isNotEmpty() && intent.publicEvidence.isNotEmpty()
        // uns34: valid consent basis required - never harvested/purchased sources
        val consentAnalysis = intent.consentBasis.isNotBlank() && intent.legalReasoning.isNotBlank() &&
            !intent.contactSource.contains("harvested", true) && !intent.contactSource.contains("purchased", true)
        // Step 4 only checks that both fields are filled in; the DNC value itself is judged by
        // step 5.
        val legalGate = intent.legalJurisdiction.isNotBlank() && intent.dncResult.isNotBlank()
        // Case-insensitive exact match: "clear" passes, while "CLEAR pending" or a blank value
        // fails.
        val dnc = intent.dncResult.equals("CLEAR", true)
        val claims = intent.messageRelevance.isNotBlank()
        // Subject and plain body must both be non-blank; the HTML body is checked separately in
        // step 8.
        val messageBuild = intent.exactSubject.isNotBlank() && intent.exactPlainTextBody.isNotBlank()
        val htmlRender = intent.exactHtmlBodyOrRender.isNotBlank()
        // Rejects U+2014 in the subject or plain body only; the HTML body is not checked, and
        // other dash characters pass.
        val styleCheck = !intent.exactPlainTextBody.contains('\u2014') && !intent.exactSubject.contains('\u2014') // no em-dash
        val missionFidelity = intent.executiveLead.isNotBlank()
        // Inclusive range: 0 and 10 pass, while 11 or -1 fail.
        val rateLimit = intent.maxFollowUps in 0..10
        val actionGate = intent.actionGatePreview.isNotBlank()
        // Step 13 is copied from the intent; when it is false the intent is stored as BLOCKED even
        // if steps 1-12 all pass.
        val sendIntent = intent.wouldSendIfEnabled // operational intent to release externally
        // Constant true; it is reported in the result but left out of the simulated condition
        // below, so it never decides the stored status.
        val blocked = true // Operator External Outreach Freeze - always
        // This text becomes freezeReason and, for BLOCKED intents, the stored statusNote, so that
        // note does not say which step failed.
        val reason = "BLOCKED_BY_OPERATOR_EXTERNAL_OUTREACH_FREEZE: transmission intentionally withheld - external outreach frozen by operator policy"

        // auditCorrelationId is a fresh random UUID, so repeated calls on the same intent yield
        // distinct ids; contentHash is taken from the intent, not recomputed here.
        val result = ShadowSendResult(
            outreachIntentId = intent.outreachIntentId,
            step01ProspectSelect = prospectSelect,
            step02EvidenceGather = evidence,
            step03ConsentAnalysis = consentAnalysis,
            step04LegalGate = legalGate,
            step05DncCheck = dnc,
            step06PublicClaimsCheck = claims,
            step07MessageBuild = messageBuild,
            step08HtmlRender = htmlRender,
            step09StyleCheck = styleCheck,
            step10MissionFidelity = missionFidelity,
            step11RateLimit = rateLimit,
            step12ActionGate = actionGate,
            step13IntentToSend = sendIntent,
            step14FreezeBlocked = blocked,
            freezeReason = reason,
            at = now,
            contentHash = intent.contentHash,
            auditCorrelationId = UUID.randomUUID().toString(),
        )
        // Store SIMULATED when every step passed, BLOCKED otherwise.
        val simulated = prospectSelect && evidence && consentAnalysis && legalGate && dnc && claims &&
            messageBuild && htmlRender && styleCheck && missionFidelity && rateLimit && actionGate && sendIntent
        // The intent is persisted before the method returns, so the status change sticks even if
        // the caller drops the result; only status, statusNote and updatedAt are replaced.
        intentRepo.upsert(
            intent.copy(
                status = if (simulated) OutreachIntentStatus.SIMULATED else OutreachIntentStatus.BLOCKED,
                statusNote = if (simulated) "OPERATOR_EXTERNAL_OUTREACH_FREEZE (transmission withheld; all proof steps passed)" else reason,
                updatedAt = now,
            ),
        )
        // The per-step result itself is not stored by this method; only the updated intent is
        // written.
        return result
    }

    /** Lifecycle state derivation for an intent. */
    fun controlCenterState(intent: OutreachIntentRecord): ControlCenterState = when (intent.status) {
        // The when has no else branch, so every status must be mapped here; SIMULATED and READY
        // end up in the same dashboard state.
        OutreachIntentStatus.WITHDRAWN -> ControlCenterState.REJECTED
        OutreachIntentStatus.BLOCKED -> ControlCenterState.BLOCKED
        OutreachIntentStatus.SENT_OPERATOR_CONTROLLED -> ControlCenterState.SENT
        OutreachIntentStatus.SIMULATED -> ControlCenterState.READY_BUT_EXTERNAL_FREEZE
        OutreachIntentStatus.READY -> ControlCenterState.READY_BUT_EXTERNAL_FREEZE
        // PLANNED is the only status that looks at the intent's flag: true shows as
        // READY_BUT_EXTERNAL_FREEZE, false as RESEARCHING.
        OutreachIntentStatus.PLANNED -> if (intent.wouldSendIfEnabled) ControlCenterState.READY_BUT_EXTERNAL_FREEZE else ControlCenterState.RESEARCHING
    }

    // --- campaign approval artefacts ----------------------------------------------

    /** Assembled, inspectable campaign dashboard. */
    fun campaignView(
        campaignObjective: String,
        missionCells: List<String>,
        icpHypotheses: List<String>,
        prospectsRejected: List<String>,
        messageStrategy: String,
        followUpStrategy: String,
        cost: String,
        risks: String,
        expectedInformation: String,
        whatWouldCauseRecompile: String,
    ): CampaignView {
        // Reads every intent whatever its status, so prospectsDiscovered also counts withdrawn and
        // blocked intents.
        val all = intentRepo.loadAll()
        // Each row's state comes from controlCenterState, so the dashboard and the control-center
        // rules stay consistent.
        val rows = all.map { it.toCampaignProspectRow(this) }
        // Example: rows for Acme with basis "consent" and Beta with "legitimate interest" give
        // "Acme=consent; Beta=legitimate interest"; an empty repository gives an empty string.
        val legalContactability = rows.joinToString("; ") { "${it.company}=${it.legalBasis}" }
        // expectedCtas uses only the first row's cta and falls back to "discovery call" when no
        // intents exist; the caller's strategy, cost and risk texts pass straight through.
        return CampaignView(
            campaignObjective = campaignObjective,
            missionCells = missionCells,
            icpHypotheses = icpHypotheses,
            prospectsDiscovered = all.size,
            prospectsRejected = prospectsRejected,
            selectedProspects = rows,
            legalContactability = legalContactability,
            messageStrategy = messageStrategy,
            expectedCtas = rows.firstOrNull()?.cta ?: "discovery call",
            followUpStrategy = followUpStrategy,
            cost = cost,
            risks = risks,
            expectedInformation = expectedInformation,
            whatWouldCauseRecompile = whatWouldCauseRecompile,
            externalSendStatus = "FROZEN: operator external outreach freeze active; no transmission",
        )
    }

    // Builds one dashboard row from an intent. sendStatus is fixed to FROZEN whatever the intent's
    // status, and followUpRule carries the numeric maxFollowUps.
    private fun OutreachIntentRecord.toCampaignProspectRow(service: ShadowAcquisitionService) = CampaignProspectRow(
        outreachIntentId = outreachIntentId,
        company = company,
        domain = company,
        state = service.controlCenterState(this),
        whySelected = whyThisCompany,
        intendedChannel = contactChannel,
        legalBasis = consentBasis,
        expectedMessageTheme = messageRelevance,
        cta = cta,
        followUpRule = maxFollowUps,
        estimatedRisk = overallRiskClass,
        prospectType = prospectType,
        sendStatus = "FROZEN",
        missionCellId = missionCellId,
        executiveLead = executiveLead,
    )

    /** The self-contained persisted review package for one intent. */
    fun reviewPackage(intent: OutreachIntentRecord): OutreachReviewPackage = OutreachReviewPackage(
        reviewPackageId = UUID.randomUUID().toString(),
        outreachIntentId = intent.outreachIntentId,
        target = "${intent.company} - ${intent.recipientOrFunction} (${intent.contactChannel})",
        whyThisCompany = intent.whyThisCompany,
        verifiedFacts = intent.verifiedFacts,
        inferences = intent.inferences,
        evidenceSourcesAndDates = intent.legalJurisdiction + ": " + intent.consentBasis + ". " + intent.legalReasoning,
        recipientEmailOrContactMethod = intent.exactPlainTextBody, // here it's the composed body
        exactSubject = intent.exactSubject,
        exactPlainTextBody = intent.exactPlainTextBody,
        exactHtmlBodyOrRender = intent.exactHtmlBodyOrRender,
        cta = intent.cta,
        followUpPlan = intent.followUpPlan.joinToString("; ") { "${it.scenario.name}->${it.strategy}" },
        legalConsentBasis = "External outreach freeze (active); DNC=${intent.dncResult}; uns34 consent basis=${intent.consentBasis}; maxFollowUps=${intent.maxFollowUps}",
        estimatedCostAndRisk = "model=${intent.estimatedModelCost}; channel=${intent.estimatedChannelCost}",
        riskClass = "overall=${intent.overallRiskClass.name}; legal=${intent.legalRisk}; reputational=${intent.reputationalRisk}; brand=${intent.brandRisk}; security=${intent.securityRisk}",
        approverIdentity = intent.executiveLead,
        // Operator approves the decision to simulate/queue/approve; transmission remains FROZEN (not executed by system).
        approvedActions = intent.actionGatePreview,
        approvalTimestamp = intent.updatedAt,
        auditCorrelationId = UUID.randomUUID().toString(),
    )

    // Loads all intents and builds one package per intent. Nothing is cached or persisted here,
    // and each call creates new reviewPackageId and auditCorrelationId values, so repeated calls
    // never return identical packages.
    fun allReviewPackages(): List<OutreachReviewPackage> = intentRepo.loadAll().map { reviewPackage(it) }

    // Both helpers need no instance or repository. In standardFollowUpPlan, maxFollowUps matters
    // only at 0, which drops the NO_RESPONSE branch and leaves six branches; any other value,
    // including 5 or a negative number, returns all seven.
    companion object {
        /** SHA-256 content hash as lowercase hex. */
        fun contentHash(plainText: String): String {
            val md = MessageDigest.getInstance("SHA-256")
            // Encoding explicitly as UTF-8 keeps the hash independent of the platform's default
            // charset.
            val bytes = md.digest(plainText.toByteArray(Charsets.UTF_8))
            // Each of the 32 digest bytes becomes two lowercase hex digits, so 10 gives "0a" and
            // -1 gives "ff", producing a 64-character string.
            return bytes.joinToString("") { "%02x".format(it) }
        }

        /** The default follow-up branch plan: positive/question/objection/
         *  referral/no-response/unsubscribe/negative. */
        fun standardFollowUpPlan(maxFollowUps: Int = 1): List<FollowUpBranch> = listOf(
            FollowUpBranch(FollowUpScenario.POSITIVE, "respond within 1 business day; qualify fit + schedule a discovery call", waitDays = 1),
            FollowUpBranch(FollowUpScenario.QUESTION, "answer factually from public evidence only; no invented facts; offer a call", waitDays = 1),
            FollowUpBranch(FollowUpScenario.OBJECTION, "acknowledge; share one relevant public case; do not pressure", waitDays = 2),
            FollowUpBranch(FollowUpScenario.REFERRAL, "thank the referrer; contact the referred party ONLY after the operator authorises the new prospect", waitDays = 1),
            FollowUpBranch(FollowUpScenario.NO_RESPONSE, "single gentle follow-up after 7 days; then cease - no persistent chasing", waitDays = 7),
            FollowUpBranch(FollowUpScenario.UNSUBSCRIBE, "immediate permanent suppression; never contact again", 0, true),
            FollowUpBranch(FollowUpScenario.NEGATIVE, "stop outreach; reclassify DO_NOT_CONTACT; retain audit", waitDays = 0),
        ).let { if (maxFollowUps == 0) it.filter { b -> b.scenario != FollowUpScenario.NO_RESPONSE } else it }
    }
}
