package app.host.commercial

class RhysRevenueExecutiveService(
    private val offerCatalogue: List<RhysCommercialOfferDefinition>
) {

    // ---------------------------------------------------------------------------------------------
    // Signal & Next-Best-Action Recompute Engine (Deterministic Baseline)
    // ---------------------------------------------------------------------------------------------

    private fun recomputeSignalsAndActionsInternal(tenantId: String, dataMode: RhysDataMode, actorId: String, nowIso: String) {
        val accounts = loadAccounts(tenantId)
        val contacts = loadContacts(tenantId)
        val leads = loadLeads(tenantId)
        val opportunities = loadOpportunities(tenantId)
        val proposals = loadProposals(tenantId)
        // Existing actions are indexed by id so that each regenerated action can carry over its
        // approval status, approver, status and creation time. Action ids are derived
        // deterministically from the account, opportunity or proposal id, so a recompute matches
        // the same entity to the same stored action.
        val existingActions = loadActions(tenantId).associateBy { it.actionId }

        val generatedSignals = mutableListOf<RhysRevenueSignal>()
        val generatedActions = mutableListOf<RhysNextBestAction>()
        // An unparseable timestamp falls back to the current system instant instead of failing, so
        // the renewal, stall and expiry checks below still run, but against wall-clock time.
        val nowInstant = runCatching { java.time.Instant.parse(nowIso) }.getOrElse { java.time.Instant.now() }

        // 1. Account-level deterministic scanning
        for (acct in accounts) {
            // Only open opportunities are considered. The first one, in load order, becomes the
            // target for the assessment follow-up.
            val acctOpps = opportunities.filter { it.accountId == acct.accountId && !it.stage.isClosed }
            val acctContacts = contacts.filter { it.accountId == acct.accountId }
            val acctProposals = proposals.filter { it.accountId == acct.accountId }

            // Signal: ASSESSMENT_COMPLETE_NO_FOLLOWUP_OFFER
            if (acct.hasCompletedAssessment) {
                // A proposal counts as sent once it has reached approved-to-send, sent or
                // accepted. Drafts, and any other status, still leave the follow-up signal raised.
                val hasAnyProposalSent = acctProposals.any {
                    it.status == RhysProposalStatus.APPROVED_TO_SEND ||
                    it.status == RhysProposalStatus.SENT ||
                    it.status == RhysProposalStatus.ACCEPTED
                }
                if (!hasAnyProposalSent) {
                    val sigId = "sig-assess-${acct.accountId}"
                    val targetOpp = acctOpps.firstOrNull()
                    generatedSignals.add(
                        RhysRevenueSignal(
                            signalId = sigId,
                            tenantId = tenantId,
                            accountId = acct.accountId,
                            accountName = acct.displayName,
                            opportunityId = targetOpp?.opportunityId,
                            opportunityName = targetOpp?.name,
                            proposalId = null,
                            signalType = RhysRevenueSignalType.ASSESSMENT_COMPLETE_NO_FOLLOWUP_OFFER,
                            severity = RhysSignalSeverity.HIGH,
                            title = "${acct.displayName}: Assessment context ready without sent follow-up commercial offer",
                            narrative = "${acct.displayName} has cybersecurity assessment context established, but no approved follow-up remediation or executive subscription proposal has been sent.",
                            evidenceRefs = listOfNotNull("account:${acct.accountId}", targetOpp?.let { "opportunity:${it.opportunityId}" }),
                            recommendedNextAction = "SHAPE_POST_ASSESSMENT_PROPOSAL",
                            resolvedBy = null,
                            dataClassification = acct.dataClassification,
                            createdAt = nowIso,
                            resolvedAt = null
                        )
                    )

                    val actId = "act-assess-${acct.accountId}"
                    val prev = existingActions[actId]
                    generatedActions.add(
                        RhysNextBestAction(
                            actionId = actId,
                            tenantId = tenantId,
                            accountId = acct.accountId,
                            accountName = acct.displayName,
                            opportunityId = targetOpp?.opportunityId,
                            opportunityName = targetOpp?.name,
                            relatedSignalId = sigId,
                            title = "Prepare & review post-assessment commercial proposal for ${acct.displayName}",
                            actionType = "SHAPE_POST_ASSESSMENT_PROPOSAL",
                            urgency = RhysActionUrgency.IMMEDIATE,
                            priority = 1,
                            expectedImpactMinor = targetOpp?.amountMinor ?: 650000L,
                            currency = acct.currency,
                            confidence = 0.86,
                            evidenceRefs = listOfNotNull("account:${acct.accountId}", "signal:$sigId", targetOpp?.let { "opportunity:${it.opportunityId}" }),
                            reasoning = "Post-assessment conversion window is highest immediately after findings review; delaying follow-up increases stall risk.",
                            dueOwner = "Founder / RHYS",
                            proposedMessage = "Review SOREN M365 Hardening (NZ$6,500 one-off) + SOREN/CALDER Executive subscription proposal draft and approve for transmission to ${acctContacts.firstOrNull()?.fullName ?: acct.displayName}.",
                            canAutoExecute = true,
                            approvalStatus = prev?.approvalStatus ?: "PENDING_FOUNDER_APPROVAL",
                            approvedBy = prev?.approvedBy,
                            status = prev?.status ?: "OPEN",
                            dataClassification = acct.dataClassification,
                            createdAt = prev?.createdAt ?: nowIso,
                            updatedAt = nowIso
                        )
                    )
                }
            }

            // Signal: HIGH_INTENT_UNCONTACTED_ACCOUNT (Readiness >= 80, no recorded contact timestamp)
            val hasRecentContact = acctContacts.any { it.lastContactedAt?.isNotBlank() == true }
            // The isEmpty check is already covered by hasRecentContact, which is false when there
            // are no contacts. A contact counts as contacted when it has any non-blank timestamp,
            // whatever its age.
            if (acct.readinessScore >= 80 && (!hasRecentContact || acctContacts.isEmpty())) {
                val sigId = "sig-uncontacted-${acct.accountId}"
                generatedSignals.add(
                    RhysRevenueSignal(
                        signalId = sigId,
                        tenantId = tenantId,
                        accountId = acct.accountId,
                        accountName = acct.displayName,
                        opportunityId = null,
                        opportunityName = null,
                        proposalId = null,
                        signalType = RhysRevenueSignalType.HIGH_INTENT_UNCONTACTED_ACCOUNT,
                        severity = RhysSignalSeverity.HIGH,
                        title = "${acct.displayName}: High-readiness account (${acct.readinessScore}/100) has no logged stakeholder outreach",
                        narrative = "${acct.displayName} scores ${acct.readinessScore}/100 on commercial readiness and ${acct.icpFitScore}/100 on ICP fit, but has no recent stakeholder contact timestamp recorded.",
                        evidenceRefs = listOf("account:${acct.accountId}"),
                        recommendedNextAction = "INITIATE_EXECUTIVE_OUTREACH",
                        resolvedBy = null,
                        dataClassification = acct.dataClassification,
                        createdAt = nowIso,
                        resolvedAt = null
                    )
                )

                val actId = "act-outreach-${acct.accountId}"
                val prev = existingActions[actId]
                generatedActions.add(
                    RhysNextBestAction(
                        actionId = actId,
                        tenantId = tenantId,
                        accountId = acct.accountId,
                        accountName = acct.displayName,
                        opportunityId = null,
                        opportunityName = null,
                        relatedSignalId = sigId,
                        title = "Schedule executive discovery outreach with ${acct.displayName}",
                        actionType = "INITIATE_EXECUTIVE_OUTREACH",
                        urgency = RhysActionUrgency.IMMEDIATE,
                        priority = 2,
                        expectedImpactMinor = maxOf(29900, acct.expansionPotentialMinor),
                        currency = acct.currency,
                        confidence = 0.82,
                        evidenceRefs = listOf("account:${acct.accountId}", "signal:$sigId"),
                        reasoning = "High-intent commercial accounts decay rapidly without direct executive engagement within 48 hours.",
                        dueOwner = "Founder",
                        proposedMessage = "Send founder-approved introductory brief positioning ${offerCatalogue.first().displayName} and request a 25-minute commercial discovery call.",
                        canAutoExecute = true,
                        approvalStatus = prev?.approvalStatus ?: "PENDING_FOUNDER_APPROVAL",
                        approvedBy = prev?.approvedBy,
                        status = prev?.status ?: "OPEN",
                        dataClassification = acct.dataClassification,
                        createdAt = prev?.createdAt ?: nowIso,
                        updatedAt = nowIso
                    )
                )
            }

            // Signal: EXPANSION_READY_ACCOUNT (Expansion potential with a completed assessment or active subscriptions)
            if (acct.expansionPotentialMinor > 0 && (acct.hasCompletedAssessment || acct.activeExecutiveSubscriptions.isNotEmpty())) {
                // This rule raises a signal with no paired action, so it does not appear in the
                // ranked action list.
                val sigId = "sig-expand-${acct.accountId}"
                generatedSignals.add(
                    RhysRevenueSignal(
                        signalId = sigId,
                        tenantId = tenantId,
                        accountId = acct.accountId,
                        accountName = acct.displayName,
                        opportunityId = null,
                        opportunityName = null,
                        proposalId = null,
                        signalType = RhysRevenueSignalType.EXPANSION_READY_ACCOUNT,
                        severity = RhysSignalSeverity.MEDIUM,
                        title = "${acct.displayName}: Expansion opportunity (${formatMinorNzd(acct.expansionPotentialMinor)}) identified",
                        narrative = "${acct.displayName} is eligible for multi-executive expansion (CALDER CFO, RHYS CRO, SOREN CSO) based on current footprint.",
                        evidenceRefs = listOf("account:${acct.accountId}"),
                        recommendedNextAction = "PROPOSE_MULTI_EXECUTIVE_EXPANSION",
                        resolvedBy = null,
                        dataClassification = acct.dataClassification,
                        createdAt = nowIso,
                        resolvedAt = null
                    )
                )
            }

            // Signal: RENEWAL_AT_RISK (Renewal within 45 days with cool, at-risk or neutral relationship warmth)
            val contractRenewalDate = acct.contractRenewalDate
            if (!contractRenewalDate.isNullOrBlank()) {
                val daysToRenewal = runCatching {
                    // The renewal date is parsed as an ISO date with a midnight UTC suffix
                    // appended. A value that already carries a time part therefore fails to parse
                    // and takes the 90-day default, which sits outside the 0..45 window and raises
                    // no signal.
                    java.time.Duration.between(nowInstant, java.time.Instant.parse("${acct.contractRenewalDate}T00:00:00Z")).toDays()
                }.getOrDefault(90L)

                // Days are counted by whole-day truncation of the duration. A renewal that is
                // already past gives a negative count and is excluded, so only renewals from today
                // through 45 days ahead qualify. Warmth matching is case-insensitive.
                if (daysToRenewal in 0..45 && acct.relationshipWarmth.uppercase() in setOf("COOL", "AT_RISK", "NEUTRAL")) {
                    val sigId = "sig-renewal-${acct.accountId}"
                    generatedSignals.add(
                        RhysRevenueSignal(
                            signalId = sigId,
                            tenantId = tenantId,
                            accountId = acct.accountId,
                            accountName = acct.displayName,
                            opportunityId = null,
                            opportunityName = null,
                            proposalId = null,
                            signalType = RhysRevenueSignalType.RENEWAL_AT_RISK,
                            severity = RhysSignalSeverity.CRITICAL,
                            title = "${acct.displayName}: Renewal within $daysToRenewal days with ${acct.relationshipWarmth} relationship warmth",
                            narrative = "Contract renewal on ${acct.contractRenewalDate} requires immediate executive value review.",
                            evidenceRefs = listOf("account:${acct.accountId}"),
                            recommendedNextAction = "EXECUTE_RENEWAL_VALUE_REVIEW",
                            resolvedBy = null,
                            dataClassification = acct.dataClassification,
                            createdAt = nowIso,
                            resolvedAt = null
                        )
                    )
                }
            }
        }

        // 2. Inbound Lead Scanning
        for (lead in leads) {
            // This rule reuses the HIGH_INTENT_UNCONTACTED_ACCOUNT type with MEDIUM severity. Its
            // ids are keyed by lead id, so they never collide with the account-keyed signal of the
            // same type.
            if (lead.status == "OPEN" && lead.qualificationScore >= 75 && lead.convertedOpportunityId == null) {
                val sigId = "sig-lead-${lead.leadId}"
                generatedSignals.add(
                    RhysRevenueSignal(
                        signalId = sigId,
                        tenantId = tenantId,
                        accountId = lead.accountId,
                        accountName = lead.companyName,
                        opportunityId = null,
                        opportunityName = null,
                        proposalId = null,
                        signalType = RhysRevenueSignalType.HIGH_INTENT_UNCONTACTED_ACCOUNT,
                        severity = RhysSignalSeverity.MEDIUM,
                        title = "Qualified inbound lead (${lead.companyName}, score ${lead.qualificationScore}) awaiting opportunity conversion",
                        narrative = "Lead ${lead.leadId} from ${lead.sourceChannel} (${lead.intentSignal}) matches ${lead.recommendedOfferKey}.",
                        evidenceRefs = listOf("lead:${lead.leadId}"),
                        recommendedNextAction = "CONVERT_LEAD_TO_OPPORTUNITY",
                        resolvedBy = null,
                        dataClassification = lead.dataClassification,
                        createdAt = nowIso,
                        resolvedAt = null
                    )
                )
            }
        }

        // 3. Opportunity Lifecycle & Risk Scanning
        for (opp in opportunities) {
            // Closed opportunities are skipped entirely. Contacts are matched by account, so every
            // open opportunity on an account shares the same contact list.
            if (opp.stage.isClosed) continue

            val oppContacts = contacts.filter { it.accountId == opp.accountId }
            val oppProposals = proposals.filter { it.opportunityId == opp.opportunityId }

            // Signal: STALLED_OPPORTUNITY (>= 14 days in current stage or >= 10 days since last activity)
            val daysInStage = runCatching { java.time.Duration.between(java.time.Instant.parse(opp.stageEnteredAt), nowInstant).toDays() }.getOrDefault(0L)
            val daysSinceActivity = runCatching { java.time.Duration.between(java.time.Instant.parse(opp.lastActivityAt), nowInstant).toDays() }.getOrDefault(0L)

            // Either threshold is enough to raise the signal: 14 days in the stage, or 10 days
            // without activity. The severity, however, depends only on time in stage. For example,
            // 5 days in stage with 12 idle days gives HIGH, while 21 or more days in stage gives
            // CRITICAL.
            if (daysInStage >= 14 || daysSinceActivity >= 10) {
                val sigId = "sig-stalled-${opp.opportunityId}"
                val severity = if (daysInStage >= 21) RhysSignalSeverity.CRITICAL else RhysSignalSeverity.HIGH
                generatedSignals.add(
                    RhysRevenueSignal(
                        signalId = sigId,
                        tenantId = tenantId,
                        accountId = opp.accountId,
                        accountName = opp.accountName,
                        opportunityId = opp.opportunityId,
                        opportunityName = opp.name,
                        proposalId = null,
                        signalType = RhysRevenueSignalType.STALLED_OPPORTUNITY,
                        severity = severity,
                        title = "${opp.name}: Stalled in ${opp.stage.displayLabel} (${maxOf(daysInStage, daysSinceActivity)} days without stage progression)",
                        narrative = "Opportunity ${opp.opportunityId} (${formatMinorNzd(opp.amountMinor)}) has been in ${opp.stage.displayLabel} since ${opp.stageEnteredAt.take(10)}.",
                        evidenceRefs = listOf("opportunity:${opp.opportunityId}", "account:${opp.accountId}"),
                        recommendedNextAction = "RE_ENGAGE_STALLED_OPPORTUNITY",
                        resolvedBy = null,
                        dataClassification = opp.dataClassification,
                        createdAt = nowIso,
                        resolvedAt = null
                    )
                )

                val actId = "act-stalled-${opp.opportunityId}"
                val prev = existingActions[actId]
                generatedActions.add(
                    RhysNextBestAction(
                        actionId = actId,
                        tenantId = tenantId,
                        accountId = opp.accountId,
                        accountName = opp.accountName,
                        opportunityId = opp.opportunityId,
                        opportunityName = opp.name,
                        relatedSignalId = sigId,
                        title = "Unblock stalled opportunity: ${opp.name}",
                        actionType = "RE_ENGAGE_STALLED_OPPORTUNITY",
                        urgency = RhysActionUrgency.IMMEDIATE,
                        priority = 1,
                        expectedImpactMinor = opp.amountMinor,
                        currency = opp.currency,
                        confidence = 0.84,
                        evidenceRefs = listOf("opportunity:${opp.opportunityId}", "signal:$sigId"),
                        reasoning = "Deal has remained in ${opp.stage.displayLabel} for ${maxOf(daysInStage, daysSinceActivity)} days; win probability drops sharply after 14 days of inactivity.",
                        dueOwner = opp.ownerId,
                        proposedMessage = "Deliver concise commercial value recap for ${opp.recommendedOfferName} and propose a concrete decision checkpoint this week.",
                        canAutoExecute = true,
                        approvalStatus = prev?.approvalStatus ?: "PENDING_FOUNDER_APPROVAL",
                        approvedBy = prev?.approvedBy,
                        status = prev?.status ?: "OPEN",
                        dataClassification = opp.dataClassification,
                        createdAt = prev?.createdAt ?: nowIso,
                        updatedAt = nowIso
                    )
                )
            }

            // Signal: MISSING_NEXT_STEP
            if (opp.nextStep.isNullOrBlank()) {
                val sigId = "sig-nextstep-${opp.opportunityId}"
                generatedSignals.add(
                    RhysRevenueSignal(
                        signalId = sigId,
                        tenantId = tenantId,
                        accountId = opp.accountId,
                        accountName = opp.accountName,
                        opportunityId = opp.opportunityId,
                        opportunityName = opp.name,
                        proposalId = null,
                        signalType = RhysRevenueSignalType.MISSING_NEXT_STEP,
                        severity = RhysSignalSeverity.HIGH,
                        title = "${opp.name}: Missing concrete next step",
                        narrative = "Active opportunity ${opp.opportunityId} in ${opp.stage.displayLabel} has no committed next step or target date.",
                        evidenceRefs = listOf("opportunity:${opp.opportunityId}"),
                        recommendedNextAction = "DEFINE_COMMITTED_NEXT_STEP",
                        resolvedBy = null,
                        dataClassification = opp.dataClassification,
                        createdAt = nowIso,
                        resolvedAt = null
                    )
                )

                val actId = "act-nextstep-${opp.opportunityId}"
                val prev = existingActions[actId]
                generatedActions.add(
                    RhysNextBestAction(
                        actionId = actId,
                        tenantId = tenantId,
                        accountId = opp.accountId,
                        accountName = opp.accountName,
                        opportunityId = opp.opportunityId,
                        opportunityName = opp.name,
                        relatedSignalId = sigId,
                        title = "Lock dated next step on ${opp.name}",
                        actionType = "DEFINE_COMMITTED_NEXT_STEP",
                        urgency = RhysActionUrgency.THIS_WEEK,
                        priority = 2,
                        expectedImpactMinor = opp.weightedAmountMinor,
                        currency = opp.currency,
                        confidence = 0.90,
                        evidenceRefs = listOf("opportunity:${opp.opportunityId}", "signal:$sigId"),
                        reasoning = "Opportunities without a mutually agreed next step have >2x slippage risk.",
                        dueOwner = opp.ownerId,
                        proposedMessage = "Set a specific next step and due date on ${opp.opportunityId} aligned with ${opp.stage.displayLabel} exit criteria: ${opp.stage.exitCriteria.firstOrNull() ?: ""}.",
                        canAutoExecute = false,
                        approvalStatus = "NOT_REQUIRED",
                        approvedBy = prev?.approvedBy,
                        status = prev?.status ?: "OPEN",
                        dataClassification = opp.dataClassification,
                        createdAt = prev?.createdAt ?: nowIso,
                        updatedAt = nowIso
                    )
                )
            }

            // Signal: SINGLE_THREADED_DEAL (Stage >= Discovery Active, <= 1 contact)
            if (oppContacts.size <= 1 && opp.stage.orderIndex >= RhysPipelineStage.DISCOVERY_ACTIVE.orderIndex) {
                val sigId = "sig-singlethread-${opp.opportunityId}"
                generatedSignals.add(
                    RhysRevenueSignal(
                        signalId = sigId,
                        tenantId = tenantId,
                        accountId = opp.accountId,
                        accountName = opp.accountName,
                        opportunityId = opp.opportunityId,
                        opportunityName = opp.name,
                        proposalId = null,
                        signalType = RhysRevenueSignalType.SINGLE_THREADED_DEAL,
                        severity = RhysSignalSeverity.MEDIUM,
                        title = "${opp.name}: Single-threaded stakeholder coverage (${oppContacts.size} contact)",
                        narrative = "Opportunity ${opp.opportunityId} relies on ${oppContacts.firstOrNull()?.fullName ?: "a single contact"} without secondary technical or financial stakeholder coverage.",
                        evidenceRefs = listOf("opportunity:${opp.opportunityId}", "account:${opp.accountId}"),
                        recommendedNextAction = "MULTI_THREAD_STAKEHOLDERS",
                        resolvedBy = null,
                        dataClassification = opp.dataClassification,
                        createdAt = nowIso,
                        resolvedAt = null
                    )
                )

                val actId = "act-multithread-${opp.opportunityId}"
                val prev = existingActions[actId]
                generatedActions.add(
                    RhysNextBestAction(
                        actionId = actId,
                        tenantId = tenantId,
                        accountId = opp.accountId,
                        accountName = opp.accountName,
                        opportunityId = opp.opportunityId,
                        opportunityName = opp.name,
                        relatedSignalId = sigId,
                        title = "Multi-thread stakeholder coverage at ${opp.accountName}",
                        actionType = "MULTI_THREAD_STAKEHOLDERS",
                        urgency = RhysActionUrgency.THIS_WEEK,
                        priority = 3,
                        expectedImpactMinor = opp.weightedAmountMinor,
                        currency = opp.currency,
                        confidence = 0.79,
                        evidenceRefs = listOf("opportunity:${opp.opportunityId}", "signal:$sigId"),
                        reasoning = "Single-threaded deals past discovery are vulnerable to stakeholder bandwidth bottlenecks.",
                        dueOwner = opp.ownerId,
                        proposedMessage = "Identify and map an additional Technical Evaluator or Operator stakeholder at ${opp.accountName}.",
                        canAutoExecute = false,
                        approvalStatus = "NOT_REQUIRED",
                        approvedBy = prev?.approvedBy,
                        status = prev?.status ?: "OPEN",
                        dataClassification = opp.dataClassification,
                        createdAt = prev?.createdAt ?: nowIso,
                        updatedAt = nowIso
                    )
                )
            }

            // Signal: NO_ECONOMIC_BUYER_IDENTIFIED
            val hasEb = opp.economicBuyerContactId != null || oppContacts.any { it.stakeholderRole == RhysStakeholderRole.ECONOMIC_BUYER || it.stakeholderRole == RhysStakeholderRole.DECISION_MAKER }
            if (!hasEb && opp.stage.orderIndex >= RhysPipelineStage.DISCOVERY_ACTIVE.orderIndex) {
                val sigId = "sig-noeb-${opp.opportunityId}"
                generatedSignals.add(
                    RhysRevenueSignal(
                        signalId = sigId,
                        tenantId = tenantId,
                        accountId = opp.accountId,
                        accountName = opp.accountName,
                        opportunityId = opp.opportunityId,
                        opportunityName = opp.name,
                        proposalId = null,
                        signalType = RhysRevenueSignalType.NO_ECONOMIC_BUYER_IDENTIFIED,
                        severity = RhysSignalSeverity.HIGH,
                        title = "${opp.name}: No Economic Buyer or Decision Maker identified",
                        narrative = "Opportunity ${opp.opportunityId} is in ${opp.stage.displayLabel} without a verified Economic Buyer.",
                        evidenceRefs = listOf("opportunity:${opp.opportunityId}"),
                        recommendedNextAction = "IDENTIFY_ECONOMIC_BUYER",
                        resolvedBy = null,
                        dataClassification = opp.dataClassification,
                        createdAt = nowIso,
                        resolvedAt = null
                    )
                )
            }

            // Signal: INACTIVE_CHAMPION
            val champion = oppContacts.firstOrNull { it.stakeholderRole == RhysStakeholderRole.CHAMPION || it.contactId == opp.championContactId }
            if (champion != null && champion.engagementStatus.uppercase() in setOf("INACTIVE", "STALLED", "UNRESPONSIVE")) {
                val sigId = "sig-champ-${opp.opportunityId}"
                generatedSignals.add(
                    RhysRevenueSignal(
                        signalId = sigId,
                        tenantId = tenantId,
                        accountId = opp.accountId,
                        accountName = opp.accountName,
                        opportunityId = opp.opportunityId,
                        opportunityName = opp.name,
                        proposalId = null,
                        signalType = RhysRevenueSignalType.INACTIVE_CHAMPION,
                        severity = RhysSignalSeverity.HIGH,
                        title = "${opp.name}: Champion ${champion.fullName} marked ${champion.engagementStatus}",
                        narrative = "Primary deal champion at ${opp.accountName} is currently inactive.",
                        evidenceRefs = listOf("opportunity:${opp.opportunityId}", "contact:${champion.contactId}"),
                        recommendedNextAction = "RE_ACTIVATE_CHAMPION",
                        resolvedBy = null,
                        dataClassification = opp.dataClassification,
                        createdAt = nowIso,
                        resolvedAt = null
                    )
                )
            }

            // Signal: UNPRICED_PROPOSAL (any linked proposal without a positive total also counts as unpriced)
            if (opp.stage.orderIndex >= RhysPipelineStage.OFFER_SHAPING.orderIndex) {
                // The deal counts as priced only if the opportunity amount is positive, at least
                // one proposal is linked, and every linked proposal totals more than zero. A
                // single zero-total proposal marks the whole opportunity as unpriced, and so does
                // having no proposals at all.
                val hasPricedProposal = opp.amountMinor > 0 && oppProposals.isNotEmpty() && oppProposals.none { it.totalExclGstMinor <= 0 }
                if (!hasPricedProposal) {
                    val sigId = "sig-unpriced-${opp.opportunityId}"
                    generatedSignals.add(
                        RhysRevenueSignal(
                            signalId = sigId,
                            tenantId = tenantId,
                            accountId = opp.accountId,
                            accountName = opp.accountName,
                            opportunityId = opp.opportunityId,
                            opportunityName = opp.name,
                            proposalId = null,
                            signalType = RhysRevenueSignalType.UNPRICED_PROPOSAL,
                            severity = RhysSignalSeverity.HIGH,
                            title = "${opp.name}: Deal in ${opp.stage.displayLabel} lacks a priced commercial proposal",
                            narrative = "Opportunity ${opp.opportunityId} requires a canonical priced proposal artifact before advancing to Proposal Sent.",
                            evidenceRefs = listOf("opportunity:${opp.opportunityId}"),
                            recommendedNextAction = "DRAFT_PRICED_PROPOSAL",
                            resolvedBy = null,
                            dataClassification = opp.dataClassification,
                            createdAt = nowIso,
                            resolvedAt = null
                        )
                    )
                }
            }
        }

        // 4. Proposal & Pricing Exception Scanning
        for (prop in proposals) {
            // Signal: PRICING_DISCOUNT_DRIFT
            if (prop.discountPct > 0.0 && prop.approvedBy == null) {
                val sigId = "sig-discount-${prop.proposalId}"
                val severity = if (prop.discountPct >= 15.0) RhysSignalSeverity.CRITICAL else RhysSignalSeverity.HIGH
                generatedSignals.add(
                    RhysRevenueSignal(
                        signalId = sigId,
                        tenantId = tenantId,
                        accountId = prop.accountId,
                        accountName = prop.accountName,
                        opportunityId = prop.opportunityId,
                        opportunityName = prop.opportunityName,
                        proposalId = prop.proposalId,
                        signalType = RhysRevenueSignalType.PRICING_DISCOUNT_DRIFT,
                        severity = severity,
                        title = "${prop.title}: ${prop.discountPct}% discount requires Founder approval",
                        narrative = "Proposal ${prop.proposalId} deviates from canonical ${prop.offerKey} pricing by ${prop.discountPct}%.",
                        evidenceRefs = listOf("proposal:${prop.proposalId}", "opportunity:${prop.opportunityId}"),
                        recommendedNextAction = "REVIEW_PRICING_EXCEPTION",
                        resolvedBy = null,
                        dataClassification = prop.dataClassification,
                        createdAt = nowIso,
                        resolvedAt = null
                    )
                )

                val actId = "act-discount-${prop.proposalId}"
                val prev = existingActions[actId]
                generatedActions.add(
                    RhysNextBestAction(
                        actionId = actId,
                        tenantId = tenantId,
                        accountId = prop.accountId,
                        accountName = prop.accountName,
                        opportunityId = prop.opportunityId,
                        opportunityName = prop.opportunityName,
                        relatedSignalId = sigId,
                        title = "Founder pricing review required: ${prop.discountPct}% discount on ${prop.accountName}",
                        actionType = "REVIEW_PRICING_EXCEPTION",
                        urgency = RhysActionUrgency.IMMEDIATE,
                        priority = 1,
                        expectedImpactMinor = prop.totalExclGstMinor,
                        currency = prop.currency,
                        confidence = 0.95,
                        evidenceRefs = listOf("proposal:${prop.proposalId}", "signal:$sigId"),
                        reasoning = "RHYS authority policy prohibits autonomous discounts > 0% off canonical pricing.",
                        dueOwner = "Founder",
                        proposedMessage = "Approve or reject the ${prop.discountPct}% discount exception on proposal ${prop.proposalId} (${formatMinorNzd(prop.totalExclGstMinor)} excl. GST).",
                        canAutoExecute = true,
                        approvalStatus = prev?.approvalStatus ?: "PENDING_FOUNDER_APPROVAL",
                        approvedBy = prev?.approvedBy,
                        status = prev?.status ?: "OPEN",
                        dataClassification = prop.dataClassification,
                        createdAt = prev?.createdAt ?: nowIso,
                        updatedAt = nowIso
                    )
                )
            }

            // Signal: EXPIRED_QUOTE
            val isExpired = prop.status == RhysProposalStatus.EXPIRED ||
                            (prop.expiresAt != null && prop.status in setOf(RhysProposalStatus.DRAFT, RhysProposalStatus.APPROVED_TO_SEND, RhysProposalStatus.SENT, RhysProposalStatus.VIEWED) && runCatching { java.time.Instant.parse(prop.expiresAt!!).isBefore(nowInstant) }.getOrDefault(false))

            if (isExpired) {
                val sigId = "sig-expired-${prop.proposalId}"
                generatedSignals.add(
                    RhysRevenueSignal(
                        signalId = sigId,
                        tenantId = tenantId,
                        accountId = prop.accountId,
                        accountName = prop.accountName,
                        opportunityId = prop.opportunityId,
                        opportunityName = prop.opportunityName,
                        proposalId = prop.proposalId,
                        signalType = RhysRevenueSignalType.EXPIRED_QUOTE,
                        severity = RhysSignalSeverity.MEDIUM,
                        title = "${prop.title}: Commercial quote has expired",
                        narrative = "Proposal ${prop.proposalId} expired at ${prop.expiresAt ?: nowIso} without customer acceptance.",
                        evidenceRefs = listOf("proposal:${prop.proposalId}", "opportunity:${prop.opportunityId}"),
                        recommendedNextAction = "REFRESH_EXPIRED_QUOTE",
                        resolvedBy = null,
                        dataClassification = prop.dataClassification,
                        createdAt = nowIso,
                        resolvedAt = null
                    )
                )
            }
        }

        // 5. Calculate Priority rankings and replace stored datasets
        replaceTenantSignals(tenantId, generatedSignals)

        // Sort order is expected impact (largest first), then confidence (highest first), then
        // urgency by descending negated ordinal, so the enum constant declared earliest ranks
        // first. The priority literals set when each action was built never reach storage, because
        // every action's priority is overwritten here with its 1-based rank. For example, actions
        // with impacts of 650000 and 29900 become priorities 1 and 2, whatever their initial
        // values were.
        val rankedActions = generatedActions
            .sortedWith(compareByDescending<RhysNextBestAction> { it.expectedImpactMinor }
                .thenByDescending { it.confidence }
                .thenByDescending { -it.urgency.ordinal })
            .mapIndexed { index, act -> act.copy(priority = index + 1) }

        // Generated actions are also replaced wholesale. An action whose trigger has cleared is
        // not regenerated, so its carried-over status is dropped along with it.
        replaceTenantGeneratedActions(tenantId, rankedActions)
    }
}
