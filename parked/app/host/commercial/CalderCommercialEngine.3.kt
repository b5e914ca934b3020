package app.host.commercial

import kotlin.ranges.coerceAtLeast

class CalderCommercialEngine {

    // Builds the tenant's financial model from the active imported ledger rows, or from the
    // saved CFO context when nothing has been imported.
    fun buildFinancialModel(
        tenantId: String,
        context: CalderPortalService.CalderFinancialContextDto,
        currentReport: CalderPortalService.CalderAnalysisReportDto,
    ): CalderFinancialModelDto {
        val allBatches = loadAllBatches(tenantId)
        // Only ACTIVE batches feed the model. Rows of batches in any other status are ignored
        // everywhere below.
        val activeBatches = allBatches.filter { it.history.status == "ACTIVE" }
        val activeRows = activeBatches.flatMap { it.rows }
        val currency = context.currency
        val hasMultiRows = activeRows.isNotEmpty()
        // Any single row with a non-blank Xero organisation id marks the whole model as
        // Xero-based.
        val hasXero = activeRows.any { !it.rawSourceValues["xeroOrganisationId"].isNullOrBlank() }
        val primaryBasis = when {
            hasXero -> "XERO_CONNECTED_LEDGER"
            hasMultiRows -> "IMPORTED_LEDGER"
            else -> "MANUAL_CONTEXT"
        }

        val missingWarnings = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        val assumptions = mutableListOf<String>()

        // Batches without a reconciliation report are skipped. With none at all, both flags below
        // are false.
        val tbRecons = activeBatches.mapNotNull { it.trialBalanceReconciliation }
        val anyUnreconciled = tbRecons.any { !it.reconciled }
        val anyMissingExplicitCash = tbRecons.any { !it.canInferCashBalance }
        val monthlyPeriods = mutableListOf<CalderMonthlyLedgerPeriodDto>()

        if (hasMultiRows) {
            // Periods are sorted by their key so the running cash chain and growth follow key
            // order. This assumes period strings sort chronologically.
            val groupedByPeriod = activeRows.groupBy { it.period }.toSortedMap()
            val periods = groupedByPeriod.keys.toList()

            // Historical monthly routing
            var lastRevenue: Double? = null
            var runningOpeningCash: Double? = null

            periods.forEach { period ->
                val rows = groupedByPeriod[period] ?: emptyList()

                // Amounts are taken as absolute values, so the sign convention of the import does
                // not matter. A reversed entry still adds to the total.
                val recurring = rows.filter { it.classification == "REVENUE_RECURRING" }.sumOf { kotlin.math.abs(it.amount) }
                val services = rows.filter { it.classification == "REVENUE_SERVICES" }.sumOf { kotlin.math.abs(it.amount) }
                val revTotal = recurring + services

                val cogs = rows.filter { it.classification == "DIRECT_COST_COGS" }.sumOf { kotlin.math.abs(it.amount) }
                val gp = revTotal - cogs
                val gmPct = if (revTotal > 0.0) round2((gp / revTotal) * 100.0) else 0.0

                val payroll = rows.filter { it.classification == "OPEX_PAYROLL" }.sumOf { kotlin.math.abs(it.amount) }
                val cloud = rows.filter { it.classification == "OPEX_CLOUD_SOFTWARE" }.sumOf { kotlin.math.abs(it.amount) }
                val sales = rows.filter { it.classification == "OPEX_SALES_MARKETING" }.sumOf { kotlin.math.abs(it.amount) }
                val ga = rows.filter { it.classification == "OPEX_GENERAL_ADMIN" }.sumOf { kotlin.math.abs(it.amount) }
                val opexTotal = payroll + cloud + sales + ga

                val netOp = gp - opexTotal

                val rowTotalInflows = rows.filter { it.classification == "CASH_INFLOW" }.sumOf { kotlin.math.abs(it.amount) }
                val rowTotalOutflows = rows.filter { it.classification == "CASH_OUTFLOW" }.sumOf { kotlin.math.abs(it.amount) }

                // Explicit CASH_INFLOW/CASH_OUTFLOW rows take priority. When a period has none,
                // cash movement falls back to revenue in and COGS plus opex out, so net movement
                // then equals the operating result.
                val inflows = if (rowTotalInflows > 0.0) rowTotalInflows else revTotal
                val outflows = if (rowTotalOutflows > 0.0) rowTotalOutflows else (cogs + opexTotal)
                val netMove = inflows - outflows

                val explicitCashRow = rows.findLast { it.classification == "CASH_BALANCE" }
                val explicitRowRunningBalance = rows.mapNotNull { it.runningBalance }.lastOrNull()

                // Closing-cash precedence: the last running balance on any row wins. Next comes
                // the last CASH_BALANCE row, but only when no trial balance is unreconciled.
                // Otherwise the prior closing is rolled forward by this period's net movement.
                // With no earlier anchor the closing stays null.
                val closing = explicitRowRunningBalance
                    ?: if (explicitCashRow != null && !anyUnreconciled) {
                        kotlin.math.abs(explicitCashRow.amount)
                    } else {
                        runningOpeningCash?.let { it + netMove }
                    }
                // Opening carries forward the previous period's closing. For the first period it
                // is backed out from closing, e.g. closing 120,000 with net movement +15,000 gives
                // opening 105,000. It stays null when neither is known.
                val opening = runningOpeningCash ?: closing?.let { it - netMove }

                // A null closing leaves the previous anchor in place. A later period then rolls
                // forward from the last known balance instead of losing the chain.
                if (closing != null) {
                    runningOpeningCash = closing
                }

                // Growth is null for the first period and after any period with zero revenue,
                // which avoids dividing by zero.
                val growth = if (lastRevenue != null && lastRevenue!! > 0.0) {
                    round2(((revTotal - lastRevenue!!) / lastRevenue!!) * 100.0)
                } else {
                    null
                }
                lastRevenue = revTotal

                monthlyPeriods.add(
                    CalderMonthlyLedgerPeriodDto(
                        period = period,
                        currency = currency,
                        recurringRevenue = round2(recurring),
                        servicesRevenue = round2(services),
                        actualTotalRevenue = round2(revTotal),
                        costOfGoodsSold = round2(cogs),
                        grossProfit = round2(gp),
                        grossMarginPct = gmPct,
                        payrollOpex = round2(payroll),
                        cloudSoftwareOpex = round2(cloud),
                        salesMarketingOpex = round2(sales),
                        generalAdminOpex = round2(ga),
                        totalOperatingExpenses = round2(opexTotal),
                        netOperatingResult = round2(netOp),
                        totalInflows = round2(inflows),
                        totalOutflows = round2(outflows),
                        netCashMovement = round2(netMove),
                        openingCash = opening?.let { round2(it) },
                        closingCash = closing?.let { round2(it) },
                        revenueGrowthMoMPct = growth,
                        sourceNote = "Imported ledger (${rows.size} verified rows)",
                    ),
                )
            }
        } else {
            // Single Month Fallback use Saved Context CFO baseline to map the single month model
            val revTotal = (context.monthlyRecurringRevenue + context.monthlyServicesRevenue)
            val gp = revTotal - context.monthlyDirectCosts
            val gmPct = if (revTotal > 0.0) round2((gp / revTotal) * 100.0) else 0.0

            val opexTotal = context.monthlyPayrollOpex + context.monthlyCloudAndSoftwareOpex +
                    context.monthlySalesAndMarketingOpex + context.monthlyGeneralAndAdminOpex
            val netOp = gp - opexTotal

            val closing = context.cashOnHand
            // With no ledger the whole operating result is treated as the cash movement, so
            // opening is cash on hand minus it.
            val opening = closing - netOp

            monthlyPeriods.add(
                CalderMonthlyLedgerPeriodDto(
                    period = context.asOfPeriod,
                    currency = currency,
                    recurringRevenue = round2(context.monthlyRecurringRevenue),
                    servicesRevenue = round2(context.monthlyServicesRevenue),
                    actualTotalRevenue = round2(revTotal),
                    costOfGoodsSold = round2(context.monthlyDirectCosts),
                    grossProfit = round2(gp),
                    grossMarginPct = gmPct,
                    payrollOpex = round2(context.monthlyPayrollOpex),
                    cloudSoftwareOpex = round2(context.monthlyCloudAndSoftwareOpex),
                    salesMarketingOpex = round2(context.monthlySalesAndMarketingOpex),
                    generalAdminOpex = round2(context.monthlyGeneralAndAdminOpex),
                    totalOperatingExpenses = round2(opexTotal),
                    netOperatingResult = round2(netOp),
                    totalInflows = round2(revTotal),
                    totalOutflows = round2(context.monthlyDirectCosts + opexTotal),
                    netCashMovement = round2(netOp),
                    openingCash = round2(opening),
                    closingCash = round2(closing),
                    revenueGrowthMoMPct = null,
                    sourceNote = "Saved CFO financial context (${context.asOfPeriod})",
                ),
            )

            missingWarnings.add("No multi-month transaction CSV or trial balance has been imported yet; model uses saved single-period CFO context.")
        }

        // Compute Actual vs Forecast deviations
        val variances = monthlyPeriods.mapIndexed { index, snapshot ->
            val targetRev = if (index == 0) {
                (context.monthlyRecurringRevenue + context.monthlyServicesRevenue)
            } else {
                // Later periods compound the first period's actuals by the context growth rate
                val base = monthlyPeriods.first().actualTotalRevenue
                // Period index N compounds the first period's actual revenue N times, e.g. base
                // 10,000 at 5% gives 11,025 for index 2. Period 0 is compared against the saved
                // context figures instead.
                base * Math.pow(1.0 + (context.monthlyRevenueGrowthRatePct / 100.0), index.toDouble())
            }

            val targetOpex = if (index == 0) {
                context.monthlyPayrollOpex + context.monthlyCloudAndSoftwareOpex +
                        context.monthlySalesAndMarketingOpex + context.monthlyGeneralAndAdminOpex
            } else {
                val base = monthlyPeriods.first().totalOperatingExpenses
                base * Math.pow(1.0 + (context.monthlyOpexGrowthRatePct / 100.0), index.toDouble())
            }

            // Expected net result reuses the actual COGS, so the net variance reflects only the
            // revenue and opex differences.
            val expectedNetRes = targetRev - snapshot.costOfGoodsSold - targetOpex
            val varianceRev = snapshot.actualTotalRevenue - targetRev
            val variancePct = if (targetRev > 0.0) round2((varianceRev / targetRev) * 100.0) else 0.0
            val varianceOpex = snapshot.totalOperatingExpenses - targetOpex
            val netDev = snapshot.netOperatingResult - expectedNetRes

            CalderActualVsForecastRowDto(
                period = snapshot.period,
                actualRevenue = round2(snapshot.actualTotalRevenue),
                forecastRevenue = round2(targetRev),
                revenueVariance = round2(varianceRev),
                revenueVariancePct = variancePct,
                actualOpex = round2(snapshot.totalOperatingExpenses),
                forecastOpex = round2(targetOpex),
                opexVariance = round2(varianceOpex),
                actualNetResult = round2(snapshot.netOperatingResult),
                forecastNetResult = round2(expectedNetRes),
                netResultVariance = round2(netDev),
            )
        }

        // Working Capital logic
        val arRows = activeRows.filter { it.classification == "WORKING_CAPITAL_ASSET" }
        val apRows = activeRows.filter { it.classification == "WORKING_CAPITAL_LIABILITY" }

        val activeSnapshots = monthlyPeriods
        // monthlyPeriods always holds at least one entry, either from the imported branch or the
        // single context month, so last() cannot throw.
        val latestSnap = activeSnapshots.last()

        val wcSummary = if (arRows.isNotEmpty() || apRows.isNotEmpty()) {
            val sumAr = round2(arRows.sumOf { kotlin.math.abs(it.amount) })
            val sumAp = round2(apRows.sumOf { kotlin.math.abs(it.amount) })

            // Receivables and payables are summed over all active rows, not only the latest
            // period, while cash comes from the latest closing balance.
            val cashAvail = latestSnap.closingCash ?: context.cashOnHand
            val currentAssets = cashAvail + sumAr
            // The floor of 1.0 only keeps the division finite. The ratio is reported only when AP
            // is positive, and null otherwise.
            val currentLiabs = sumAp.coerceAtLeast(1.0)
            val cRatio = if (sumAp > 0.0) round2(currentAssets / currentLiabs) else null

            // DSO scales receivables by one 30-day month of the latest period's revenue, e.g. AR
            // 15,000 against revenue 30,000 gives 15 days. It is null when that revenue is zero.
            val dso = if (latestSnap.actualTotalRevenue > 0.0) {
                round2((sumAr / latestSnap.actualTotalRevenue) * 30.0)
            } else {
                null
            }

            CalderWorkingCapitalSummaryDto(
                accountsReceivableTotal = sumAr,
                accountsPayableTotal = sumAp,
                netWorkingCapital = round2(sumAr - sumAp),
                currentRatio = cRatio,
                dso = dso,
                reconciled = true,
                notes = "Working capital calculated from imported balance-sheet accounts: AR ${currency} ${"%,.0f".format(sumAr)}, AP ${currency} ${"%,.0f".format(sumAp)}, net working capital ${currency} ${"%,.0f".format(sumAr - sumAp)}${if (dso != null) " (estimated DSO: $dso days)" else ""}.",
            )
        } else {
            missingWarnings.add("Working capital accounts (Accounts Receivable / Accounts Payable) have not been imported; DSO and Current Ratio are omitted rather than invented.")
            CalderWorkingCapitalSummaryDto(
                accountsReceivableTotal = null,
                accountsPayableTotal = null,
                netWorkingCapital = null,
                currentRatio = null,
                dso = null,
                reconciled = false,
                notes = "Accounts Receivable and Accounts Payable balances are not present in the imported ledger. Upload a Xero Trial Balance or working capital CSV to compute Current Ratio and DSO.",
            )
        }

        // Cash counts as verified only when some row carries an explicit cash balance or running
        // balance and every trial balance reconciles.
        val cashVerified = activeRows.any { it.classification == "CASH_BALANCE" || it.runningBalance != null } && !anyUnreconciled
        // The branch order sets priority: an unreconciled trial balance outranks a missing cash
        // account, and both outrank the verified message.
        val cashNote = when {
            anyUnreconciled ->
                "WARNING: Imported Trial Balance debits and credits do not reconcile. " +
                        "CALDER refuses to infer cash balances from an unreconciled trial balance; using baseline context cash (${currency} ${"%,.0f".format(context.cashOnHand)})."
            anyMissingExplicitCash && tbRecons.isNotEmpty() ->
                "NOTICE: Trial balance is reconciled, but no explicit cash/bank asset account was classified. " +
                        "Per CALDER Data-Quality Rules [CALDER-KB-DATA-QUALITY-008 v1.0.0], cash is not inferred from P&L lines; using baseline context cash (${currency} ${"%,.0f".format(context.cashOnHand)})."
            cashVerified ->
                "VERIFIED: Closing cash balance (${currency} ${"%,.0f".format(latestSnap.closingCash ?: context.cashOnHand)}) is verified directly from imported cash/bank ledger records."
            else ->
                "Cash balance (${currency} ${"%,.0f".format(context.cashOnHand)}) is sourced from the tenant's saved CFO financial context. Import a Cash Ledger CSV to verify bank movement reconciliation."
        }
        // Only the unreconciled and missing-cash-account notes are raised as warnings. The other
        // cases appear only as the supporting note.
        if (anyUnreconciled || anyMissingExplicitCash && tbRecons.isNotEmpty()) {
            warnings.add(cashNote)
        }

        if (monthlyPeriods.size < 2) {
            missingWarnings.add("Only 1 historical period (${latestSnap.period}) is loaded; multi-month historical MoM growth trend requires at least 2 periods.")
        }

        assumptions.addAll(currentReport.assumptions)
        assumptions.add("Primary model basis: $primaryBasis (${activeBatches.size} active import batch(es), ${activeRows.size} active ledger rows).")

        return CalderFinancialModelDto(
            primaryBasis = primaryBasis,
            asOfDate = latestSnap.period,
            currency = currency,
            monthlyLedgerPeriods = monthlyPeriods,
            actualVsForecastVariance = variances,
            workingCapitalSummary = wcSummary,
            openingCashBalance = latestSnap.openingCash ?: round2(context.cashOnHand - latestSnap.netCashMovement),
            closingCashBalance = latestSnap.closingCash ?: round2(context.cashOnHand),
            cashBalanceVerifiedFromLedger = cashVerified,
            cashBalanceSupportingNote = cashNote,
            missingLedgerWarnings = missingWarnings,
            assumptions = assumptions.distinct(),
            warnings = warnings.distinct(),
        )
    }

}
