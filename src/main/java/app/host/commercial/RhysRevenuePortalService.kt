/*
 * Keeps one revenue workspace per tenant as a serialized decision state and serves both reads and
 * founder-governed edits to it. Every entry point goes through rhysWorkspace, which loads the
 * stored state or seeds a new one. Then refresh rebuilds the commercial model, pipeline report,
 * forecast, canonical answers and loop proof from the stored lists and the control-plane input.
 * Each public mutator is @Synchronized on the service instance; it validates its request, then
 * hands a transformation to mutate, which refreshes, saves the whole workspace and writes a hashed
 * audit row. withOpportunity keeps opportunities and their organisation records in step, and new
 * ids come from random UUID prefixes.
 */
package app.host.commercial

import app.host.persistence.Database
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.roundToLong

/**
 * RHYS revenue portal: one workspace per tenant, stored as a decision state in commercial_decision.
 * Derived views (commercial model, pipeline, forecast, memory answers, loop proof) are rebuilt on
 * every read; mutations save the whole workspace and write an audit event.
 */
class RhysRevenuePortalService(
    private val database: Database,
    private val clock: () -> Instant = { Instant.now() },
) {
    // Shared codec for the stored workspace and the audit payload. ignoreUnknownKeys lets a stored
    // payload with fields the current model lacks still decode, and encodeDefaults writes
    // defaulted properties, so a saved document holds every field explicitly.
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // Read path for every other public method, including mutate and queryRhysMemory. The result is
    // always refreshed against growthInput, so derived views follow the caller's control-plane
    // input even when the stored copy holds views built from another input. The default input
    // marks the tenant as corporate only for a corporate-or-ECL tenant that is not the ECL tenant
    // itself.
    fun rhysWorkspace(
        tenantId: String,
        growthInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): RhysWorkspaceState {
        // Blank or whitespace-only ids fail here with IllegalArgumentException. The trimmed id is
        // used for the decision id, the seed and the first save, so " t1 " and "t1" address the
        // same stored workspace.
        val t = requireTenant(tenantId)
        // The load runs inside a connection from the database. The as? cast yields null for any
        // result that is not a workspace, and that null sends control to seeding below.
        val existing = database.withConnection(RhysWorkspaceLoadDecisionStateLambda(decisionId(t), t, this)) as? RhysWorkspaceState
        // Instant.toString gives an ISO-8601 UTC timestamp. Later code relies on its first ten
        // characters being the yyyy-MM-dd date and on Instant.parse reading it back.
        val now = clock().toString()
        // A seeded workspace starts with empty derived views, so it must pass through refresh
        // before it is returned or saved.
        val refreshed = refresh(existing ?: seedWorkspace(t, now), growthInput, now)
        // Only a freshly seeded workspace is written on read; later reads return refreshed views without saving.
        if (existing == null) save(t, refreshed, now)
        return refreshed
    }

    // Records a qualification verdict for one opportunity. The verdict and rationale are checked
    // before the workspace is read, so a bad request fails without touching storage. Stages only
    // move forward: QUALIFY moves IDENTIFIED to QUALIFIED and otherwise leaves the stage alone,
    // and CONTINUE_DISCOVERY lifts any stage ordered before DISCOVERY up to it. DEFER and
    // DISQUALIFY always overwrite the stage.
    @Synchronized
    fun qualifyOpportunity(
        tenantId: String,
        accountId: String,
        request: RhysQualifyOpportunityRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): RhysWorkspaceState {
        // Parsing ignores case and surrounding whitespace, so " defer " becomes DEFER. valueOf's
        // own exception is replaced by one that names the raw input.
        val verdict = runCatching { RhysQualificationVerdict.valueOf(request.verdict.trim().uppercase()) }
            .getOrElse { throw IllegalArgumentException("Unknown qualification verdict '${request.verdict}'") }
        // An empty rationale after trimming is rejected because it becomes the stored overall
        // rationale, the activity text and the memory detail, and for DISQUALIFY also the
        // disqualification reason.
        val rationale = request.rationale.trim()
        require(rationale.isNotEmpty()) { "Qualification rationale is required" }
        return mutate(tenantId, cpInput, "RHYS_OPPORTUNITY_QUALIFIED", accountId) { ws, now ->
            val opp = findOpportunity(ws, request.opportunityId)
            // DEFERRED is not in CLOSED_STAGES, so deferred opportunities still pass this check
            // and can receive a new verdict. WON, LOST and DISQUALIFIED ones are refused.
            require(opp.stage !in CLOSED_STAGES) { "Opportunity ${opp.opportunityId} is closed (${opp.stage})" }
            val stage = when (verdict) {
                RhysQualificationVerdict.QUALIFY -> if (opp.stage == RhysOpportunityStage.IDENTIFIED) RhysOpportunityStage.QUALIFIED else opp.stage
                // The comparison uses enum ordinals, so it depends on the declaration order of
                // RhysOpportunityStage. Any stage declared at or after DISCOVERY is kept as it is.
                RhysQualificationVerdict.CONTINUE_DISCOVERY ->
                    if (opp.stage.ordinal < RhysOpportunityStage.DISCOVERY.ordinal) RhysOpportunityStage.DISCOVERY else opp.stage
                RhysQualificationVerdict.DEFER -> RhysOpportunityStage.DEFERRED
                RhysQualificationVerdict.DISQUALIFY -> RhysOpportunityStage.DISQUALIFIED
            }
            // The forecast category is always recomputed from the resulting stage, which keeps
            // forecast grouping consistent with stage. A blank nextAction in the request keeps the
            // previous one, and the loss reason is overwritten only for DISQUALIFY.
            val updated = opp.copy(
                stage = stage,
                forecastCategory = forecastCategoryFor(stage),
                qualification = opp.qualification.copy(verdict = verdict, overallRationale = rationale, evaluatedAt = now),
                nextAction = request.nextAction?.trim()?.takeIf { it.isNotEmpty() } ?: opp.nextAction,
                lossOrDisqualificationReason = if (verdict == RhysQualificationVerdict.DISQUALIFY) rationale else opp.lossOrDisqualificationReason,
                activityHistory = opp.activityHistory + activity(opp, "QUALIFICATION", "Verdict $verdict: $rationale", accountId, now),
                updatedAt = now,
            )
            // withOpportunity also pushes the new stage and the just-added activity id onto the
            // owning organisation. The memory entry is then added on top of that result.
            withOpportunity(ws, updated, now).copy(
                memoryLedger = ws.memoryLedger + memory(updated, "QUALIFICATION", "${updated.organisationName}: $verdict", rationale, "opportunity:${opp.opportunityId}", now),
            )
        }
    }

    // Moves an opportunity straight to any named stage, including terminal ones, without checking
    // order, so a stage can also move backwards. A move to LOST or DISQUALIFIED needs a non-blank
    // loss reason, checked before the workspace is read. A terminal target also sets outcome to
    // the stage name, and a non-blank next action creates a founder-gated follow-up task.
    @Synchronized
    fun advanceOpportunityStage(
        tenantId: String,
        accountId: String,
        request: RhysAdvanceStageRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): RhysWorkspaceState {
        // Accepts any RhysOpportunityStage name in any letter case, so IDENTIFIED and WON are both
        // valid targets.
        val target = runCatching { RhysOpportunityStage.valueOf(request.targetStage.trim().uppercase()) }
            .getOrElse { throw IllegalArgumentException("Unknown opportunity stage '${request.targetStage}'") }
        val reason = request.reason.trim()
        require(reason.isNotEmpty()) { "Stage change reason is required" }
        val lossReason = request.lossOrDisqualificationReason?.trim()?.takeIf { it.isNotEmpty() }
        // Example: target LOST with a reason of only spaces trims to null and fails. Target
        // DEFERRED or WON with no reason passes, because only LOST and DISQUALIFIED are in this
        // set.
        require(lossReason != null || target !in setOf(RhysOpportunityStage.LOST, RhysOpportunityStage.DISQUALIFIED)) {
            "Moving to $target requires a lossOrDisqualificationReason"
        }
        // The target stage is set directly from the request. The forecast category is recomputed,
        // so a move to LOST, DISQUALIFIED or DEFERRED puts the opportunity in OMITTED_TERMINAL and
        // it leaves the active figures.
        return mutate(tenantId, cpInput, "RHYS_OPPORTUNITY_STAGE_CHANGED", accountId) { ws, now ->
            val opp = findOpportunity(ws, request.opportunityId)
            // This checks the current stage, not the target. A DEFERRED opportunity may be moved
            // on, while WON, LOST and DISQUALIFIED ones are frozen.
            require(opp.stage !in CLOSED_STAGES) { "Opportunity ${opp.opportunityId} is closed (${opp.stage})" }
            val nextAction = request.nextAction?.trim()?.takeIf { it.isNotEmpty() }
            // nextActionDate is stored as given after trimming. Pipeline intelligence later parses
            // its first ten characters as an ISO date, so the value must begin with yyyy-MM-dd for
            // later reads to parse it.
            val updated = opp.copy(
                stage = target,
                forecastCategory = forecastCategoryFor(target),
                nextAction = nextAction ?: opp.nextAction,
                nextActionDate = request.nextActionDate?.trim()?.takeIf { it.isNotEmpty() } ?: opp.nextActionDate,
                lossOrDisqualificationReason = lossReason ?: opp.lossOrDisqualificationReason,
                outcome = if (target in TERMINAL_STAGES) target.name else opp.outcome,
                activityHistory = opp.activityHistory + activity(opp, "STAGE_CHANGED", "${opp.stage} -> $target: $reason", accountId, now),
                updatedAt = now,
            )
            // The next action serves as both the task title and the plan. The task is due on the
            // updated next action date, or seven days after today when none is set, and like every
            // task from followUpTask it is held for founder approval.
            val tasks = if (nextAction != null) ws.followUpTasks + followUpTask(updated, "NEXT_ACTION", nextAction, nextAction, updated.nextActionDate, now) else ws.followUpTasks
            withOpportunity(ws, updated, now).copy(
                followUpTasks = tasks,
                memoryLedger = ws.memoryLedger + memory(updated, "STAGE_CHANGE", "${updated.organisationName}: ${opp.stage} -> $target", reason, "opportunity:${opp.opportunityId}", now),
            )
        }
    }

    // Drafts a priced proposal from one of the offers in the refreshed commercial model. The price
    // comes only from the offer's approved standard price, so offers without one are refused.
    // Anything non-standard makes the proposal pending and adds an approval record to the
    // opportunity, which decideCommercialApproval later resolves by id: a discount above the
    // policy's autonomous maximum, custom payment terms or custom legal terms.
    @Synchronized
    fun createProposal(
        tenantId: String,
        accountId: String,
        request: RhysCreateProposalRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): RhysWorkspaceState {
        val title = request.title.trim()
        require(title.isNotEmpty()) { "Proposal title is required" }
        // Both 0 and 100 are allowed. A 100 percent discount gives a zero ex-tax price, and the
        // range check keeps the multiplier 100 - discountPct from going negative.
        require(request.discountPct in 0..100) { "discountPct must be between 0 and 100" }
        return mutate(tenantId, cpInput, "RHYS_PROPOSAL_DRAFTED", accountId) { ws, now ->
            val opp = findOpportunity(ws, request.opportunityId)
            // Unlike the qualification and stage methods, this check uses TERMINAL_STAGES, so
            // DEFERRED opportunities cannot receive proposals either.
            require(opp.stage !in TERMINAL_STAGES) { "Opportunity ${opp.opportunityId} is terminal (${opp.stage})" }
            // Offers come from ws.commercialModel, which refresh built from the cpInput passed to
            // this call. The primary offer key accepted here therefore depends on that input.
            val offer = ws.commercialModel.offers.find { it.productKey == request.productOfferKey.trim() }
                ?: throw IllegalArgumentException("Unknown productOfferKey '${request.productOfferKey}'")
            // The assessment offer is built with a null standard price, so proposing it always
            // ends here with an error asking for a custom quote.
            val basePrice = offer.standardPriceMinor
                ?: throw IllegalArgumentException("${offer.displayName} has no approved standard price; a founder custom quote is required")
            // Worked example: a base price of 9999 minor at a 7 percent discount gives 9999 * 93 /
            // 100.0 = 9299.07, which rounds to 9299. The division runs in Double, so fractional
            // minor units round to the nearest value instead of being truncated.
            val exTax = (basePrice * (100 - request.discountPct) / 100.0).roundToLong()
            // GST is charged only for NZD offers. For 9299, 9299 * 15 / 100.0 = 1394.85 rounds to
            // 1395, for a total of 10694. Any other currency gets zero tax.
            val tax = if (offer.currency == "NZD") (exTax * NZ_GST_PCT / 100.0).roundToLong() else 0L
            // Each non-null entry is one reason the proposal departs from standard terms. The list
            // sets the approval state, the status, both compliance flags and the approval record's
            // joined reason text. A discount equal to the autonomous maximum is still standard,
            // because the test is strictly greater than.
            val nonStandard = listOfNotNull(
                "discount ${request.discountPct}% above the approved ${ws.authorityPolicy.maxAutonomousDiscountPct}%"
                    .takeIf { request.discountPct > ws.authorityPolicy.maxAutonomousDiscountPct },
                request.customPaymentTerms?.trim()?.takeIf { it.isNotEmpty() }?.let { "custom payment terms: $it" },
                request.customLegalOrExclusivityNote?.trim()?.takeIf { it.isNotEmpty() }?.let { "custom legal/exclusivity terms: $it" },
            )
            val approvalState = if (nonStandard.isEmpty()) RhysApprovalState.NOT_REQUIRED else RhysApprovalState.PENDING_FOUNDER_APPROVAL
            // Ids use the first eight characters of a random UUID. The same proposal id is copied
            // into the approval record and into the send task's title, which is how an approval
            // decision later finds both.
            val proposalId = "prop-${UUID.randomUUID().toString().take(8)}"
            // Assumptions and dependencies are copied from the opportunity's discovery known facts
            // and decision-critical unknowns at drafting time. The validity date is thirty days
            // after the date part of now. Commercial terms fall back to the policy's standard
            // payment terms when no custom terms are given.
            val proposal = RhysCommercialProposal(
                proposalId = proposalId,
                opportunityId = opp.opportunityId,
                organisationId = opp.organisationId,
                organisationName = opp.organisationName,
                title = title,
                customerProblem = request.customerProblem.trim(),
                desiredOutcome = request.desiredOutcome.trim(),
                scopeIncluded = listOf("${offer.displayName} (${offer.billingInterval})"),
                productOfferKey = offer.productKey,
                productOfferName = offer.displayName,
                basePriceMinor = basePrice,
                discountPct = request.discountPct,
                proposedPriceExTaxMinor = exTax,
                taxMinor = tax,
                totalPriceIncTaxMinor = exTax + tax,
                currency = offer.currency,
                billingInterval = offer.billingInterval,
                pricingSourceAuthority = offer.approvedPriceSummary,
                implementationAssumptions = opp.discovery.knownFacts,
                timelineSummary = request.timelineSummary.trim(),
                dependencies = opp.discovery.decisionCriticalUnknowns,
                exclusions = listOf("Anything outside ${offer.displayName}"),
                commercialTerms = listOfNotNull(
                    request.customPaymentTerms?.trim()?.takeIf { it.isNotEmpty() } ?: ws.authorityPolicy.standardPaymentTerms,
                    request.customLegalOrExclusivityNote?.trim()?.takeIf { it.isNotEmpty() },
                ),
                successMeasures = listOf(request.desiredOutcome.trim()).filter { it.isNotEmpty() },
                validUntilDate = LocalDate.parse(now.take(10)).plusDays(30).toString(),
                standardOfferCompliant = nonStandard.isEmpty(),
                requiresFounderApproval = nonStandard.isNotEmpty(),
                founderApprovalState = approvalState,
                status = if (nonStandard.isEmpty()) "DRAFT" else "PENDING_FOUNDER_APPROVAL",
                createdAt = now,
                updatedAt = now,
            )
            // An approval record is created only for non-standard proposals. Standard ones go
            // straight to DRAFT with NOT_REQUIRED and leave the approval list unchanged.
            val approvals = if (nonStandard.isEmpty()) opp.approvals else opp.approvals + RhysCommercialApprovalRecord(
                approvalId = "appr-${UUID.randomUUID().toString().take(8)}",
                opportunityId = opp.opportunityId,
                proposalId = proposalId,
                approvalType = "NON_STANDARD_PROPOSAL",
                summary = "$title for ${opp.organisationName}",
                nonStandardReason = nonStandard.joinToString("; "),
                state = RhysApprovalState.PENDING_FOUNDER_APPROVAL,
                createdAt = now,
                updatedAt = now,
            )
            // Drafting never moves an opportunity backwards. Stages ordered before PROPOSAL rise
            // to it, while later non-terminal stages such as NEGOTIATION or COMMITTED are kept.
            val stage = if (opp.stage.ordinal < RhysOpportunityStage.PROPOSAL.ordinal) RhysOpportunityStage.PROPOSAL else opp.stage
            // The opportunity's value becomes the discounted ex-tax price, so pipeline totals and
            // the forecast count amounts excluding GST.
            val updated = opp.copy(
                stage = stage,
                forecastCategory = forecastCategoryFor(stage),
                productOfferKey = offer.productKey,
                productOfferName = offer.displayName,
                valueMinor = exTax,
                currency = offer.currency,
                billingInterval = offer.billingInterval,
                approvals = approvals,
                activityHistory = opp.activityHistory + activity(opp, "PROPOSAL_DRAFTED", "$proposalId drafted (${offer.displayName})", accountId, now),
                updatedAt = now,
            )
            // Sending a proposal is an external action, so its send task always waits for the founder.
            withOpportunity(ws, updated, now).copy(
                proposals = ws.proposals + proposal,
                followUpTasks = ws.followUpTasks + followUpTask(updated, "SEND_PROPOSAL", "Send $proposalId to ${opp.organisationName}", title, proposal.validUntilDate, now),
            )
        }
    }

    // Resolves one pending approval by id, found by scanning every opportunity's approvals. The
    // decision is copied onto the matching proposal and onto any follow-up task whose title
    // contains the proposal id, which covers the SEND_PROPOSAL task from createProposal. Approval
    // marks the proposal ready to send and the task as awaiting a founder send; rejection marks
    // them REJECTED and CANCELLED. The opportunity's stage does not change.
    @Synchronized
    fun decideCommercialApproval(
        tenantId: String,
        accountId: String,
        request: RhysDecideApprovalRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): RhysWorkspaceState {
        // APPROVED and REJECTED are accepted as synonyms. The chosen state also names the audit
        // event, giving RHYS_APPROVAL_APPROVED_BY_FOUNDER or RHYS_APPROVAL_REJECTED_BY_FOUNDER.
        val state = when (request.decision.trim().uppercase()) {
            "APPROVE", "APPROVED" -> RhysApprovalState.APPROVED_BY_FOUNDER
            "REJECT", "REJECTED" -> RhysApprovalState.REJECTED_BY_FOUNDER
            else -> throw IllegalArgumentException("decision must be APPROVE or REJECT")
        }
        return mutate(tenantId, cpInput, "RHYS_APPROVAL_${state.name}", accountId) { ws, now ->
            val opp = ws.opportunities.find { o -> o.approvals.any { it.approvalId == request.approvalId.trim() } }
                ?: throw IllegalArgumentException("Unknown approvalId: ${request.approvalId}")
            // first cannot fail here, because the opportunity was chosen for holding this id. If
            // two opportunities held the same id, only the first one found would be updated.
            val approval = opp.approvals.first { it.approvalId == request.approvalId.trim() }
            // Each approval can be decided once. A second decision in either direction fails, and
            // nothing is saved or audited, because mutate saves only after the change returns.
            require(approval.state == RhysApprovalState.PENDING_FOUNDER_APPROVAL) { "Approval ${approval.approvalId} is already ${approval.state}" }
            // decisionNote stays null when absent but becomes an empty string when it holds only
            // whitespace.
            val decided = approval.copy(state = state, decidedByAccountId = accountId, decisionNote = request.decisionNote?.trim(), updatedAt = now)
            val updated = opp.copy(
                approvals = opp.approvals.map { if (it.approvalId == decided.approvalId) decided else it },
                activityHistory = opp.activityHistory + activity(opp, "FOUNDER_DECISION", "${decided.approvalId}: $state", accountId, now),
                updatedAt = now,
            )
            val approved = state == RhysApprovalState.APPROVED_BY_FOUNDER
            // When the approval has a null proposal id, no proposal matches and every task is
            // skipped. Only the approval record and the opportunity's activity then change.
            withOpportunity(ws, updated, now).copy(
                proposals = ws.proposals.map { p ->
                    if (p.proposalId != decided.proposalId) p
                    else p.copy(founderApprovalState = state, status = if (approved) "APPROVED_READY_TO_SEND" else "REJECTED", updatedAt = now)
                },
                followUpTasks = ws.followUpTasks.map { task ->
                    if (decided.proposalId == null || !task.title.contains(decided.proposalId)) task
                    else task.copy(approvalStatus = state, executionState = if (approved) "APPROVED_AWAITING_FOUNDER_SEND" else "CANCELLED")
                },
            )
        }
    }

    // Records an internal handoff to a partner executive as an outbound exchange with COMMISSIONED
    // status. Nothing is sent externally, and the opportunity only gains an activity entry. There
    // is no stage check, so closed opportunities can still be commissioned against.
    @Synchronized
    fun commissionPartnerExecutive(
        tenantId: String,
        accountId: String,
        request: RhysCommissionPartnerExecutiveRequest,
        controlPlaneGrowthInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): RhysWorkspaceState {
        // The target is lowercased before the membership check, so "CALDER" is accepted as calder.
        // The lowercase id goes into the exchange id and the uppercase form into the audit event
        // type, e.g. RHYS_COMMISSIONED_CALDER.
        val target = request.targetExecutiveId.trim().lowercase()
        require(target in PARTNER_EXECUTIVES) { "RHYS can only commission ${PARTNER_EXECUTIVES.joinToString()} (received: ${request.targetExecutiveId})" }
        val subject = request.subject.trim()
        require(subject.isNotEmpty()) { "Commission subject is required" }
        return mutate(tenantId, controlPlaneGrowthInput, "RHYS_COMMISSIONED_${target.uppercase()}", accountId) { ws, now ->
            val opp = findOpportunity(ws, request.opportunityId)
            val exchange = RhysCrossExecutiveExchange(
                exchangeId = "xchg-rhys-$target-${UUID.randomUUID().toString().take(8)}",
                direction = "OUTBOUND",
                fromExecutiveId = "rhys",
                toExecutiveId = target,
                contractType = "RHYS_COMMISSION",
                opportunityId = opp.opportunityId,
                subject = subject,
                requestPayloadSummary = request.contextDetails.trim(),
                responsePayloadSummary = "Awaiting ${target.uppercase()}; handoffs carry evidence only and execute nothing externally.",
                status = "COMMISSIONED",
                occurredAt = now,
            )
            val updated = opp.copy(
                activityHistory = opp.activityHistory + activity(opp, "EXECUTIVE_COMMISSIONED", "${target.uppercase()}: $subject", accountId, now),
                updatedAt = now,
            )
            // Exchanges are prepended, so this list is newest first. The other workspace lists
            // append.
            withOpportunity(ws, updated, now).copy(crossExecutiveExchanges = listOf(exchange) + ws.crossExecutiveExchanges)
        }
    }

    // Stores a win/loss learning and a WIN_LOSS memory entry without changing the opportunity's
    // stage, outcome or activity history, which is why it bypasses withOpportunity. The three
    // feedback directives are plain text built from the request and the organisation's industry.
    @Synchronized
    fun recordWinLossLearning(
        tenantId: String,
        accountId: String,
        request: RhysRecordWinLossLearningRequest,
        controlPlaneGrowthInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): RhysWorkspaceState {
        // outcomeType is checked as text, not parsed as a stage, and it does not have to match the
        // opportunity's current stage.
        val outcome = request.outcomeType.trim().uppercase()
        require(outcome in setOf("WON", "LOST", "DISQUALIFIED", "DEFERRED")) { "outcomeType must be WON, LOST, DISQUALIFIED or DEFERRED" }
        val reason = request.primaryReason.trim()
        require(reason.isNotEmpty()) { "primaryReason is required" }
        // Zero is a valid cycle length. Null means unrecorded, and such learnings are left out of
        // the average in pipeline intelligence.
        require(request.salesCycleDays == null || request.salesCycleDays >= 0) { "salesCycleDays cannot be negative" }
        return mutate(tenantId, controlPlaneGrowthInput, "RHYS_WIN_LOSS_RECORDED", accountId) { ws, now ->
            val opp = findOpportunity(ws, request.opportunityId)
            // The organisation may be missing. In that case the ARIA directive falls back to "this
            // segment".
            val org = ws.organisations.find { it.organisationId == opp.organisationId }
            val learning = RhysWinLossLearningRecord(
                learningId = "wl-${UUID.randomUUID().toString().take(8)}",
                opportunityId = opp.opportunityId,
                organisationName = opp.organisationName,
                outcomeType = outcome,
                primaryReason = reason,
                valueDriverOrObjectionOvercome = request.valueDriverOrObjectionOvercome.trim(),
                competitorOrAlternative = request.competitorOrAlternative.trim(),
                pricingFeedback = request.pricingFeedback.trim(),
                timingOrProductGapNote = request.timingOrProductGapNote.trim(),
                salesCycleDays = request.salesCycleDays,
                sourceChannel = opp.source,
                ariaFeedbackDirective = "ARIA: weigh ${org?.industry ?: "this segment"} ($outcome: $reason) in ICP and channel prioritisation.",
                ezraFeedbackDirective = "EZRA: reflect '${request.valueDriverOrObjectionOvercome.trim()}' in approved messaging only where company truth supports it.",
                calderFeedbackDirective = "CALDER: pricing feedback '${request.pricingFeedback.trim()}' for ${opp.productOfferName}; no price change without founder approval.",
                recordedAt = now,
            )
            // Only the learning and memory lists change, and the learning's id becomes the memory
            // entry's evidence reference.
            ws.copy(
                winLossLearnings = ws.winLossLearnings + learning,
                memoryLedger = ws.memoryLedger + memory(opp, "WIN_LOSS", "${opp.organisationName}: $outcome", reason, "learning:${learning.learningId}", now),
            )
        }
    }

    // Answers a free-text question from the refreshed workspace. Keyword checks run in order and
    // pick one of the four canonical answers built by refresh. The first matching keyword wins, so
    // "pipeline approval status" gets the pipeline answer. Otherwise memory entries are matched
    // word by word. Reading through rhysWorkspace means a first query for a new tenant also seeds
    // and saves its workspace, but this method is not synchronized and writes no audit event.
    fun queryRhysMemory(
        tenantId: String,
        question: String,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): RhysMemoryQueryAnswer {
        val q = question.trim()
        require(q.isNotEmpty()) { "question must not be blank" }
        val ws = rhysWorkspace(tenantId, cpInput)
        val lower = q.lowercase()
        // The win check adds a leading space to the question and looks for " win". A question
        // starting with "win" matches, as does "we win", while a word with "win" inside it, such
        // as "twin", does not.
        val canonical = when {
            "pipeline" in lower -> ws.canonicalMemoryAnswers.getOrNull(0)
            "approval" in lower || "founder" in lower -> ws.canonicalMemoryAnswers.getOrNull(1)
            "learn" in lower || " win" in " $lower" || "loss" in lower || "lost" in lower -> ws.canonicalMemoryAnswers.getOrNull(2)
            "next" in lower -> ws.canonicalMemoryAnswers.getOrNull(3)
            else -> null
        }
        // The canonical answer keeps its own text and ids; only the question is replaced with the
        // caller's trimmed wording. getOrNull returns null when the list is shorter, which falls
        // through to word matching.
        if (canonical != null) return canonical.copy(question = q)
        // Otherwise the memory entries sharing a word of four or more letters with the question answer it.
        val words = lower.split(Regex("[^a-z0-9]+")).filter { it.length >= 4 }.toSet()
        // Example: "What happened with the supplier pricing?" yields what, happened, with,
        // supplier and pricing. An entry whose headline or detail contains any of these in any
        // case is a hit, so common four-letter words can match widely.
        val hits = ws.memoryLedger.filter { m -> words.any { w -> m.headline.lowercase().contains(w) || m.detail.lowercase().contains(w) } }
        val answer = if (hits.isEmpty()) {
            "RHYS memory holds ${ws.memoryLedger.size} entries across ${ws.opportunities.size} opportunities; none matches this question."
        } else {
            // The text shows only the last five hits in ledger order, which are the most recently
            // appended entries. The related and supporting id lists below include every hit.
            hits.takeLast(5).joinToString(" ") { "[${it.recordedAt.take(10)}] ${it.headline}: ${it.detail}" }
        }
        return RhysMemoryQueryAnswer(
            question = q,
            answer = answer,
            relatedOpportunityIds = hits.mapNotNull { it.opportunityId }.distinct(),
            supportingMemoryIds = hits.map { it.memoryId },
        )
    }

    // ---- workspace assembly ----

    private fun mutate(
        tenantId: String,
        cpInput: LiveControlPlaneGrowthInput,
        eventType: String,
        accountId: String,
        change: (RhysWorkspaceState, String) -> RhysWorkspaceState,
    ): RhysWorkspaceState {
        // Shared write path for every mutator. It reads the current workspace (seeding and saving
        // it if needed), applies the change with a fresh timestamp, stamps updatedAt, refreshes
        // the derived views, saves, then writes the audit row. The change sees a fully refreshed
        // workspace, which createProposal relies on for its offer list. An exception from the
        // change propagates before save, so a rejected request is neither persisted nor audited.
        // Save and audit run in separate transactions.
        val current = rhysWorkspace(tenantId, cpInput)
        // This is a second clock read, so a freshly seeded workspace can carry an earlier
        // timestamp than the change applied to it.
        val now = clock().toString()
        // updatedAt is stamped before refresh so the saved and returned workspace both carry the
        // mutation time.
        val updated = refresh(change(current, now).copy(updatedAt = now), cpInput, now)
        // current.tenantId is the trimmed id stored at seeding, so save and audit use the same
        // decision id as the read.
        save(current.tenantId, updated, now)
        recordAudit(current.tenantId, eventType, accountId, now)
        return updated
    }

    // Rebuilds every derived view from the stored lists and the control-plane input. The builders
    // do not feed each other, except that the canonical answers reuse the pipeline report. Stored
    // opportunities, organisations, proposals and ledgers pass through unchanged.
    private fun refresh(ws: RhysWorkspaceState, cp: LiveControlPlaneGrowthInput, now: String): RhysWorkspaceState {
        val pipeline = buildPipelineIntelligence(ws, now)
        val forecast = buildForecast(ws.opportunities, now)
        return ws.copy(
            isCorporateColterTenant = cp.isCorporateColterTenant,
            commercialModel = buildCommercialModel(ws, cp),
            pipelineIntelligence = pipeline,
            revenueForecast = forecast,
            canonicalMemoryAnswers = buildCanonicalAnswers(ws, pipeline),
            firstRealOpportunityProof = buildLoopProof(ws, now),
        )
    }

    // Replaces the opportunity that has the same id and updates every organisation whose
    // opportunityIds lists it: the organisation's current state becomes the new stage name, and
    // the opportunity's last activity id is appended. Callers must add their activity before
    // calling, or the previous last activity id is appended again.
    private fun withOpportunity(ws: RhysWorkspaceState, opp: RhysPipelineOpportunity, now: String): RhysWorkspaceState = ws.copy(
        opportunities = ws.opportunities.map { if (it.opportunityId == opp.opportunityId) opp else it },
        organisations = ws.organisations.map { org ->
            if (opp.opportunityId !in org.opportunityIds) org
            else org.copy(currentOpportunityState = opp.stage.name, activityIds = org.activityIds + opp.activityHistory.takeLast(1).map { it.activityId }, updatedAt = now)
        },
    )

    // Trims the id, rejects blank ones and throws IllegalArgumentException for unknown ids. Every
    // mutator except decideCommercialApproval finds its opportunity this way.
    private fun findOpportunity(ws: RhysWorkspaceState, opportunityId: String): RhysPipelineOpportunity {
        val id = opportunityId.trim()
        require(id.isNotEmpty()) { "opportunityId is required" }
        return ws.opportunities.find { it.opportunityId == id } ?: throw IllegalArgumentException("Unknown opportunityId: $id")
    }

    // A blank actor is recorded as rhys. Ids use eight characters of a random UUID.
    private fun activity(opp: RhysPipelineOpportunity, type: String, summary: String, actor: String, now: String) = RhysCommercialActivityItem(
        activityId = "act-${UUID.randomUUID().toString().take(8)}",
        opportunityId = opp.opportunityId,
        organisationId = opp.organisationId,
        activityType = type,
        summary = summary,
        actorExecutiveOrUser = actor.ifBlank { "rhys" },
        occurredAt = now,
    )

    // Each memory entry is tied to one opportunity and its organisation. evidenceRef points at the
    // opportunity or learning that produced it.
    private fun memory(opp: RhysPipelineOpportunity, category: String, headline: String, detail: String, evidenceRef: String, now: String) = RhysMemoryEntry(
        memoryId = "mem-${UUID.randomUUID().toString().take(8)}",
        opportunityId = opp.opportunityId,
        organisationId = opp.organisationId,
        category = category,
        headline = headline,
        detail = detail,
        evidenceRef = evidenceRef,
        recordedAt = now,
    )

    // Every task made here starts held for founder approval and requires approval to send. The due
    // date defaults to seven days after the date part of now.
    private fun followUpTask(opp: RhysPipelineOpportunity, type: String, title: String, plan: String, due: String?, now: String) = RhysFollowUpTaskRecord(
        taskId = "task-${UUID.randomUUID().toString().take(8)}",
        opportunityId = opp.opportunityId,
        organisationName = opp.organisationName,
        taskType = type,
        title = title,
        draftedMessageOrPlan = plan,
        dueDate = due ?: LocalDate.parse(now.take(10)).plusDays(7).toString(),
        requiresFounderApprovalToSend = true,
        approvalStatus = RhysApprovalState.PENDING_FOUNDER_APPROVAL,
        executionState = "HELD_FOR_FOUNDER_APPROVAL",
        createdAt = now,
    )

    // Builds the commercial model from fixed policy text, the control-plane primary offer and
    // counts over the stored opportunities and organisations. The offer list holds exactly two
    // entries: the primary subscription from the control plane, with an approved standard price,
    // and the assessment offer, which always needs a founder quote.
    private fun buildCommercialModel(ws: RhysWorkspaceState, cp: LiveControlPlaneGrowthInput): RhysCanonicalCommercialModel {
        // owningExecutiveId strips an "exec-" prefix, so the key "exec-calder" gives "calder". The
        // price summary divides minor units by 100.0, so 9900 is shown as 99.0.
        val offers = listOf(
            RhysCommercialOfferSpec(
                productKey = cp.primaryOfferProductKey,
                displayName = cp.primaryOfferDisplayName,
                owningExecutiveId = cp.primaryOfferProductKey.removePrefix("exec-"),
                offerCategory = "AI_EXECUTIVE_SUBSCRIPTION",
                pricingStatus = "APPROVED_STANDARD_PRICE",
                standardPriceMinor = cp.primaryOfferPriceAmountMinor,
                currency = cp.primaryOfferCurrency,
                billingInterval = cp.primaryOfferInterval,
                taxTreatment = "NZ GST $NZ_GST_PCT% added (${cp.nzGstAmountMinor} minor per ${cp.primaryOfferInterval.lowercase()})",
                approvedPriceSummary = "${cp.primaryOfferCurrency} ${cp.primaryOfferPriceAmountMinor / 100.0} per ${cp.primaryOfferInterval.lowercase()} excl. GST (${cp.billingProvider} ${cp.billingEnvironment})",
                targetIcpSummary = "NZ founder-led and mid-market companies",
                calderMarginAssessment = "CALDER standard price; no discount without founder approval",
                selfServeCheckoutEnabled = cp.checkoutAvailable,
                requiresFounderCustomQuote = false,
            ),
            RhysCommercialOfferSpec(
                productKey = SOREN_ASSESSMENT_KEY,
                displayName = "SOREN AI Cyber Posture Assessment",
                owningExecutiveId = "soren",
                offerCategory = "CYBERSECURITY_ASSESSMENT",
                pricingStatus = "FOUNDER_CUSTOM_QUOTE",
                standardPriceMinor = null,
                billingInterval = "ONE_TIME",
                taxTreatment = "NZ GST $NZ_GST_PCT% added",
                approvedPriceSummary = "Scoped per engagement by the founder",
                targetIcpSummary = "NZ/ANZ organisations needing a board-ready security baseline",
                calderMarginAssessment = "Priced per engagement with CALDER margin review",
                selfServeCheckoutEnabled = false,
                requiresFounderCustomQuote = true,
            ),
        )
        // An organisation counts as committed when any of its opportunities is COMMITTED or WON.
        val committedOrgs = ws.opportunities.filter { it.stage == RhysOpportunityStage.COMMITTED || it.stage == RhysOpportunityStage.WON }.map { it.organisationId }.toSet()
        // Prospects are organisations with a non-terminal opportunity that are not already
        // committed. An organisation with one committed and one open opportunity is counted once,
        // as committed.
        val prospectOrgs = ws.opportunities.filter { it.stage !in TERMINAL_STAGES && it.organisationId !in committedOrgs }.map { it.organisationId }.toSet()
        // Missing facts list non-terminal opportunities with no value and organisations that have
        // opportunities but no economic buyer contact. salesStagesOrdered follows enum declaration
        // order with the terminal stages removed.
        return RhysCanonicalCommercialModel(
            supportedRegions = listOf("New Zealand", "Australia"),
            supportedCurrencies = listOf("NZD"),
            offers = offers,
            targetIcps = listOf("NZ mid-market CFO and finance leaders", "NZ/ANZ organisations with security governance obligations"),
            qualificationRules = listOf(
                "A real problem with evidence, an identified buyer and a reachable decision maker",
                "No invented budgets, timelines, decision makers or commitments",
                "Disqualify or defer rather than inflate the pipeline",
            ),
            approvedStandardDiscountMaxPct = ws.authorityPolicy.maxAutonomousDiscountPct,
            discountPolicySummary = "Standard prices only; any discount needs CALDER review and founder approval.",
            dealAuthoritySummary = "RHYS qualifies, progresses and drafts; the founder approves anything sent externally or non-standard.",
            salesStagesOrdered = RhysOpportunityStage.entries.filter { it !in TERMINAL_STAGES }.map { it.name },
            terminalStages = TERMINAL_STAGES.map { it.name },
            customerTypes = listOf("COMMITTED_CUSTOMER", "ACTIVE_PROSPECT", "DESIGN_PARTNER"),
            contractStatuses = listOf("NONE", "PROPOSAL_SENT", "PO_SIGNED", "CONTRACT_SIGNED"),
            paymentStates = listOf("NOT_INVOICED", "INVOICED_UNSETTLED", "SETTLED"),
            calderMarginBaselineSummary = "CALDER owns margin and cash truth; a receivable is never counted as settled cash.",
            explicitMissingCommercialFacts = ws.opportunities.filter { it.stage !in TERMINAL_STAGES && it.valueMinor == null }
                .map { "${it.opportunityId}: no evidenced value" } +
                ws.organisations.filter { it.economicBuyerContactId == null && it.opportunityIds.isNotEmpty() }
                    .map { "${it.organisationId}: economic buyer not identified" },
            currentPayingOrCommittedCustomersCount = committedOrgs.size,
            activeProspectsCount = prospectOrgs.size,
            designPartnersCount = ws.organisations.count { it.relationshipStatus == "DESIGN_PARTNER" },
        )
    }

    // Computes the pipeline report from all opportunities, with most figures limited to active,
    // meaning non-terminal, ones. Unpriced opportunities count as zero in sums but are counted
    // separately. Weighted figures use only opportunities that have both a value and a
    // probability.
    private fun buildPipelineIntelligence(ws: RhysWorkspaceState, now: String): RhysPipelineIntelligenceReport {
        val opps = ws.opportunities
        val active = opps.filter { it.stage !in TERMINAL_STAGES }
        // Both parsers need now to be an ISO instant, and today is its UTC date. A next action
        // dated today is not overdue; only one dated before today is.
        val today = LocalDate.parse(now.take(10))
        val nowInstant = Instant.parse(now)
        val region = ws.organisations.associate { it.organisationId to it.region }
        // Only learnings with a recorded cycle feed the average. Cycles of 10 and 21 days average
        // 15.5, which is reported as 16.
        val cycles = ws.winLossLearnings.mapNotNull { it.salesCycleDays }
        // For a stage S, this counts WON opportunities plus non-terminal ones at or beyond S by
        // ordinal. LOST, DISQUALIFIED and DEFERRED opportunities never count, whatever stage they
        // reached before.
        val reached = { stage: RhysOpportunityStage ->
            opps.count { it.stage == RhysOpportunityStage.WON || (it.stage !in TERMINAL_STAGES && it.stage.ordinal >= stage.ordinal) }
        }
        // byStage lists only stages with at least one opportunity, in enum order, and includes
        // terminal stages; the offer and region groupings cover active ones only, with "Unknown"
        // for a missing organisation. An opportunity last updated 15 whole days ago is stalled,
        // but not one updated exactly 14 days ago, since the test is strictly greater than
        // STALL_DAYS. Top risks are de-duplicated and capped at five.
        return RhysPipelineIntelligenceReport(
            totalOpportunities = opps.size,
            activeOpportunitiesCount = active.size,
            evidencedValueOpportunitiesCount = active.count { it.valueMinor != null },
            unpricedDiscoveryOpportunitiesCount = active.count { it.valueMinor == null },
            totalEvidencedPipelineMinor = active.sumOf { it.valueMinor ?: 0L },
            totalWeightedPipelineMinor = weighted(active),
            byStage = RhysOpportunityStage.entries.mapNotNull { stage ->
                opps.filter { it.stage == stage }.takeIf { it.isNotEmpty() }?.let { group ->
                    RhysStagePipelineBucket(stage, group.size, group.count { it.valueMinor != null }, group.sumOf { it.valueMinor ?: 0L }, weighted(group))
                }
            },
            byOffer = active.groupBy { it.productOfferKey }.map { (key, group) ->
                RhysOfferPipelineBucket(key, group.first().productOfferName, group.size, group.sumOf { it.valueMinor ?: 0L })
            },
            byRegion = active.groupBy { region[it.organisationId] ?: "Unknown" }.map { (name, group) ->
                RhysRegionPipelineBucket(name, group.size, group.sumOf { it.valueMinor ?: 0L })
            },
            // Stalled: no update for STALL_DAYS; overdue: the dated next action has passed.
            stalledOpportunityIds = active.filter { ChronoUnit.DAYS.between(Instant.parse(it.updatedAt), nowInstant) > STALL_DAYS }.map { it.opportunityId },
            overdueActionOpportunityIds = active.filter { o -> o.nextActionDate?.let { LocalDate.parse(it.take(10)).isBefore(today) } == true }.map { it.opportunityId },
            stageConversionSummary = RhysOpportunityStage.entries.filter { it !in TERMINAL_STAGES }
                .associate { it.name to "${reached(it)} of ${opps.size} reached or passed" },
            winCount = opps.count { it.stage == RhysOpportunityStage.WON },
            lossCount = opps.count { it.stage == RhysOpportunityStage.LOST },
            disqualifiedCount = opps.count { it.stage == RhysOpportunityStage.DISQUALIFIED },
            deferredCount = opps.count { it.stage == RhysOpportunityStage.DEFERRED },
            averageSalesCycleDays = if (cycles.isEmpty()) null else cycles.average().roundToLong().toInt(),
            averageSalesCycleNote = if (cycles.isEmpty()) "No closed deal has a recorded sales cycle yet." else "Average of ${cycles.size} recorded win/loss sales cycles.",
            topCommercialRisks = active.flatMap { o -> (o.risks + o.blockers).map { "${o.organisationName}: $it" } }.distinct().take(5),
            generatedAt = now,
        )
    }

    // Groups opportunities by their stored forecast category rather than by stage, and sums values
    // with unpriced ones counted as zero. Every category gets a bucket, even when empty.
    // FORECAST_EXPLANATIONS.getValue throws for any category without an explanation, so a new
    // category needs an entry there. Seeding calls this directly, so the seeded workspace already
    // has a real forecast.
    private fun buildForecast(opps: List<RhysPipelineOpportunity>, now: String): RhysRevenueForecastReport {
        val byCategory = opps.groupBy { it.forecastCategory }
        val sum = { c: RhysForecastCategory -> byCategory[c].orEmpty().sumOf { it.valueMinor ?: 0L } }
        return RhysRevenueForecastReport(
            committedMinor = sum(RhysForecastCategory.COMMITTED),
            bestCaseMinor = sum(RhysForecastCategory.BEST_CASE),
            pipelineMinor = sum(RhysForecastCategory.PIPELINE),
            unqualifiedMinor = sum(RhysForecastCategory.UNQUALIFIED),
            closedWonSettledMinor = sum(RhysForecastCategory.CLOSED_WON),
            buckets = RhysForecastCategory.entries.map { c ->
                val group = byCategory[c].orEmpty()
                RhysForecastBucketSummary(c, group.size, group.map { it.opportunityId }, group.sumOf { it.valueMinor ?: 0L }, weighted(group), FORECAST_EXPLANATIONS.getValue(c))
            },
            calderFinanceInputHandoffNote = "CALDER receives committed and best-case values as forecast input only; settlement is confirmed from CALDER's ledger.",
            truthfulnessDisclosure = "Values are evidenced opportunity amounts excl. GST; unpriced opportunities count as zero and no receivable is reported as cash.",
            generatedAt = now,
        )
    }

    // Produces four fixed answers whose order queryRhysMemory indexes by position: pipeline,
    // pending approvals, win/loss learnings, next actions. Reordering this list changes which
    // answer each keyword returns. The next-action summary is the first active opportunity's next
    // action.
    private fun buildCanonicalAnswers(ws: RhysWorkspaceState, pipeline: RhysPipelineIntelligenceReport): List<RhysMemoryQueryAnswer> {
        val active = ws.opportunities.filter { it.stage !in TERMINAL_STAGES }
        // Pairs each pending approval with its opportunity so the answer can name the
        // organisation. Decided approvals drop out on the next refresh.
        val pending = ws.opportunities.flatMap { o -> o.approvals.filter { it.state == RhysApprovalState.PENDING_FOUNDER_APPROVAL }.map { o to it } }
        return listOf(
            RhysMemoryQueryAnswer(
                question = "What is in our pipeline?",
                answer = "${pipeline.activeOpportunitiesCount} active opportunities, ${pipeline.evidencedValueOpportunitiesCount} with evidenced value totalling ${pipeline.totalEvidencedPipelineMinor / 100.0} NZD excl. GST; " +
                    active.joinToString("; ") { "${it.organisationName} (${it.stage})" }.ifEmpty { "none yet" } + ".",
                relatedOpportunityIds = active.map { it.opportunityId },
                supportingMemoryIds = emptyList(),
            ),
            RhysMemoryQueryAnswer(
                question = "Which commercial decisions need founder approval?",
                answer = if (pending.isEmpty()) "No commercial approval is pending." else pending.joinToString("; ") { (o, a) -> "${a.approvalId} for ${o.organisationName}: ${a.nonStandardReason}" },
                relatedOpportunityIds = pending.map { it.first.opportunityId }.distinct(),
                supportingMemoryIds = emptyList(),
            ),
            RhysMemoryQueryAnswer(
                question = "What have we learned from wins and losses?",
                answer = if (ws.winLossLearnings.isEmpty()) "No win/loss learning has been recorded yet."
                else ws.winLossLearnings.joinToString("; ") { "${it.organisationName} ${it.outcomeType}: ${it.primaryReason}" },
                relatedOpportunityIds = ws.winLossLearnings.map { it.opportunityId }.distinct(),
                supportingMemoryIds = ws.memoryLedger.filter { it.category == "WIN_LOSS" }.map { it.memoryId },
            ),
            RhysMemoryQueryAnswer(
                question = "What should RHYS do next?",
                answer = active.joinToString("; ") { "${it.organisationName}: ${it.nextAction}" }.ifEmpty { "No active opportunity needs an action." },
                relatedOpportunityIds = active.map { it.opportunityId },
                supportingMemoryIds = emptyList(),
                nextActionSummary = active.firstOrNull()?.nextAction,
            ),
        )
    }

    // Picks the opportunity that best shows the operating loop: the first COMMITTED or WON one in
    // list order, otherwise the first non-terminal one. With neither, it returns a NOT_STARTED
    // proof with empty fields. The loop counts as PROVEN whenever the chosen opportunity has a
    // non-blank next action.
    private fun buildLoopProof(ws: RhysWorkspaceState, now: String): RhysOpportunityOperatingLoopProof {
        val opp = ws.opportunities.firstOrNull { it.stage == RhysOpportunityStage.COMMITTED || it.stage == RhysOpportunityStage.WON }
            ?: ws.opportunities.firstOrNull { it.stage !in TERMINAL_STAGES }
            ?: return RhysOpportunityOperatingLoopProof(
                opportunityId = "", organisationName = "", ingestState = "NO_OPPORTUNITY", qualifyState = "NOT_STARTED",
                discoveryStateSummary = "", commercialStateSummary = "", nextAction = "Ingest the first real opportunity",
                pipelineUpdateSummary = "", memoryEntryCount = 0, forecastClassification = RhysForecastCategory.UNQUALIFIED,
                loopStatus = "NOT_STARTED", verifiedAt = now,
            )
        return RhysOpportunityOperatingLoopProof(
            opportunityId = opp.opportunityId,
            organisationName = opp.organisationName,
            ingestState = "INGESTED (${opp.source})",
            qualifyState = opp.qualification.verdict.name,
            discoveryStateSummary = "${opp.discovery.knownFacts.size} known facts, ${opp.discovery.decisionCriticalUnknowns.size} decision-critical unknowns",
            commercialStateSummary = "${opp.stage} ${opp.valueMinor?.let { "${opp.currency} ${it / 100.0}" } ?: "unpriced"}",
            nextAction = opp.nextAction,
            pipelineUpdateSummary = "Forecast ${opp.forecastCategory}, updated ${opp.updatedAt}",
            memoryEntryCount = ws.memoryLedger.count { it.opportunityId == opp.opportunityId },
            forecastClassification = opp.forecastCategory,
            loopStatus = if (opp.nextAction.isNotBlank()) "PROVEN" else "INCOMPLETE",
            verifiedAt = now,
        )
    }

    // Returns null, not zero, when no opportunity has both a value and a probability, so reports
    // can tell missing data from a zero total. Example: 200000 minor at 35 percent contributes
    // 70000. Each opportunity is rounded on its own before summing.
    private fun weighted(opps: List<RhysPipelineOpportunity>): Long? =
        opps.filter { it.valueMinor != null && it.probabilityPct != null }.takeIf { it.isNotEmpty() }
            ?.sumOf { (it.valueMinor!! * it.probabilityPct!! / 100.0).roundToLong() }

    // Each stage maps to exactly one forecast category. The when is exhaustive over the enum, so
    // adding a stage fails compilation until it is mapped here.
    private fun forecastCategoryFor(stage: RhysOpportunityStage): RhysForecastCategory = when (stage) {
        RhysOpportunityStage.IDENTIFIED -> RhysForecastCategory.UNQUALIFIED
        RhysOpportunityStage.QUALIFIED, RhysOpportunityStage.DISCOVERY, RhysOpportunityStage.SOLUTION_FIT,
        RhysOpportunityStage.COMMERCIAL -> RhysForecastCategory.PIPELINE
        RhysOpportunityStage.PROPOSAL, RhysOpportunityStage.NEGOTIATION -> RhysForecastCategory.BEST_CASE
        RhysOpportunityStage.COMMITTED -> RhysForecastCategory.COMMITTED
        RhysOpportunityStage.WON -> RhysForecastCategory.CLOSED_WON
        RhysOpportunityStage.LOST, RhysOpportunityStage.DISQUALIFIED, RhysOpportunityStage.DEFERRED -> RhysForecastCategory.OMITTED_TERMINAL
    }

    // ---- seed ----

    // Every tenant starts with RHYS's mandate and policy; only the corporate and ECL tenants carry the Acme Group engagement.
    private fun seedWorkspace(tenantId: String, now: String): RhysWorkspaceState {
        // Builds the first stored workspace for a tenant. The authority policy and the identity
        // card are the same for every tenant. Eligible tenants also get one INGEST memory entry
        // per seeded opportunity. The derived views, apart from the forecast, start empty and
        // refresh replaces them before the workspace is saved or returned.
        val acme = RhysRevenueExecutiveService.isCorporateOrEclTenant(tenantId)
        // The maximum autonomous discount and the standard payment terms are not passed here, so
        // they come from the policy type's defaults. createProposal compares discounts against
        // that maximum.
        val policy = RhysRevenueAuthorityPolicy(
            autonomousLowRiskActions = listOf("qualify_opportunity", "update_pipeline_stage", "draft_internal_proposal", "record_commercial_memory", "commission_partner_executive_internally"),
            founderApprovalRequiredActions = listOf("send_external_proposal", "any_discount", "custom_payment_terms", "custom_legal_or_exclusivity_terms", "external_outreach"),
            prohibitedActions = listOf("mark_receivable_as_settled_cash", "invent_customer_commitments", "self_approve_discounts"),
            externalOutreachRule = "External outreach stays frozen; every outbound message needs explicit founder approval per contact.",
            updatedAt = now,
        )
        val contacts = if (!acme) emptyList() else listOf(
            RhysIndividualContactRecord(
                contactId = "contact-alex-morgan",
                fullName = "Alex Morgan",
                jobTitleOrRole = "Executive Sponsor",
                contactabilityStatus = "KNOWN_CONTACT_FOUNDER_GATED",
                verificationStatus = "VERIFIED_EXISTING_RECORD",
                relationshipRolesByOrganisation = mapOf(ACME_ORG_ID to listOf(RhysContactRole.CHAMPION, RhysContactRole.DECISION_MAKER)),
                sourceReference = "controlplane://tenants/${RhysRevenueExecutiveService.ACME_GROUP_TENANT_ID}",
                createdAt = now,
                updatedAt = now,
            ),
        )
        // The seeded opportunity is COMMITTED, with forecast category COMMITTED and a value of
        // 250000 minor, so it lands in the committed forecast sum and is chosen by the loop proof.
        // Its product is the assessment offer, which has no standard price, so a proposal for that
        // offer would be refused.
        val opps = if (!acme) emptyList() else listOf(
            RhysPipelineOpportunity(
                opportunityId = ACME_OPPORTUNITY_ID,
                organisationId = ACME_ORG_ID,
                organisationName = "Acme Group Limited",
                contactIds = listOf("contact-alex-morgan"),
                source = "founder",
                stage = RhysOpportunityStage.COMMITTED,
                productOfferKey = SOREN_ASSESSMENT_KEY,
                productOfferName = "SOREN AI Cyber Posture Assessment",
                valueMinor = 250_000L,
                nextAction = "Await CALDER settlement confirmation for invoice COLTER-INV-D46DD9FB4A8E1420 before any expansion offer",
                risks = listOf("Invoice released on credit and not yet settled"),
                blockers = emptyList(),
                decisionCriteria = listOf("Board-ready security findings"),
                competition = "Manual consultancy assessment",
                commercialNotes = "PO ACME-001; invoice COLTER-INV-D46DD9FB4A8E1420 NZ\$2,875.00 incl. GST (NZ\$2,500.00 + NZ\$375.00 GST), released on credit credit-release-acme-001.",
                activityHistory = emptyList(),
                approvals = emptyList(),
                outcome = "OPEN",
                qualification = RhysQualificationAssessment(
                    opportunityId = ACME_OPPORTUNITY_ID,
                    verdict = RhysQualificationVerdict.QUALIFY,
                    problemScoreAndEvidence = "Security governance baseline requested by the executive sponsor",
                    urgencyAssessment = "Committed by purchase order",
                    icpFitAssessment = "Matches the NZ/ANZ security governance ICP",
                    buyerAndAuthorityAssessment = "Executive sponsor signed PO ACME-001",
                    budgetAssessment = "NZ\$2,500.00 excl. GST committed",
                    timelineAssessment = "Delivery under way",
                    currentAlternative = "Manual consultancy assessment",
                    consequencesOfDoingNothing = "No board-ready security baseline",
                    implementationConstraints = "None recorded",
                    commercialViability = "Standard engagement, no discount",
                    evidenceStrength = "Signed purchase order and issued invoice",
                    overallRationale = "Committed customer engagement backed by a signed PO",
                    evaluatedAt = now,
                ),
                discovery = RhysDiscoveryState(
                    opportunityId = ACME_OPPORTUNITY_ID,
                    knownFacts = listOf("PO ACME-001 signed", "Invoice COLTER-INV-D46DD9FB4A8E1420 issued and unsettled"),
                    unknownFacts = listOf("Appetite for a CALDER CFO subscription"),
                    decisionCriticalUnknowns = listOf("Settlement date of COLTER-INV-D46DD9FB4A8E1420"),
                    optionalUnknowns = emptyList(),
                    nextBestDiscoveryAction = "Confirm settlement with CALDER, then founder-approved discovery with Alex Morgan",
                    updatedAt = now,
                ),
                forecastCategory = RhysForecastCategory.COMMITTED,
                createdAt = now,
                updatedAt = now,
            ),
        )
        // The organisation lists the seeded opportunity id, which lets withOpportunity keep its
        // current state and activity ids in step with later changes.
        val orgs = if (!acme) emptyList() else listOf(
            RhysBusinessOrganisationRecord(
                organisationId = ACME_ORG_ID,
                legalName = "Acme Group Limited",
                tradingName = "Acme Group",
                domain = "example.com",
                tenantId = RhysRevenueExecutiveService.ACME_GROUP_TENANT_ID,
                region = "New Zealand",
                country = "New Zealand",
                employeeSizeEstimate = "Not recorded",
                industry = "Critical Infrastructure, Fuel & Technical Services",
                source = "founder",
                independenceClassification = "INDEPENDENT_EXTERNAL_CUSTOMER",
                relationshipStatus = "ACTIVE_CUSTOMER",
                contractStatus = "PO_SIGNED",
                paymentState = "INVOICED_UNSETTLED",
                contactIds = listOf("contact-alex-morgan"),
                championContactId = "contact-alex-morgan",
                decisionMakerContactId = "contact-alex-morgan",
                productsOfInterest = listOf(SOREN_ASSESSMENT_KEY, "exec-calder"),
                commercialHistorySummary = listOf("PO ACME-001 for the SOREN assessment, invoiced and released on credit"),
                activityIds = emptyList(),
                opportunityIds = listOf(ACME_OPPORTUNITY_ID),
                currentOpportunityState = RhysOpportunityStage.COMMITTED.name,
                sourceReferences = listOf("PO ACME-001", "COLTER-INV-D46DD9FB4A8E1420"),
                createdAt = now,
                updatedAt = now,
            ),
        )
        // An empty, positional report that is never returned as is, because rhysWorkspace
        // refreshes a seed before using it.
        val placeholderPipeline = RhysPipelineIntelligenceReport(0, 0, 0, 0, 0L, null, "NZD", emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyMap(), 0, 0, 0, 0, null, "", emptyList(), now)
        // isCorporateColterTenant starts false, and refresh overwrites it from the control-plane
        // input.
        return RhysWorkspaceState(
            tenantId = tenantId,
            isCorporateColterTenant = false,
            identity = RhysExecutiveIdentityCard(
                primaryObjective = "Turn qualified demand into truthful, founder-governed revenue.",
                ownedResponsibilities = listOf("qualified_commercial_opportunities", "pipeline_progression", "commercial_discovery", "proposals_and_commercial_structuring", "sales_execution_and_closing"),
                nonOwnedBoundaries = mapOf(
                    "ARIA" to listOf("top_of_funnel_experimentation", "demand_generation_strategy"),
                    "EZRA" to listOf("public_brand_messaging", "social_publishing"),
                    "JUNO" to listOf("public_comment_threads", "non_commercial_community_relationships"),
                    "CALDER" to listOf("canonical_cash_recognition", "invoice_settlement_truth", "unit_economics_floor"),
                ),
                commercialOperatingChain = listOf("IDENTIFY", "QUALIFY", "DISCOVER", "PROPOSE", "FOUNDER_APPROVE", "COMMIT", "CALDER_SETTLEMENT"),
            ),
            commercialModel = RhysCanonicalCommercialModel(
                supportedRegions = emptyList(), supportedCurrencies = emptyList(), offers = emptyList(), targetIcps = emptyList(),
                qualificationRules = emptyList(), discountPolicySummary = "", dealAuthoritySummary = "", salesStagesOrdered = emptyList(),
                terminalStages = emptyList(), customerTypes = emptyList(), contractStatuses = emptyList(), paymentStates = emptyList(),
                calderMarginBaselineSummary = "", explicitMissingCommercialFacts = emptyList(),
                currentPayingOrCommittedCustomersCount = 0, activeProspectsCount = 0, designPartnersCount = 0,
            ),
            contacts = contacts,
            organisations = orgs,
            opportunities = opps,
            proposals = emptyList(),
            authorityPolicy = policy,
            memoryLedger = opps.map { memory(it, "INGEST", "${it.organisationName}: ${it.stage}", it.commercialNotes, "opportunity:${it.opportunityId}", now) },
            canonicalMemoryAnswers = emptyList(),
            pipelineIntelligence = placeholderPipeline,
            revenueForecast = buildForecast(opps, now),
            crossExecutiveExchanges = emptyList(),
            firstRealOpportunityProof = RhysOpportunityOperatingLoopProof("", "", "", "", "", "", "", "", 0, RhysForecastCategory.UNQUALIFIED, verifiedAt = now),
            followUpTasks = emptyList(),
            winLossLearnings = emptyList(),
            updatedAt = now,
        )
    }

    // ---- storage ----

    private fun save(tenantId: String, ws: RhysWorkspaceState, now: String) {
        // The whole workspace is serialized, derived views included, and handed to
        // DecisionStateSaver in one transaction, keyed by the tenant's decision id, with the
        // timestamp and instance id.
        val payload = json.encodeToString(RhysWorkspaceState.serializer(), ws)
        database.transaction(DecisionStateSaver(now, payload, decisionId(tenantId), tenantId, INSTANCE_ID))
    }

    // Writes one audit row per mutation. The payload is a JSON object of tenant, event type, actor
    // and time, and its hex-encoded SHA-256 digest is stored beside it.
    private fun recordAudit(tenantId: String, eventType: String, actorAccountId: String, now: String) {
        val payload = json.encodeToString(
            MapSerializer(String.serializer(), String.serializer()),
            mapOf("tenantId" to tenantId, "eventType" to eventType, "actorAccountId" to actorAccountId, "occurredAt" to now),
        )
        // Each digest byte becomes two lowercase hex characters, giving a 64-character hash of the
        // UTF-8 payload.
        val hash = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(StandardCharsets.UTF_8)).joinToString("") { "%02x".format(it) }
        // The event id is a fixed prefix plus the first twelve characters of a random UUID, and
        // use closes the statement. The aggregate id is the same decision id the workspace is
        // saved under, which ties audit rows to the workspace.
        database.transaction { conn ->
            conn.prepareStatement(
                """
                INSERT INTO commercial_audit_event (
                    event_id, tenant_id, event_type, aggregate_type, aggregate_id, payload_json, content_hash, occurred_at
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                """.trimIndent()
            ).use { ps ->
                ps.setString(1, "rhys-portal-aud-${UUID.randomUUID().toString().take(12)}")
                ps.setString(2, tenantId)
                ps.setString(3, eventType)
                ps.setString(4, "RHYS_PORTAL_WORKSPACE")
                ps.setString(5, decisionId(tenantId))
                ps.setString(6, payload)
                ps.setString(7, hash)
                ps.setString(8, now)
                ps.executeUpdate()
            }
        }
    }

    // Returns the trimmed id and fails with IllegalArgumentException when nothing remains.
    private fun requireTenant(tenantId: String): String = tenantId.trim().also { require(it.isNotEmpty()) { "tenantId must not be blank" } }

    // Built from the trimmed tenant id, so each tenant has its own stored workspace.
    private fun decisionId(tenantId: String) = "rhys-portal-ws-$tenantId"

    // Only the corporate flag is set. The id is lowercased before the comparison, so the ECL
    // tenant is excluded in any letter case.
    private fun defaultCpInput(tenantId: String) = LiveControlPlaneGrowthInput(
        isCorporateColterTenant = RhysRevenueExecutiveService.isCorporateOrEclTenant(tenantId) &&
            tenantId.trim().lowercase() != RhysRevenueExecutiveService.ECL_TENANT_ID,
    )

    // CLOSED_STAGES blocks requalification and stage changes. TERMINAL_STAGES adds DEFERRED and is
    // what the pipeline, forecast and proposal rules treat as no longer active.
    private companion object {
        const val INSTANCE_ID = "rhys-revenue-portal-state"
        // A whole percentage, applied to NZD proposal prices and quoted in the offers' tax text.
        const val NZ_GST_PCT = 15
        const val STALL_DAYS = 14L
        const val SOREN_ASSESSMENT_KEY = "soren-ai-cyber-posture-assessment"
        const val ACME_ORG_ID = "org-acme-group"
        const val ACME_OPPORTUNITY_ID = "opp-acme-group-001"
        // The lowercase ids accepted by commissionPartnerExecutive.
        val PARTNER_EXECUTIVES = setOf("calder", "aria", "ezra", "juno", "orion")
        val CLOSED_STAGES = setOf(RhysOpportunityStage.WON, RhysOpportunityStage.LOST, RhysOpportunityStage.DISQUALIFIED)
        val TERMINAL_STAGES = CLOSED_STAGES + RhysOpportunityStage.DEFERRED
        val FORECAST_EXPLANATIONS = mapOf(
            RhysForecastCategory.COMMITTED to "Signed commitment (PO or contract); not cash until CALDER confirms settlement.",
            RhysForecastCategory.BEST_CASE to "Proposal or negotiation stage.",
            RhysForecastCategory.PIPELINE to "Qualified and in discovery or solution design.",
            RhysForecastCategory.UNQUALIFIED to "Identified but not yet qualified.",
            RhysForecastCategory.CLOSED_WON to "Won.",
            RhysForecastCategory.OMITTED_TERMINAL to "Lost, disqualified or deferred; excluded from the forecast.",
        )
    }
}
