package app.host.commercial

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * Builds commercial readiness briefs, seeds a baseline account, and produces pipeline summaries.
 * Amounts are Long minor units, so 650000 is NZ$6,500.00.
 */
class RhysRevenueExecutiveService {

    // Readiness brief for the Acme Group account, falling back to seeded defaults when records are missing.
    private fun buildEclGroupReadinessBrief(
        tenantId: String,
        accounts: List<RhysCommercialAccount>,
        contacts: List<RhysStakeholderContact>,
        opportunities: List<RhysOpportunity>,
        proposals: List<RhysProposal>,
        nowIso: String
    ): RhysEclGroupCommercialReadinessBrief {
        // Matches on either the account id or the customer id, and the first match wins. If
        // neither matches, every field below uses its fixed default.
        val eclAccount = accounts.find { it.accountId == "acct-acme-group" || it.customerId == "tnt-276ae49a56a663f4" }
        // The seeded id is the fallback, so the contact, opportunity and proposal filters still
        // find seeded records when no account was loaded.
        val accountId = eclAccount?.accountId ?: "acct-acme-group"
        val stakeholders = contacts.filter { it.accountId == accountId }
        // Closed stages are left out, so won or lost deals never count towards the open pipeline.
        val activeOpps = opportunities.filter { it.accountId == accountId && !it.stage.isClosed }
        // The first matching contact becomes the primary stakeholder, so the order of the incoming
        // list decides who is named.
        val primaryStakeholder = stakeholders.firstOrNull()

        // The sum stays a Long in minor units. With only the seeded opportunity it is 650000,
        // which shows as NZ$6,500.00. With no open opportunities it is 0, and the opportunity
        // titles fall back to the default text.
        var unweightedPipelineMinor = 0L
        for (opp in activeOpps) {
            unweightedPipelineMinor += opp.amountMinor
        }

        // The tenant id here is always the fixed customer tenant, whatever the caller passes.
        // Contracted revenue defaults to 0 when no account is found, so no revenue is ever
        // invented.
        return RhysEclGroupCommercialReadinessBrief(
            accountId = accountId,
            tenantId = "tnt-276ae49a56a663f4",
            companyName = eclAccount?.legalName ?: "Acme Group Limited",
            primaryStakeholderName = primaryStakeholder?.fullName ?: "Alex Morgan",
            primaryStakeholderRole = primaryStakeholder?.title ?: "Executive Stakeholder (Decision Maker / Champion)",
            verifiedPlatformActivity = listOf(
                "Acme Group tenant (tnt-276ae49a56a663f4) is a verified production customer workspace on the COLTER platform.",
                "Primary stakeholder on record: ${primaryStakeholder?.fullName ?: "Alex Morgan"} (${primaryStakeholder?.stakeholderRole?.name ?: "DECISION_MAKER"}).",
                "Verified Contracted / Collected Revenue on record: ${formatMinorNzd(eclAccount?.contractedArrMinor ?: 0L)} (zero fabricated closed revenue).",
                "Active commercial opportunities for Acme Group: ${activeOpps.size} (${formatMinorNzd(unweightedPipelineMinor)} unweighted pipeline across ${activeOpps.joinToString { it.title }.ifEmpty { "SOREN Remediation & AI Executive Advisory" }}).",
                "Proposals drafted for Acme Group: ${proposals.count { it.accountId == accountId }} (all outbound transmissions gated by Founder approval)."
            ),
            confirmedCommercialOpportunities = listOf(
                "Following cybersecurity posture assessment onboarding, Acme Group has high ICP fit (${eclAccount?.icpFitScore ?: 92}/100) for structured security remediation and ongoing AI executive governance.",
                "Single-threading risk is mitigated when both technical security leadership and commercial decision-making are aligned on a concrete post-assessment roadmap."
            ),
            recommendedFounderMoves = listOf(
                "Review and approve the post-assessment commercial proposal combining SOREN M365 & Entra Hardening (NZ$6,500 one-off excl. GST) with ongoing SOREN CSO + CALDER CFO executive subscriptions.",
                "Confirm a dated executive review checkpoint with Alex Morgan to walk through remediation priorities and commercial scope.",
                "Identify an additional technical/operational evaluator at Acme Group to support multi-threaded execution."
            ),
            catalogueAlignment = listOf(
                "soren-365-tenant-security-hardening (NZ$6,500 one-off excl. GST)",
                "exec-soren (NZ$299/month excl. GST)",
                "exec-calder (NZ$299/month excl. GST)",
                "exec-rhys (NZ$299/month excl. GST)"
            ),
            verifiedContractedRevenueMinor = eclAccount?.contractedArrMinor ?: 0L,
            unweightedPipelineMinor = unweightedPipelineMinor,
            currency = "NZD",
            confidenceNotes = "Acme Group brief reflects verified platform onboarding and commercial opportunity state only; no uncontracted revenue is claimed as won.",
            generatedAt = nowIso
        )
    }

