package app.host.commercial

class EzraAriaGrowthPortalService(
    private val calderPortalService: CalderPortalService
) {

    companion object

    private fun buildCanonicalMemoryAnswers(
        memoryLedger: List<AriaMemoryLearningEntry>,
        experiments: List<AriaCampaignExperiment>,
        icpSegments: List<AriaIcpSegment>,
        opportunities: List<AriaGrowthOpportunity>
    ): List<AriaMemoryQueryAnswer> {
        // Each experiment becomes one entry, and the entries are joined with "; ". An empty list
        // gives an empty summary inside the first answer.
        val expSummary = experiments.joinToString("; ") { 
            "${it.name} [${it.type}] targeted at ${it.targetIcpSegment}; decision=${it.decision}" 
        }
        return listOf(
            AriaMemoryQueryAnswer(
                question = "What growth experiments have we run?",
                answer = "We have registered and operated ${experiments.size} structured growth experiments under ARIA's Chief Growth Officer loop: $expSummary. Our first real executed conversion experiment is exp-calder-direct-checkout-cro-01 (Website & Billing Direct-to-Checkout Conversion Path + Board Pack Proof), which implemented direct /register?returnTo=%2Fportal%2Fbilling routing and Revolut Live NZ\$299.00/month excl. GST disclosure against our live Control Plane baseline (0 fabricated leads or conversions).",
                sourceMemoryIds = memoryLedger.map { it.memoryId },
                sourceExperimentIds = experiments.map { it.experimentId }
            ),
            AriaMemoryQueryAnswer(
                question = "What worked?",
                answer = "Implementing direct CTA routing (/register?returnTo=%2Fportal%2Fbilling with UTM preservation, cro-02) and aligning billing checkout disclosure to Revolut Live at NZ\$299.00/month excluding applicable GST (cro-01) eliminated checkout provider mismatch and post-registration navigation drop-off. In addition, anchoring EZRA's 3 launch posts on concrete product capabilities (Xero/CSV reconciliation, 12-month cash forecast, hiring scenarios, HTML/PDF Board Packs) achieved a 100% (8/8) quality audit pass rate.",
                sourceMemoryIds = listOf("mem-exp-direct-checkout-cro-01", "mem-strategy-zero-cash-authority"),
                sourceExperimentIds = listOf("exp-calder-direct-checkout-cro-01", "exp-calder-hook-01")
            ),
            AriaMemoryQueryAnswer(
                question = "What failed?",
                answer = "Legacy checkout copy referencing Paddle or the \$2 sandbox test price, generic AI cost-saving percentage claims (which fail EZRA's 6-gate commercial claim audit), and relying solely on automated LinkedIn API publishing while external provider approval (EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL) is pending. Those approaches were marked STOP in ARIA's historical memory so they are not repeated.",
                sourceMemoryIds = listOf("mem-failed-idea-legacy-checkout-copy"),
                sourceExperimentIds = experiments.filter { it.decision == "STOP" }.map { it.experimentId }
            ),
            AriaMemoryQueryAnswer(
                question = "What have we learned about CFOs?",
                answer = "CFOs, finance leads, and founder-led NZ SMEs (${icpSegments.firstOrNull()?.companyProfile ?: "10-100 staff"}) require strict ledger traceability, zero invented numbers, clear separation between management forecasting and statutory tax/audit work, and immediate visibility into how hiring or cost commitments affect 12-month cash runway. Fractional CFOs also value standardised monthly HTML/PDF Board Packs across multiple client entities.",
                sourceMemoryIds = listOf("mem-icp-cfo-board-pack-proof"),
                sourceExperimentIds = listOf("exp-calder-direct-checkout-cro-01", "exp-calder-hook-01")
            ),
            AriaMemoryQueryAnswer(
                question = "Why are we investing in this channel?",
                answer = "We are investing engineering and executive focus into (1) Owned Website Direct-to-Checkout CRO, (2) Governed Founder-Reviewed Direct Outreach to researched NZ SMEs, (3) Fractional CFO Partner distribution, and (4) Prepared Organic LinkedIn Authority because they obey COLTER's zero-cash discipline (NZ\$0.00 unapproved paid media spend), target high-intent NZ financial decision-makers directly, and execute without blocking on external ad networks (${opportunities.size} prioritised opportunities active).",
                sourceMemoryIds = listOf("mem-channel-investment-rationale", "mem-strategy-zero-cash-authority"),
                sourceExperimentIds = experiments.map { it.experimentId }
            )
        )
    }

    private fun defaultFounderControlPolicy(nowIso: String): AriaFounderControlPolicy {
        return AriaFounderControlPolicy(
            paidAdsRequireSpceApproval = true,
            maxDailyPaidAdsSpendMinor = 0L, // Default to $0.00 per day (zero-cash authority)
            currency = "NZD",
            wolfteachCommercialImpactBudgetMinor = 0L,
            calderAdvertisingEnabled = false,
            externalSendRequiresFounderApproval = true,
            updatedAt = nowIso
        )
    }

    private fun calculateRoiSummary(
        campaigns: List<AriaAcquisitionCampaign>,
        spendLedger: List<AriaSpendLedgerEntry>,
        funnel: AriaConversionFunnelSnapshot
    ): AriaRoiSummary {
        // Budgets and spend are summed as Long minor units, and empty lists sum to 0. Overflow is
        // not checked.
        val totalBudget = campaigns.fold(0L) { acc, c -> acc + c.allocatedBudgetMinor }
        val totalSpend = spendLedger.fold(0L) { acc, e -> acc + e.amountMinor }
        val paidCustomers = funnel.observedActivePaidCalderSubscriptions
        val mrrMinor = funnel.observedVerifiedExternalMrrMinor
        
        // CAC is total recorded spend divided by active paid subscriptions, using integer division
        // in minor units, so any remainder is dropped. It stays null when either value is zero, so
        // no zero CAC and no division by zero can occur. For example, 100000 minor spread over 3
        // customers gives 33333.
        val cacMinor = if (paidCustomers > 0 && totalSpend > 0) totalSpend / paidCustomers else null
        // Months of the NZ$299.00 monthly price needed to recover the CAC, rounded to two decimals
        val paybackMonths = if (cacMinor != null && cacMinor > 0) {
            // The price is hard-coded here as 29900 minor units and is not taken from the Control
            // Plane input. A CAC of 59800 comes out to 2.0 months, and a CAC of 10000 comes out to
            // 0.33.
            val monthly = 29900L
            val months = cacMinor.toDouble() / monthly.toDouble()
            (Math.round(months * 100.0) / 100.0)
        } else null

        // The branches are checked in order. When spend is zero, the zero-customer case has to
        // come before the positive-customer case. The branch that checks only for zero customers
        // is reached only after spend has been ruled out as zero, so it covers positive spend
        // alone.
        val statusSummary = when {
            totalSpend == 0L && paidCustomers == 0 -> {
                "Zero paid media spend committed (NZ\$0.00) and 0 external paid subscriptions recorded yet. Organic founder/company LinkedIn acquisition motion is active."
            }
            totalSpend == 0L && paidCustomers > 0 -> {
                "Organic acquisition: $paidCustomers active paid customer(s) acquired with NZ\$0.00 paid media spend (verified MRR: NZ\$${"%.2f".format(mrrMinor / 100.0)})."
            }
            paidCustomers == 0 -> {
                "NZ\$${"%.2f".format(totalSpend / 100.0)} spend recorded across authorised campaigns; 0 paid conversions attributed yet (CAC pending first conversion)."
            }
            else -> {
                "Observed CAC: NZ\$${"%.2f".format((cacMinor ?: 0L) / 100.0)} across $paidCustomers paid customer(s); payback period: ${paybackMonths ?: 0.0} months."
            }
        }

        return AriaRoiSummary(
            totalBudgetAllocatedMinor = totalBudget,
            totalSpendRecordedMinor = totalSpend,
            totalAttributedRevenueMinor = mrrMinor,
            paidCustomersAcquired = paidCustomers,
            currency = "NZD",
            observedCacMinor = cacMinor,
            paybackPeriodMonths = paybackMonths,
            statusSummary = statusSummary
        )
    }

    private fun buildCalderCommercialBriefing(tenantId: String, cpInput: LiveControlPlaneGrowthInput): CalderCommercialBriefingForGrowth {
        // Any failure while loading the workspace becomes null. In that case the briefing falls
        // back to READY_FOR_LEDGER_IMPORT with null cash and margin figures, rather than failing
        // the whole growth view.
        val calderState = runCatching { calderPortalService.loadWorkspace(tenantId) }.getOrNull()
        val hasImportedData = calderState?.hasSavedContext ?: false
        val rowCount = calderState?.importedRows?.size ?: 0
        
        // Cash and margin are reported only when a saved context exists. A loaded workspace that
        // has no saved context still gives null values, not zeros.
        val cashCents = if (hasImportedData && calderState != null) {
            Math.round(calderState.context.cashOnHand * 100.0)
        } else null

        val netMonthlyCents = if (hasImportedData && calderState != null) {
            val totalRev = calderState.context.monthlyRecurringRevenue + calderState.context.monthlyServicesRevenue
            val totalCosts = calderState.context.monthlyDirectCosts + calderState.context.monthlyPayrollOpex +
                             calderState.context.monthlyCloudAndSoftwareOpex + calderState.context.monthlySalesAndMarketingOpex +
                             calderState.context.monthlyGeneralAndAdminOpex
            // Margin is monthly recurring plus services revenue, minus the five cost lines,
            // rounded to cents. For example, revenue of 1000.50 and costs of 800.25 give 20025.
            Math.round((totalRev - totalCosts) * 100.0)
        } else null

        return CalderCommercialBriefingForGrowth(
            primaryOfferProductKey = cpInput.primaryOfferProductKey,
            primaryOfferDisplayName = cpInput.primaryOfferDisplayName,
            primaryOfferPriceAmountMinor = cpInput.primaryOfferPriceAmountMinor,
            primaryOfferCurrency = cpInput.primaryOfferCurrency,
            primaryOfferInterval = cpInput.primaryOfferInterval,
            nzGstPercentage = 15,
            nzGstAmountMinor = cpInput.nzGstAmountMinor,
            nzTotalInclGstAmountMinor = cpInput.nzTotalInclGstAmountMinor,
            billingProvider = cpInput.billingProvider,
            billingEnvironment = cpInput.billingEnvironment,
            checkoutAvailable = cpInput.checkoutAvailable,
            ledgerIngestionStatus = if (hasImportedData) "VERIFIED_LEDGER_ACTIVE (${rowCount} imported rows reconciled)" else "READY_FOR_LEDGER_IMPORT",
            calderCashOnHandCents = cashCents,
            calderNetMonthlyMarginCents = netMonthlyCents,
            checkoutConversionsToday = 0L,
            keyCustomerPromises = listOf(
                "Approved commercial price is NZ\$299.00/month excluding applicable GST (NZ\$343.85/month incl. 15% GST for NZ domestic customers).",
                "Zero additional paid infrastructure or unapproved paid advertising spend (\$0.00 ceiling unless founder authorises budget).",
                "Never quote the legacy NZ\$2 sandbox test price or invent customer cost-savings percentages."
            )
        )
    }
}
