package app.host.commercial

import java.time.Instant
import java.util.UUID

class RhysRevenueExecutiveService(
    private val clock: () -> Instant
) {
    // Answers a free-text consultation from the tenant's revenue workspace and records the run.
@Synchronized
    fun consultRhys(tenantId: String, request: RhysConsultRequest, actorId: String, correlationId: String): RhysConsultResponse {
        val normalizedTenant = requireValidTenant(tenantId)
        val question = request.question.trim()
        // The blank check runs after trim, so a question of only whitespace is rejected before any
        // workspace is loaded or any run is recorded.
        if (question.isEmpty()) throw RhysRevenueValidationException("VALIDATION_ERROR", "Consultation question must not be blank")
        
        // Two time sources are used on purpose. Wall-clock millis measure the duration, while the
        // injected clock stamps the ISO start and end times, so tests can fix the timestamps.
        val startedAt = System.currentTimeMillis()
        val startedIso = clock().toString()
        val ws = workspace(normalizedTenant, request.dataMode, actorId, correlationId)
        // All keyword checks match substrings of this lowercased text, so "Risk", "RISK" and
        // "brisk" all match "risk".
        val qLower = question.lowercase()
        
        // Identify target context
        val targetAccount = request.accountId?.let { accId -> ws.accounts.find { account -> account.accountId == accId } }
            ?: if (qLower.contains("acme")) ws.accounts.find { account -> account.accountId == "acct-acme-group" || account.displayName.lowercase().contains("acme") } else null
            
        // Opportunity resolution tries three sources in turn: an explicit id, then the first
        // opportunity on the resolved account, then the first open opportunity. It stays null only
        // when none of these exist. An unknown explicit id falls through to the next source rather
        // than failing.
        val targetOpportunity = request.opportunityId?.let { oppId -> ws.opportunities.find { opp -> opp.opportunityId == oppId } }
            ?: targetAccount?.let { acct -> ws.opportunities.find { opp -> opp.accountId == acct.accountId } }
            ?: ws.opportunities.firstOrNull { opportunity -> !opportunity.stage.isClosed }

        // Closed-stage opportunities are left out of every count and listing below, even though
        // the forecast totals come from the workspace snapshot as they stand.
        val openOpportunities = ws.opportunities.filter { !it.stage.isClosed }
        val openSignals = ws.signals.filter { it.status == "OPEN" }
        val openActions = ws.nextBestActions.filter { it.status == "OPEN" }
        
        val factLines = mutableListOf<String>()
        val inferenceLines = mutableListOf<String>()
        val recommendationLines = mutableListOf<String>()
        // A set keeps each evidence reference once even when several branches or signals add the
        // same one. Kotlin's default mutableSetOf keeps insertion order, so references are listed
        // in the order first seen.
        val refs = mutableSetOf<String>()
        
        // Baseline fact summary
        factLines.add("Data Mode: ${ws.dataMode.name} (${ws.excludedSyntheticRecordsCount} synthetic/test records excluded from live view).")
        factLines.add("Verified Contracted Revenue: ${formatMinorNzd(ws.forecast.verifiedContractedRevenueMinor)} | Invoiced: ${formatMinorNzd(ws.forecast.invoicedRevenueMinor)} | Collected: ${formatMinorNzd(ws.forecast.collectedRevenueMinor)}.")
        factLines.add("Active Pipeline: ${openOpportunities.size} open opportunity(ies) totalling ${formatMinorNzd(ws.forecast.unweightedPipelineMinor)} unweighted (${formatMinorNzd(ws.forecast.weightedPipelineMinor)} probability-weighted, ${formatMinorNzd(ws.forecast.committedPipelineMinor)} committed).")
        // The forecast reference is always added first, whatever branch runs later.
        refs.add("forecast:${ws.forecast.snapshotId}")

        // Every branch of the when below assigns a title, so it is never empty once that block
        // finishes.
        var answerTitle = ""
        
        // Intent responder based on keywords or targeted context
        when {
            // Branches are checked in order and only the first match runs. A question such as
            // "acme risk" gets the Acme brief, not the stall diagnosis. Reorder these with care.
            qLower.contains("acme") || targetAccount?.accountId == "acct-acme-group" -> {
                answerTitle = "Acme Group Commercial Readiness & Next-Best-Action Brief"
                val acmeBrief = ws.eclGroupBrief
                factLines.addAll(acmeBrief.verifiedCommercialFacts)
                inferenceLines.addAll(acmeBrief.strategicInferences)
                recommendationLines.addAll(acmeBrief.recommendedNextActions)
                refs.add("account:${acmeBrief.accountId}")
            }
            qLower.contains("stalled") || qLower.contains("risk") || qLower.contains("bottleneck") -> {
                answerTitle = "Pipeline Bottleneck, Stall & Revenue Risk Diagnosis"
                val stallSignals = openSignals.filter { 
                    it.signalType == RhysRevenueSignalType.STALLED_OPPORTUNITY ||
                    it.signalType == RhysRevenueSignalType.MISSING_NEXT_STEP ||
                    it.signalType == RhysRevenueSignalType.NO_ECONOMIC_BUYER_IDENTIFIED ||
                    it.signalType == RhysRevenueSignalType.SINGLE_THREADED_DEAL ||
                    it.signalType == RhysRevenueSignalType.ASSESSMENT_COMPLETE_NO_FOLLOWUP_OFFER
                }
                // When no stall-type signal is open, the count of all open signals is still
                // reported, so this section is never empty.
                if (stallSignals.isEmpty()) {
                    factLines.add("Open revenue risk signals: ${openSignals.size} total across ${openOpportunities.size} active opportunities.")
                    inferenceLines.add("No critical stall signals are currently firing, but maintaining explicit next-step dates and multi-threading remains essential.")
                } else {
                    stallSignals.forEach { sig ->
                        factLines.add("[${sig.signalType.name} | ${sig.severity.name}] ${sig.title}: ${sig.summary}")
                        refs.add("signal:${sig.signalId}")
                        sig.evidenceRefs.forEach { evRef -> refs.add(evRef) }
                    }
                    // Each signal type is named once, however many signals share it. For example,
                    // two STALLED_OPPORTUNITY signals and one MISSING_NEXT_STEP signal give
                    // "STALLED_OPPORTUNITY, MISSING_NEXT_STEP".
                    inferenceLines.add("Primary conversion bottlenecks are driven by ${stallSignals.map { sign -> sign.signalType.name }.distinct().joinToString(", ")} affecting ${formatMinorNzd(ws.forecast.atRiskRevenueMinor)} in active pipeline.")
                }
                // Provide actionable recommendations
                openActions.take(3).forEach { act ->
                    recommendationLines.add("[Rank #${act.priorityRank} | ${act.urgency.name}] ${act.title} - ${act.suggestedMessageOrStep} (Owner: ${act.recommendedOwner}, Approval required: ${act.approvalRequired})")
                    refs.add("action:${act.actionId}")
                }
            }
            qLower.contains("proposal") || qLower.contains("quote") || qLower.contains("draft") -> {
                answerTitle = "Proposal & Commercial Offer Readiness Summary"
                // The target can come from the fallback chain above, so a question with no ids can
                // still pick the first open opportunity here.
                if (targetOpportunity != null) {
                    val offer = offerByKey(targetOpportunity.recommendedOfferKey)
                    factLines.add("Target Opportunity: ${targetOpportunity.name} (${targetOpportunity.opportunityId}) for ${targetOpportunity.accountName} at stage ${targetOpportunity.stage.displayLabel}, valued at ${formatMinorNzd(targetOpportunity.amountMinor)} (${offer.displayName}).")
                    refs.add("opportunity:${targetOpportunity.opportunityId}")
                    
                    val existingProposals = ws.proposals.filter { it.opportunityId == targetOpportunity.opportunityId }
                    // Every proposal for the target opportunity is listed, whatever its status.
                    if (existingProposals.isEmpty()) {
                        factLines.add("No proposal has been drafted yet for ${targetOpportunity.opportunityId}.")
                    } else {
                        existingProposals.forEach { prop ->
                            factLines.add("Proposal ${prop.proposalId}: status=${prop.status.name}, totalExclGst=${formatMinorNzd(prop.totalExclGstMinor)}, discount=${prop.discountPct}%, approvalRequired=${prop.approvalRequired}.")
                            refs.add("proposal:${prop.proposalId}")
                        }
                    }
                    inferenceLines.add("Standard offer ${offer.displayName} is priced at ${formatMinorNzd(offer.standardPriceMinor)}/${offer.billingInterval.lowercase()} excl. GST (${formatMinorNzd(offer.nzPriceInclGstMinor)} incl. 15% NZ GST). Any discount > 0% or external send requires Founder approval.")
                    recommendationLines.add("Prepare internal DRAFT proposal for ${targetOpportunity.name} using canonical ${offer.offerKey} pricing and submit for Founder approval before sending.")
                } else {
                    factLines.add("Proposals on record: ${ws.proposals.size} (${ws.proposals.count { it.status == RhysProposalStatus.DRAFT }} draft, ${ws.proposals.count { it.status == RhysProposalStatus.SENT }} sent).")
                    inferenceLines.add("Select an active opportunity to generate a tailored proposal summary grounded in canonical COLTER pricing.")
                    recommendationLines.add("Create or select a qualified opportunity before drafting a customer proposal.")
                }
            }
            qLower.contains("expansion") || qLower.contains("upsell") || qLower.contains("cross-sell") || qLower.contains("renewal") -> {
                answerTitle = "Account Expansion & Post-Assessment Conversion Analysis"
                // An account qualifies if any one of the three conditions holds. A potential of
                // exactly zero counts as no potential.
                val expansionAccounts = ws.accounts.filter { it.hasCompletedAssessment || it.activeExecutiveSubscriptions.isNotEmpty() || (it.expansionPotentialMinor > 0) }
                if (expansionAccounts.isEmpty()) {
                    factLines.add("Currently 0 accounts have completed assessments or active subscriptions marked for expansion.")
                } else {
                    expansionAccounts.forEach { acct ->
                        factLines.add("Account ${acct.displayName} (${acct.accountId}): footprint='${acct.currentFootprintSummary}', completedAssessment=${acct.hasCompletedAssessment}, expansionPotential=${formatMinorNzd(acct.expansionPotentialMinor)}.")
                        refs.add("account:${acct.accountId}")
                    }
                }
                inferenceLines.add("Accounts that complete a SOREN Cyber Posture Assessment have immediate commercial fit for SOREN M365 Hardening (NZ\$6,500 one-off) plus recurring SOREN + CALDER + RHYS executive subscriptions (NZ\$299/mo excl. GST each).")
                // With no qualifying accounts, the joined names are empty and the fixed name is
                // used instead, so the sentence always names an account.
                recommendationLines.add("Prioritize post-assessment conversion and multi-executive expansion on verified accounts (${expansionAccounts.joinToString { acct -> acct.displayName }.ifEmpty { "Acme Group" }}).")
            }
            qLower.contains("verified") || qLower.contains("forecast") || qLower.contains("pipeline") -> {
                answerTitle = "Verified Revenue vs Pipeline & Forecast Breakdown"
                // This lists every open opportunity without a cap, unlike the default branch,
                // which takes four.
                openOpportunities.forEach { opp ->
                    factLines.add("Opportunity ${opp.name} (${opp.opportunityId}) - Account: ${opp.accountName}, Stage: ${opp.stage.displayLabel} (${opp.probabilityPct}%), Value: ${formatMinorNzd(opp.amountMinor)} (Weighted: ${formatMinorNzd(opp.weightedAmountMinor)}), Next Step: ${opp.nextStep ?: "NONE"}.")
                    refs.add("opportunity:${opp.opportunityId}")
                }
                // The forecast assumptions may be empty. In that case the default inference below
                // fills this section.
                inferenceLines.addAll(ws.forecast.assumptions)
                openActions.take(3).forEach { act ->
                    recommendationLines.add("[Rank #${act.priorityRank} | ${act.urgency.name}] ${act.title}: ${act.suggestedMessageOrStep}")
                    refs.add("action:${act.actionId}")
                }
            }
            else -> {
                answerTitle = "RHYS Chief Revenue Officer Commercial Assessment"
                openOpportunities.take(4).forEach { opp ->
                    factLines.add("Opportunity ${opp.name} (${opp.opportunityId}) for ${opp.accountName}: stage=${opp.stage.displayLabel}, amount=${formatMinorNzd(opp.amountMinor)}, qualScore=${opp.qualificationScore}/100, riskScore=${opp.riskScore}/100.")
                    refs.add("opportunity:${opp.opportunityId}")
                }
                inferenceLines.add("Pipeline health depends on advancing ${openOpportunities.size} open opportunity(ies) while resolving ${openSignals.size} active revenue risk signal(s) without conflating pipeline with verified revenue.")
                openActions.take(3).forEach { act ->
                    recommendationLines.add("[Rank #${act.priorityRank} | ${act.urgency.name}] ${act.title} - ${act.whyNow} Suggested step: ${act.suggestedMessageOrStep}")
                    refs.add("action:${act.actionId}")
                }
            }
        }

        // These defaults make sure each of the three markdown sections has at least one bullet,
        // whatever the branch added.
        if (inferenceLines.isEmpty()) {
            inferenceLines.add("Commercial progression requires verified economic buyer alignment, dated next steps on every active deal, and strict separation between pipeline estimates and recognized revenue.")
        }
        if (recommendationLines.isEmpty()) {
            recommendationLines.add("Review the top ranked Next-Best-Actions in the RHYS Revenue Cockpit and approve any outbound commercial proposals before customer transmission.")
        }

        // Compile markdown string
        val sb = StringBuilder()
        // The section order is fixed: fact, inference, recommendation, then evidence. The
        // grounding, analysis and action lists in the response follow the same split.
        sb.appendLine("### $answerTitle")
        sb.appendLine()
        sb.appendLine("**FACT: (Verified Commercial State - ${ws.dataMode.name} Mode)**")
        factLines.forEach { sb.appendLine("- $it") }
        sb.appendLine()
        sb.appendLine("**INFERENCE: (Deterministic Revenue & Risk Analysis)**")
        inferenceLines.forEach { sb.appendLine("- $it") }
        sb.appendLine()
        sb.appendLine("**RECOMMENDATION: (Ranked Next-Best-Actions & Governance)**")
        recommendationLines.forEach { sb.appendLine("- $it") }
        sb.appendLine()
        sb.appendLine("_Evidence References: ${refs.joinToString(", ")}_")
        
        // trim drops the trailing newline left by the last appendLine.
        val markdown = sb.toString().trim()
        val completedIso = clock().toString()
        // The duration is floored at 1 ms, so a run finishing within the same millisecond never
        // records zero. It also stays positive if the wall clock steps backwards.
        val durationMs = maxOf(1L, System.currentTimeMillis() - startedAt)
        
        // The run is saved before the response is built. If saving throws, the caller gets no
        // answer even though the whole text was composed. The run id keeps only the first 8
        // characters of a random UUID.
        saveExecutiveRun(RhysExecutiveRunRecord(
            runId = "run-${UUID.randomUUID().toString().take(8)}",
            tenantId = normalizedTenant,
            runType = "CONSULTATION",
            dataMode = request.dataMode,
            accountsScanned = ws.accounts.size,
            opportunitiesScanned = ws.opportunities.size,
            signalsRaised = ws.signals.size,
            actionsGenerated = recommendationLines.size,
            approvalsCreated = openActions.count { it.approvalRequired },
            status = "SUCCEEDED",
            durationMs = durationMs,
            correlationId = correlationId,
            triggeredBy = actorId.ifBlank { "founder" },
            summaryText = "Answered consultation: ${question.take(80)}",
            createdAt = startedIso,
            completedAt = completedIso
        ))

        // The question is returned trimmed, as it was matched. The evidence references are copied
        // into a list in first-seen order.
        return RhysConsultResponse(
            tenantId = normalizedTenant,
            dataMode = request.dataMode,
            question = question,
            answerTitle = answerTitle,
            grounding = factLines,
            analysis = inferenceLines,
            recommendedActions = recommendationLines,
            formattedAnswer = markdown,
            evidenceRefs = refs.toList(),
            relevantSignals = openActions.take(5),
            generatedAt = completedIso
        )
    }

}