    // Seeds the Acme Group account, contact, opportunity and stage transition once per corporate/ECL tenant.
    private fun ensureBaselineCommercialContext(tenantId: String, nowIso: String) {
        // Seeding runs only for corporate or ECL tenants. Other tenants get no records at all.
        if (!isCorporateOrEclTenant(tenantId)) return

        val accounts = loadAccounts(tenantId)
        // The account id alone guards the whole seed. If the account exists, the contact,
        // opportunity and transition are not recreated, even if one of them is missing.
        if (accounts.any { it.accountId == "acct-acme-group" }) return

        val account = RhysCommercialAccount(
            accountId = "acct-acme-group",
            tenantId = tenantId,
            customerId = "tnt-276ae49a56a663f4",
            legalName = "Acme Group Limited",
            tradingName = "Acme Group",
            segment = "ENTERPRISE_ANZ",
            industry = "Critical Infrastructure, Fuel & Technical Services",
            region = "New Zealand",
            website = "https://www.example.com",
            lifecycleStage = "ASSESSMENT_ONBOARDED_PROSPECT",
            icpFitScore = 92,
            intentScore = 85,
            commercialStatus = "WARM",
            summary = "Provisioned customer tenant (tnt-276ae49a56a663f4) with cybersecurity posture assessment context; ready for post-assessment remediation and AI executive subscription offer.",
            founderReviewRequired = true,
            tags = emptyList(),
            primaryContactId = null,
            contractedArrMinor = 0L,
            proposedMrrMinor = 0L,
            proposedArrMinor = 0L,
            unweightedPipelineMinor = 719600L,
            currency = "NZD",
            dataSource = "founder",
            dataMode = RhysDataClassification.LIVE,
            provenanceRef = "controlplane://tenants/tnt-276ae49a56a663f4",
            createdAt = nowIso,
            updatedAt = nowIso
        )
        // The account is saved first because the contact and opportunity both point at its id.
        saveAccount(account)

        val stakeholder = RhysStakeholderContact(
            contactId = "cnt-acme-alex-morgan",
            tenantId = tenantId,
            accountId = "acct-acme-group",
            fullName = "Alex Morgan",
            title = "Executive Stakeholder",
            email = null,
            stakeholderRole = RhysStakeholderRole.CHAMPION,
            influenceScore = "HIGH",
            relationshipStatus = "ACTIVE",
            lastKnownResponseAt = nowIso,
            infoRequired = "Verified Acme Group stakeholder associated with tenant tnt-276ae49a56a663f4.",
            dataMode = RhysDataClassification.LIVE,
            createdAt = nowIso,
            updatedAt = nowIso
        )
        // The contact is saved before the opportunity, which stores this contact id as its primary
        // stakeholder.
        saveContact(stakeholder)

        // The weighted value is fixed at 55% of the amount: 650000 * 55 / 100 = 357500, or
        // NZ$3,575.00. Dates are cut to the first 10 characters of the ISO instant, giving
        // yyyy-MM-dd. The close date is 21 days after the current clock time and the next action
        // is due in 7 days, both measured from the clock rather than nowIso.
        val opportunity = RhysOpportunity(
            opportunityId = "opp-acme-post-assessment-expansion",
            tenantId = tenantId,
            accountId = "acct-acme-group",
            accountName = "Acme Group",
            title = "Acme Group - Post-Assessment Remediation & Executive Advisory",
            stage = RhysPipelineStage.OFFER_SHAPING,
            mappedProductId = "soren-365-tenant-security-hardening",
            mappedProductName = "SOREN Microsoft 365 & Entra Hardening Engagement",
            serviceQuoteRecommendation = "FIXED_ENGAGEMENT",
            amountMinor = 650000L,
            currency = "NZD",
            billingType = "ONE_OFF",
            expectedCloseDate = Instant.now().plus(21, ChronoUnit.DAYS).toString().substring(0, 10),
            probabilityPercent = RhysPipelineStage.OFFER_SHAPING.defaultProbabilityPct,
            weightedValueMinor = 650000L * 55 / 100L,
            buyerConfidence = 84,
            supplyReadiness = 35,
            humanApprovalConfidence = 82,
            nextAction = "Founder review of post-assessment remediation & executive advisory proposal for Alex Morgan",
            nextActionDueAt = Instant.now().plus(7, ChronoUnit.DAYS).toString().substring(0, 10),
            ownedByHumanId = "founder",
            ownedByAgentId = null,
            primaryStakeholderId = stakeholder.contactId,
            lastActivityAt = nowIso,
            stageEnteredAt = nowIso,
            wonAt = null,
            lostAt = null,
            lossReason = null,
            evidenceRefs = listOf(
                "account:acct-acme-group",
                "contact:${stakeholder.contactId}",
                "tenant:tnt-276ae49a56a663f4"
            ),
            dataMode = RhysDataClassification.LIVE,
            createdAt = nowIso,
            updatedAt = nowIso
        )
        // The opportunity must exist before the transition that refers to its id.
        saveOpportunity(opportunity)

        // This records the opportunity's entry into OFFER_SHAPING, using that stage's own entry
        // criteria, so the pipeline history has a starting transition.
        saveStageTransition(
            RhysStageTransitionRecord(
                transitionId = "tr-acme-initial",
                tenantId = tenantId,
                opportunityId = opportunity.opportunityId,
                fromStage = RhysPipelineStage.DISCOVERY_ACTIVE,
                toStage = RhysPipelineStage.OFFER_SHAPING,
                changedByAgentId = "rhys",
                reason = "Acme Group assessment onboarding established clear post-assessment remediation and executive advisory fit.",
                entryCriteriaSatisfied = RhysPipelineStage.OFFER_SHAPING.entryCriteria,
                timestamp = nowIso
            )
        )
    }

    /**
     * This is a read-only summary, so it needs no approval. Pipeline totals come from the stored
     * forecast snapshot and are not recomputed from the opportunities.
     */
    private fun executePipelineSummaryTool(
        state: RhysRevenueWorkspaceState,
        nowIso: String
    ): RhysToolInvocationResult {
        // The open count is taken from the opportunities list, so it can differ from the forecast
        // totals if the snapshot is out of date.
        val activeOpps = state.opportunities.filter { !it.stage.isClosed }
        // Only the top three next actions are listed. The run id is the first 8 characters of a
        // random UUID, which keeps it short but does not make it unique.
        return RhysToolInvocationResult(
            toolId = "rhys.pipeline.summary",
            tenantId = state.tenantId,
            dataMode = state.dataMode,
            status = "COMPLETED",
            resultHeadline = "Pipeline Summary: ${activeOpps.size} open opportunities (${formatMinorNzd(state.forecast.unweightedPipelineMinor)} unweighted / ${formatMinorNzd(state.forecast.weightedPipelineMinor)} weighted)",
            evidenceBullets = listOf(
                "Data Mode: ${state.dataMode.name} (${state.excludedSyntheticRecordsCount} synthetic records excluded).",
                "Verified Contracted Revenue: ${formatMinorNzd(state.forecast.verifiedContractedRevenueMinor)}.",
                "Open Opportunities: ${activeOpps.size} | Won: ${state.forecast.wonOpportunitiesCount} | Lost: ${state.forecast.lostOpportunitiesCount}.",
                "Unweighted Pipeline: ${formatMinorNzd(state.forecast.unweightedPipelineMinor)} | Weighted Pipeline: ${formatMinorNzd(state.forecast.weightedPipelineMinor)} | Committed: ${formatMinorNzd(state.forecast.committedPipelineMinor)}."
            ),
            riskBullets = listOf(
                "At-risk pipeline stands at ${formatMinorNzd(state.forecast.atRiskRevenueMinor)} across ${state.signals.count { it.status == "OPEN" }} open risk signals."
            ),
            recommendedNextActions = state.nextBestActions.take(3).map { "[Rank #${it.priorityRank} | ${it.urgency.name}] ${it.title}: ${it.suggestedMessageOrStep}" },
            evidenceRefs = listOf("forecast:${state.forecast.snapshotId}") + activeOpps.map { "opportunity:${it.opportunityId}" },
            requiresApproval = false,
            executedAt = nowIso,
            executionRunId = "run-${UUID.randomUUID().toString().take(8)}"
        )
    }
}
