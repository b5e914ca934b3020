/*
 * Implements CompanyExecutiveSource by adapting each executive's own service or database tables
 * into shared company records: capability answers, consultations, run history, events, usage
 * counters and handoffs. Services are reached through the constructor lambdas at call time, while
 * history, events, usage and handoff dates are also read directly over db connections. Every
 * projection is scoped to the caller's tenant and data mode, and a stored record that disagrees
 * with that context fails through check rather than being skipped. SOREN data lives under a tenant
 * derived by principal(), so SOREN queries bind that tenant where the others bind
 * context.tenantId. The companion's buildCalderCorporateFinanceBriefing turns finance and invoice
 * JSON snapshots plus cost data into CALDER's LIVE-only briefing, and consultations reach CALDER
 * only through the optional provider.
 */
package app.host.executive

import app.host.commercial.EzraAriaGrowthPortalService
import app.host.commercial.JunoConsultRequest
import app.host.commercial.JunoDataMode
import app.host.commercial.JunoExecutiveHandoffDto
import app.host.commercial.JunoExecutiveRunDto
import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.OrionConsultRequest
import app.host.commercial.OrionDataMode
import app.host.commercial.OrionExecutiveHandoffDto
import app.host.commercial.OrionExecutiveRunDto
import app.host.commercial.OrionIntelligenceExecutiveService
import app.host.commercial.RhysConsultRequest
import app.host.commercial.RhysDataMode
import app.host.commercial.RhysExecutiveRunRecord
import app.host.commercial.RhysRevenueExecutiveService
import app.host.engineering.AxiomTechnologyExecutiveService
import app.host.hq.HqAccessContext
import app.host.ops.HqOperationsCostDto
import app.host.persistence.CompanyOperatingRepository
import app.host.persistence.Database
import app.host.persistence.Dialect
import app.host.security.SorenConsultRequest
import app.host.security.SorenSecurityExecutiveService
import app.host.security.SorenSecurityPrincipal
import app.shared.domain.CompanyContributionKind
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyExecutiveInput
import app.shared.domain.CompanyExecutiveUsage
import app.shared.domain.CompanyHandoffState
import app.shared.domain.CompanyOperatingEvent
import app.shared.domain.CompanyOperatingPayload
import app.shared.domain.CompanyWorkBand
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.floor
import kotlin.time.Duration.Companion.days

/**
 * Each service argument is a lambda that is called where that executive is needed, so a method
 * reaches only the services for the executives it touches. When corporateFinanceBriefingProvider
 * is null, CALDER reports UNAVAILABLE, and consult falls back to its placeholder input.
 */
class RuntimeCompanyExecutiveSource(
    private val db: Database,
    private val rhys: () -> RhysRevenueExecutiveService,
    private val juno: () -> JunoRelationshipExecutiveService,
    private val orion: () -> OrionIntelligenceExecutiveService,
    private val soren: () -> SorenSecurityExecutiveService,
    private val axiom: () -> AxiomTechnologyExecutiveService,
    private val growth: () -> EzraAriaGrowthPortalService,
    private val corporateFinanceBriefingProvider: ((HqAccessContext, CompanyDataMode, String) -> CompanyExecutiveInput)? = null,
) : CompanyExecutiveSource {
    companion object {
        /**
         * One issued invoice entry; every amount is in minor units, so 12345 reads as 123.45 once
         * formatMinor divides by 100.
         */
        data class ParsedInvoiceRow(
            val customerName: String,
            val invoiceReference: String,
            val invoicedGrossMinor: Long,
            val recordedAppliedPaymentsMinor: Long,
            val invoiceBalanceMinor: Long,
        )

        /**
         * Per-source cap for history(): AXIOM and SOREN lists are cut with take, and each RHYS,
         * JUNO and ORION query gets it as maxRows, so an unfiltered call can return up to five
         * times this many events.
         */
        private const val EXECUTIVE_HISTORY_MAX_ROWS = 25
        /**
         * Size of the sliding window of run references kept per executive in usage(); older
         * references are dropped as newer rows arrive, while the counters still cover every row.
         */
        private const val EXECUTIVE_USAGE_RUN_REF_LIMIT = 20

        /**
         * Ignores keys it does not know, so extra fields in the finance and invoice snapshots do
         * not stop parsing; absent fields are handled by the null fallbacks at each read.
         */
        private val lenientJson = Json { ignoreUnknownKeys = true }

        /**
         * Formats a minor-unit amount by dividing by 100 and adding a currency marker: 123456 with
         * "usd" gives "US$1,234.56", and an unlisted code such as "chf" gives "CHF 1,234.56".
         * Every currency is treated as having two minor digits.
         */
        private fun formatMinor(minor: Long, currency: String): String {
            // Locale.US fixes comma grouping and a dot decimal point whatever the JVM default
            // locale is, so the briefing text does not change with the host.
            val formatted = String.format(Locale.US, "%,.2f", minor / 100.0)
            return when (currency.uppercase(Locale.US)) {
                "AUD" -> "A\$" + formatted
                "EUR" -> "EUR " + formatted
                "GBP" -> "GBP " + formatted
                "NZD" -> "NZ\$" + formatted
                "USD" -> "US\$" + formatted
                else -> currency.uppercase(Locale.US) + " " + formatted
            }
        }

        /**
         * Like formatMinor, but for amounts already in major units, as the Azure cost fields are;
         * only NZD and USD get symbols, so AUD prints as "AUD 12.50" here but as "A$12.50" through
         * formatMinor.
         */
        private fun formatMajor(amount: Double, currency: String): String {
            val formatted = String.format(Locale.US, "%,.2f", amount)
            return when (currency.uppercase(Locale.US)) {
                "NZD" -> "NZ\$" + formatted
                "USD" -> "US\$" + formatted
                else -> currency.uppercase(Locale.US) + " " + formatted
            }
        }

        /**
         * Builds the briefing in stages: cash, revenue, receivables and exceptions from the
         * finance snapshot, then invoice detail, then Azure cost, and only after that the
         * assessments, recommendations and risks derived from the totals gathered. Later stages
         * read the vars set by earlier ones, so the order of the sections matters. Missing or
         * unparseable JSON skips its section and changes the wording instead of failing, and now
         * is stamped onto the result.
         */
        fun buildCalderCorporateFinanceBriefing(
            context: HqAccessContext,
            mode: CompanyDataMode,
            operationsCost: HqOperationsCostDto,
            financialControlCentreJson: String?,
            issuedInvoicesJson: String?,
            localFacts: List<String> = emptyList(),
            now: Instant = Clock.System.now(),
        ): CompanyExecutiveInput {
            // Throws IllegalArgumentException outside LIVE, whereas corporateFinanceBriefing
            // returns null for those modes before any provider is called.
            require(mode == CompanyDataMode.LIVE) { "CALDER corporate finance briefing is restricted to LIVE mode" }
            val facts = mutableListOf<String>()
            val assessments = mutableListOf<String>()
            val risks = mutableListOf<String>()
            val recommendations = mutableListOf<String>()
            val evidenceRefs = mutableListOf<String>()
            // Null means the pocket was never seen in the snapshot, which is not the same as a
            // zero balance: the solvency assessment, the tax recommendation and the cash risk
            // below each branch on null.
            var mainCashMinor: Long? = null
            var taxReserveMinor: Long? = null
            var totalReconciledCashMinor: Long? = null
            // Starts as NZD and is overwritten by every account row, so after the loop it holds
            // the currency of the last account listed.
            var cashCurrency = "NZD"
            var taxCollectedMinor = 0L
            var invoicedExTaxMinor = 0L
            var recognisedExTaxMinor = 0L
            var invoicedGrossMinor = 0L
            var outstandingReceivablesMinor = 0L
            var overdueReceivableCount = 0
            var openExceptionCount = 0

            // Blank input, or JSON that fails to parse as an object, becomes null through
            // runCatching, which skips the whole finance-snapshot section instead of throwing.
            val fccRoot = financialControlCentreJson?.takeIf { it.isNotBlank() }?.let { raw ->
                runCatching { lenientJson.parseToJsonElement(raw).jsonObject }.getOrNull()
            }
            if (fccRoot != null) {
                // Added as soon as the snapshot parses, even if every array inside it turns out to
                // be empty.
                evidenceRefs.add("revolut://tnt-colter-limited/financial-control-centre/PRODUCTION")
                // A missing key or a non-array value is read as an empty array, so the loop does
                // nothing.
                val accountsArray = fccRoot["actualCashByAccount"] as? JsonArray ?: JsonArray(emptyList())
                val accountBreakdown = mutableListOf<String>()
                for (element in accountsArray) {
                    val obj = element.jsonObject
                    val name = obj["accountName"]?.jsonPrimitive?.contentOrNull?.trim() ?: ""
                    val currency = obj["currency"]?.jsonPrimitive?.contentOrNull?.trim()?.ifBlank { "NZD" } ?: "NZD"
                    // Prefers the available balance, falls back to the current balance, and uses
                    // zero when neither is a number.
                    val availableMinor = obj["availableBalanceMinor"]?.jsonPrimitive?.longOrNull
                        ?: obj["currentBalanceMinor"]?.jsonPrimitive?.longOrNull ?: 0L
                    cashCurrency = currency
                    // Only an account named Main, in any letter case, counts as operating cash; a
                    // name containing GST or TAX counts as tax reserve; any other account appears
                    // only in the breakdown text. Two accounts named main both add to
                    // mainCashMinor.
                    if (name.equals("Main", ignoreCase = true)) {
                        mainCashMinor = (mainCashMinor ?: 0L) + availableMinor
                    } else if (name.contains("GST", ignoreCase = true) || name.contains("TAX", ignoreCase = true)) {
                        taxReserveMinor = (taxReserveMinor ?: 0L) + availableMinor
                    }
                    // Unnamed accounts print as "Account" followed by their balance, each in its
                    // own currency.
                    accountBreakdown.add("${name.ifBlank { "Account" }} ${formatMinor(availableMinor, currency)}")
                }
                val totalsArray = fccRoot["totalReconciledCashByCurrency"] as? JsonArray ?: JsonArray(emptyList())
                for (element in totalsArray) {
                    val obj = element.jsonObject
                    val currency = obj["currency"]?.jsonPrimitive?.contentOrNull?.trim()?.ifBlank { cashCurrency } ?: cashCurrency
                    val amountMinor = obj["amountMinor"]?.jsonPrimitive?.longOrNull ?: 0L
                    // Totals in other currencies are ignored because the result is printed in
                    // cashCurrency: with cashCurrency NZD, rows of NZD 190000 and USD 5000 give
                    // 190000.
                    if (currency.equals(cashCurrency, ignoreCase = true)) {
                        totalReconciledCashMinor = (totalReconciledCashMinor ?: 0L) + amountMinor
                    }
                }
                // Without per-currency totals, fall back to the sum of the Main and tax pockets.
                if (totalReconciledCashMinor == null && accountsArray.isNotEmpty()) {
                    // With Main at 150000, a GST pocket at 40000 and no totals, this gives 190000,
                    // shown as NZ$1,900.00; other accounts are left out of this sum.
                    totalReconciledCashMinor = (mainCashMinor ?: 0L) + (taxReserveMinor ?: 0L)
                }
                // Stays null only when no total matched cashCurrency and there were no accounts,
                // and then no cash fact is written.
                if (totalReconciledCashMinor != null) {
                    val pocketDetail = if (accountBreakdown.isNotEmpty()) " (${accountBreakdown.joinToString(", ")})" else ""
                    facts.add(
                        "Cash in Revolut Business (Production): ${formatMinor(totalReconciledCashMinor, cashCurrency)}" +
                            " total reconciled cash across ${accountsArray.size} active account(s)$pocketDetail.",
                    )
                }
                // Monthly rows are summed across the whole array, so these totals cover every
                // month the snapshot lists; a missing field adds zero.
                val revenueArray = fccRoot["monthlyRecognisedRevenue"] as? JsonArray ?: JsonArray(emptyList())
                for (element in revenueArray) {
                    val obj = element.jsonObject
                    invoicedGrossMinor += obj["invoicedGrossMinor"]?.jsonPrimitive?.longOrNull ?: 0L
                    invoicedExTaxMinor += obj["invoicedExTaxMinor"]?.jsonPrimitive?.longOrNull ?: 0L
                    recognisedExTaxMinor += obj["recognisedRevenueExTaxMinor"]?.jsonPrimitive?.longOrNull ?: 0L
                    taxCollectedMinor += obj["taxMinor"]?.jsonPrimitive?.longOrNull ?: 0L
                }
                val receivablesArray = fccRoot["pendingAndOutstandingReceivables"] as? JsonArray ?: JsonArray(emptyList())
                for (element in receivablesArray) {
                    val obj = element.jsonObject
                    val outstanding = obj["outstandingMinor"]?.jsonPrimitive?.longOrNull ?: 0L
                    val daysPastDue = obj["daysPastDue"]?.jsonPrimitive?.intOrNull ?: 0
                    // Entries with nothing outstanding are skipped entirely, so a paid invoice
                    // that is past due is not counted as overdue.
                    if (outstanding > 0L) {
                        outstandingReceivablesMinor += outstanding
                        if (daysPastDue > 0) overdueReceivableCount++
                    }
                }
                val exceptionsArray = fccRoot["financialExceptions"] as? JsonArray ?: JsonArray(emptyList())
                // Counts every listed exception without looking at its content.
                openExceptionCount = exceptionsArray.size
            }

            // Parsed the same way as the finance snapshot; a blank or malformed payload skips
            // invoice detail and can drop to the finance-only fallback below.
            val invoiceRoot = issuedInvoicesJson?.takeIf { it.isNotBlank() }?.let { raw ->
                runCatching { lenientJson.parseToJsonElement(raw).jsonObject }.getOrNull()
            }
            var issuedInvoiceEntryCount: Int? = null
            var primaryCustomerLabel: String? = null
            if (invoiceRoot != null) {
                evidenceRefs.add("controlplane://founder-hq/reporting/invoices/PRODUCTION")
                val entriesArray = invoiceRoot["entries"] as? JsonArray ?: JsonArray(emptyList())
                val totalsArray = invoiceRoot["totalsByCurrency"] as? JsonArray ?: JsonArray(emptyList())
                // A non-null count is what later enables the revenue concentration assessment,
                // even when the count is zero.
                issuedInvoiceEntryCount = entriesArray.size

                data class ParsedInvoiceRow(
                    val customerName: String,
                    val invoiceReference: String,
                    val invoicedGrossMinor: Long,
                    val recordedAppliedPaymentsMinor: Long,
                    val invoiceBalanceMinor: Long,
                )

                val parsedEntries = entriesArray.map { el ->
                    val obj = el.jsonObject
                    ParsedInvoiceRow(
                        (obj["customerName"]?.jsonPrimitive?.contentOrNull?.trim() ?: "").ifBlank { "Customer" },
                        (obj["invoiceReference"]?.jsonPrimitive?.contentOrNull?.trim() ?: "").ifBlank { "Invoice" },
                        obj["invoicedGrossMinor"]?.jsonPrimitive?.longOrNull ?: 0L,
                        obj["recordedAppliedPaymentsMinor"]?.jsonPrimitive?.longOrNull ?: 0L,
                        obj["invoiceBalanceMinor"]?.jsonPrimitive?.longOrNull ?: 0L,
                    )
                }
                // Settled means a balance of exactly zero with some payment recorded, so a
                // zero-balance invoice with no payment is neither settled nor open.
                val settledEntries = parsedEntries.filter { it.invoiceBalanceMinor == 0L && it.recordedAppliedPaymentsMinor > 0L }
                val openEntries = parsedEntries.filter { it.invoiceBalanceMinor > 0L }
                // The first settled customer becomes the anchor of the first recommendation; with
                // no settled entries the first entry is used, and with no entries it stays null.
                primaryCustomerLabel = settledEntries.firstOrNull()?.customerName ?: parsedEntries.firstOrNull()?.customerName
                var nzdTotalsGross: Long? = null
                // If several NZD total rows exist the last one wins, and a non-numeric amount
                // there leaves null, so the entry sum is used instead.
                for (totEl in totalsArray) {
                    val totObj = totEl.jsonObject
                    val curr = totObj["currency"]?.jsonPrimitive?.contentOrNull?.trim() ?: ""
                    if (curr.equals("NZD", ignoreCase = true)) {
                        nzdTotalsGross = totObj["invoicedGrossMinor"]?.jsonPrimitive?.longOrNull
                    }
                }
                // Falls through three sources: the NZD total row, else the sum of entry amounts if
                // positive, else the finance snapshot's invoicedGrossMinor. With no totals and
                // entries of 80000 and 35000, the result is 115000.
                val totalGross = nzdTotalsGross
                    ?: parsedEntries.sumOf { it.invoicedGrossMinor }.takeIf { it > 0L }
                    ?: invoicedGrossMinor
                // Identical customer and reference pairs are listed once in the settled label.
                val customerSummary = settledEntries.map { "${it.customerName} (${it.invoiceReference})" }.distinct()
                val settledLabel = if (customerSummary.isNotEmpty()) ": ${customerSummary.joinToString(", ")}" else ""
                // Chooses the ex-GST figure by priority. With invoiced and recognised ex-tax both
                // zero, gross 115000 and GST 15000, the third branch yields 100000; if GST is zero
                // or not below gross, the result is zero.
                val resolvedExTaxMinor = when {
                    invoicedExTaxMinor > 0L -> invoicedExTaxMinor
                    recognisedExTaxMinor > 0L -> recognisedExTaxMinor
                    totalGross > taxCollectedMinor && taxCollectedMinor > 0L -> totalGross - taxCollectedMinor
                    else -> 0L
                }
                // When both the ex-GST figure and GST are zero or less, the bracketed breakdown is
                // left out.
                val exTaxDetail = if (resolvedExTaxMinor <= 0L && taxCollectedMinor <= 0L) {
                    ""
                } else {
                    // The recognised amount is shown only when it is below the ex-GST figure: with
                    // 100000 invoiced ex-GST and 60000 recognised the note appears, and with both
                    // at 100000 it does not.
                    val recognitionNote = if (recognisedExTaxMinor in 0L until resolvedExTaxMinor) {
                        "; ${formatMinor(recognisedExTaxMinor, "NZD")} recognised revenue"
                    } else {
                        ""
                    }
                    " (${formatMinor(resolvedExTaxMinor, "NZD")} ex-GST plus ${formatMinor(taxCollectedMinor, "NZD")} GST$recognitionNote)"
                }
                // This fact always formats in NZD, while the fallback branch below uses
                // cashCurrency; the outstanding amount comes from the finance snapshot, so it
                // reads zero when that snapshot is missing.
                facts.add(
                    "Production customer invoicing: ${formatMinor(totalGross, "NZD")} gross$exTaxDetail" +
                        " across ${parsedEntries.size} issued production invoice(s) (${settledEntries.size} settled in full$settledLabel; " +
                        "${openEntries.size} awaiting payment, ${formatMinor(outstandingReceivablesMinor, "NZD")} outstanding).",
                )
            } else if (fccRoot != null && invoicedGrossMinor > 0L) {
                // Used only when invoice JSON is absent but the finance snapshot shows positive
                // gross invoicing; the ex-GST figure falls back to recognised revenue, which may
                // itself be zero.
                val fallbackExTaxMinor = invoicedExTaxMinor.takeIf { it > 0L } ?: recognisedExTaxMinor
                facts.add(
                    "Production customer invoicing: ${formatMinor(invoicedGrossMinor, cashCurrency)} gross" +
                        " (${formatMinor(fallbackExTaxMinor, cashCurrency)} ex-GST plus ${formatMinor(taxCollectedMinor, cashCurrency)} GST)," +
                        " with ${formatMinor(outstandingReceivablesMinor, cashCurrency)} outstanding receivables.",
                )
            }

            // A blank Azure currency is treated as NZD for every cost figure below.
            val azureCurrency = operationsCost.azureCurrency.ifBlank { "NZD" }
            // The detailed cost text needs both the known flag and a month-to-date figure;
            // otherwise the connection status line is written instead.
            if (operationsCost.azureCostKnown && operationsCost.azureMonthToDatePostedCost != null) {
                evidenceRefs.add("azure://cost-management/subscription")
                val mtd = formatMajor(operationsCost.azureMonthToDatePostedCost, azureCurrency)
                val preCutover = operationsCost.azureHistoricalPreCutoverPostedCost?.let { formatMajor(it, azureCurrency) }
                val postCutover = operationsCost.azurePostCutoverPostedCost?.let { formatMajor(it, azureCurrency) }
                val dailyRunRate = operationsCost.azureDailyRunRateEstimate?.let { formatMajor(it, azureCurrency) }
                val steadyState = operationsCost.azureSteadyStateMonthlyEstimate?.let { formatMajor(it, azureCurrency) }
                val forecast = operationsCost.azureMonthEndForecastEstimate?.let { formatMajor(it, azureCurrency) }
                facts.add(
                    buildString {
                        append("Azure infrastructure cost: $mtd month-to-date")
                        // The cutover split is shown only when both halves are present, never one
                        // alone.
                        if (preCutover != null && postCutover != null) {
                            append(" ($preCutover historical pre-cutover plus $postCutover post-cutover)")
                        }
                        // Steady-state text is nested under the run rate, so it is dropped when
                        // the daily rate is missing even if an estimate exists.
                        if (dailyRunRate != null) {
                            append(", running at $dailyRunRate/day")
                            if (steadyState != null) append(" (~$steadyState per 30 days steady-state)")
                        }
                        if (forecast != null) append(", with a $forecast month-end forecast")
                        append(".")
                    },
                )
            } else {
                // When no action text is supplied, a fixed note about telemetry not being loaded
                // fills the brackets.
                facts.add(
                    "Azure infrastructure cost status: ${operationsCost.azureConnectionStatus}" +
                        " (${operationsCost.azureActionRequired ?: "live billing telemetry not yet loaded"}).",
                )
            }
            // Caller-supplied facts are used only when the finance snapshot did not parse, and at
            // most three are taken.
            if (fccRoot == null && localFacts.isNotEmpty()) facts.addAll(localFacts.take(3))

            // The detailed solvency wording needs both the Main and tax pockets; with only a total
            // it uses the shorter cash sentence, and with nothing a note that balances could not
            // be read.
            if (mainCashMinor != null && taxReserveMinor != null) {
                // Reserve minus GST collected: 40000 against 30000 gives a 10000 buffer, while
                // 20000 against 30000 gives -10000, printed as 10000 below the GST collected.
                val taxSurplusMinor = taxReserveMinor - taxCollectedMinor
                val taxCoverageDetail = if (taxSurplusMinor >= 0L) {
                    "fully covers recorded production GST collected (${formatMinor(taxCollectedMinor, cashCurrency)}) with a " +
                        "${formatMinor(taxSurplusMinor, cashCurrency)} reserve buffer"
                } else {
                    "is ${formatMinor(-taxSurplusMinor, cashCurrency)} below recorded production GST collected " +
                        "(${formatMinor(taxCollectedMinor, cashCurrency)})"
                }
                assessments.add(
                    "COLTER is solvent on verified cash with $overdueReceivableCount overdue production receivable(s): the " +
                        "${formatMinor(taxReserveMinor, cashCurrency)} GST and TAX reserve $taxCoverageDetail, while Main operating cash stands at " +
                        "${formatMinor(mainCashMinor, cashCurrency)}.",
                )
            } else if (totalReconciledCashMinor != null) {
                // Reached when a cash total is known but at least one of the Main or tax pockets
                // was not seen.
                assessments.add(
                    "Verified Revolut Business cash stands at ${formatMinor(totalReconciledCashMinor, cashCurrency)} with " +
                        "${formatMinor(outstandingReceivablesMinor, cashCurrency)} in outstanding production receivables ($overdueReceivableCount overdue).",
                )
            } else {
                assessments.add(
                    "Live corporate bank balances could not be read in this session; review Finance & Accounting to confirm Revolut Business sync status.",
                )
            }

            val dailyRunRate = operationsCost.azureDailyRunRateEstimate
            // Skipped for zero or negative rates, which also keeps the coverage division below
            // away from a zero divisor.
            if (operationsCost.azureCostKnown && dailyRunRate != null && dailyRunRate > 0.0) {
                // Without a steady-state estimate, 30 days of the daily rate is used, so 7.25 per
                // day gives 217.50.
                val steadyState = operationsCost.azureSteadyStateMonthlyEstimate ?: (dailyRunRate * 30.0)
                // Main cash is converted from minor to major units, divided by the daily rate and
                // floored: 150000 at 7.25 per day gives 1500.00 / 7.25 = 206.9, reported as 206
                // days. Null when Main was not seen, which drops the coverage clause.
                val cloudCoverageDays = mainCashMinor?.let { floor(it / 100.0 / dailyRunRate).toInt() }
                assessments.add(
                    buildString {
                        append(
                            "Wave 1 infrastructure optimisation reduced current Azure spend to ${formatMajor(dailyRunRate, azureCurrency)}/day " +
                                "(~${formatMajor(steadyState, azureCurrency)}/30 days)",
                        )
                        if (cloudCoverageDays != null) {
                            append(
                                ", meaning Main operating cash alone covers roughly $cloudCoverageDays" +
                                    " days of current Azure cloud run-rate before off-platform operating costs",
                            )
                        }
                        append(".")
                    },
                )
            }
            // Fires for zero or one issued entries, and only when the invoice JSON parsed, since
            // the count stays null otherwise.
            if (issuedInvoiceEntryCount != null && issuedInvoiceEntryCount <= 1) {
                assessments.add(
                    "Commercial revenue is concentrated in $issuedInvoiceEntryCount settled customer engagement, so converting active assessment delivery into recurring monthly retainers is the highest-leverage financial priority.",
                )
            }

            // Falls back to generic wording when no customer name was found.
            val anchorCustomer = primaryCustomerLabel ?: "settled customer"
            recommendations.add(
                "Focus 1 - Recurring revenue conversion: convert the $anchorCustomer assessment relationship into recurring monthly subscription revenue and close the next 1 to 2 production assessments to build Main operating liquidity.",
            )
            // Depends only on whether a tax pocket was seen; Main cash does not affect this
            // choice.
            if (taxReserveMinor != null) {
                recommendations.add(
                    "Focus 2 - Protect tax ring-fencing: keep the ${formatMinor(taxReserveMinor, cashCurrency)} GST and TAX pocket ring-fenced in Revolut Business so GST and provisional tax obligations remain 100% cash-backed.",
                )
            } else {
                recommendations.add(
                    "Focus 2 - Reconcile cash reserves: verify Revolut Business Main and tax reserve pockets in Finance & Accounting before committing new cash outflows.",
                )
            }
            // Added on every call, whatever the cost data above showed.
            recommendations.add(
                "Focus 3 - Hold cloud discipline and connect accounting: keep Azure spend inside the post-cutover ~NZ\$220/month band and connect Xero read-only accounting so off-platform SaaS, legal, and supplier bills are measured alongside Revolut and Azure.",
            )

            risks.add(
                "Accounting completeness: Xero or general-ledger expense feeds are not connected yet, so non-Azure operating expenses outside Revolut Business and Azure Cost Management remain unmeasured.",
            )
            // The threshold is in minor units like mainCashMinor, so it trips below 2,500.00 in
            // cashCurrency; nothing is added when Main was not seen.
            if (mainCashMinor != null && mainCashMinor < 250000L) {
                risks.add(
                    "Operating cash buffer: Main pocket free cash is ${formatMinor(mainCashMinor, cashCurrency)} (excluding the ring-fenced tax pocket), leaving limited buffer for unbudgeted fixed commitments.",
                )
            }
            // Any listed exception, even one, adds this risk with the count.
            if (openExceptionCount > 0) {
                risks.add(
                    "Reconciliation attention: $openExceptionCount open financial reconciliation exception(s) are flagged in the Financial Control Centre.",
                )
            }
            risks.add(
                "Governance boundary: CALDER provides read-only verified corporate financial snapshots; autonomous payment execution and material financial commitments remain constrained and held by the founder.",
            )
            // Appended on every call after the source refs; distinct() below then lists each ref
            // once.
            evidenceRefs.add("operator-directive:colter-eos-01:calder-independent-evaluation")
            // Returned with no gate and SOURCE_SNAPSHOT, matching what conversationCapability
            // reports for CALDER in LIVE.
            return CompanyExecutiveInput(
                "calder", context.tenantId, mode, facts, assessments, risks, recommendations,
                evidenceRefs.distinct(), now, null, CompanyContributionKind.SOURCE_SNAPSHOT,
            )
        }
    }

    /**
     * Branch order matters: the first case sends RHYS, JUNO and ORION to UNAVAILABLE in
     * SYNTHETIC_TEST before the second grants them native consultation. So ("orion",
     * SYNTHETIC_TEST) is UNAVAILABLE, ("soren", SYNTHETIC_TEST) is NATIVE_CONSULTATION, and CALDER
     * needs both LIVE and a configured provider.
     */
    override fun conversationCapability(executiveId: String, mode: CompanyDataMode): CompanyContributionKind = when {
        executiveId in setOf("rhys", "juno", "orion") && mode == CompanyDataMode.SYNTHETIC_TEST -> CompanyContributionKind.UNAVAILABLE
        executiveId in setOf("rhys", "juno", "orion", "soren", "axiom") -> CompanyContributionKind.NATIVE_CONSULTATION
        executiveId == "calder" && mode == CompanyDataMode.LIVE && corporateFinanceBriefingProvider != null -> CompanyContributionKind.SOURCE_SNAPSHOT
        executiveId in setOf("aria", "ezra") && mode == CompanyDataMode.LIVE -> CompanyContributionKind.SOURCE_SNAPSHOT
        else -> CompanyContributionKind.UNAVAILABLE
    }

    /**
     * Returns null for any non-LIVE mode or when no provider is configured; consult turns that
     * null into an UNAVAILABLE input.
     */
    override fun corporateFinanceBriefing(context: HqAccessContext, mode: CompanyDataMode, question: String): CompanyExecutiveInput? {
        if (mode != CompanyDataMode.LIVE) return null
        return corporateFinanceBriefingProvider?.invoke(context, mode, question)
    }

    /**
     * Decoder for stored run and handoff JSON; unknown keys are ignored, but a missing required
     * field still fails decoding and the exception propagates.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Gathers native run events, for every executive or only the given executiveId, first from the
     * AXIOM and SOREN services and then from the RHYS, JUNO and ORION run tables. Results are
     * grouped by source in that order, not merged by time, and each source is capped separately.
     * Any record whose own tenant or mode disagrees with the request fails the whole call through
     * check.
     */
    override fun history(context: HqAccessContext, mode: CompanyDataMode, executiveId: String?): List<CompanyOperatingEvent> {
        // UNCLASSIFIED is rejected up front with IllegalArgumentException.
        require(mode != CompanyDataMode.UNCLASSIFIED)
        return buildList {
            if (executiveId == null || executiveId == "axiom") {
                // The cap is applied after the service returns its list, so ordering is whatever
                // listRuns provides.
                axiom().listRuns(context.tenantId, mode.name).take(EXECUTIVE_HISTORY_MAX_ROWS).forEach { run ->
                    check(run.tenantId == context.tenantId && run.dataClassification == mode.name) { "AXIOM history context mismatch" }
                    // AXIOM meta is a pipe-separated list read by position: index 8 supplies the
                    // event time, with an error if it is absent, and index 7 stands in for a
                    // missing actorId.
                    val call = run.meta.split('|')
                    // A blank title falls back to the tool name as the label placed before the
                    // status.
                    val status = run.title.ifBlank { run.toolName }
                    add(historyExecution(context, mode, "axiom", run.runId, run.toolName, "$status: ${run.status}.", run.status, call.getOrNull(8) ?: error("Native run timestamp is missing"), run.actorId ?: call.getOrNull(7), run.correlationId, run.durationMs, run.evidenceRefs))
                }
            }
            if (executiveId == null || executiveId == "soren") {
                val principal = principal(context)
                // SOREN runs are fetched for both the derived SOREN tenant and the request tenant,
                // and distinct() avoids a second query when they are equal. The combined list is
                // sorted on the createdAt strings and then capped.
                listOf(principal.tenantId, context.tenantId).distinct()
                    .flatMap { tenant -> soren().listRuns(SorenSecurityPrincipal(context.human.userId, tenant), tenant, mode.name) }
                    .sortedByDescending { it.createdAt }
                    .take(EXECUTIVE_HISTORY_MAX_ROWS).forEach {
                        // SOREN meta is split on a control-character separator and read by
                        // position: index 2 must equal the mode, index 1 is the action, index 4
                        // the actor and index 5 a comma list of evidence refs.
                        val call = it.meta.split('\u001F'); check(call.getOrNull(2) == mode.name) { "SOREN history mode mismatch" }
                        val operation = call.getOrNull(1) ?: error("SOREN run action is missing")
                        // Blank entries are dropped, and a missing field gives an empty list.
                        val evidence = call.getOrNull(5)?.split(',')?.filter(String::isNotBlank).orEmpty()
                        add(historyExecution(context, mode, "soren", it.runId, operation, "$operation: ${it.decisionOutcome}.", it.decisionOutcome, it.createdAt, call.getOrNull(4), null, null, evidence))
                    }
            }
            // SYNTHETIC_TEST stops here, so the run tables are not read in that mode.
            if (mode == CompanyDataMode.SYNTHETIC_TEST) return@buildList
            // Table names come from this fixed list, which is all that gets interpolated into the
            // SQL; the executiveId filter keeps only the requested one.
            db.withConnection { c -> listOf("rhys", "juno", "orion").filter { executiveId == null || executiveId == it }.forEach { table ->
                c.prepareStatement(
                    "SELECT run_json,completed_at FROM ${table}_executive_run WHERE tenant_id=? AND data_mode=? ORDER BY completed_at DESC,run_id",
                ).use { statement ->
                    statement.setString(1, context.tenantId)
                    statement.setString(2, mode.name)
                    // Caps rows at the driver, separately for each table.
                    statement.maxRows = EXECUTIVE_HISTORY_MAX_ROWS
                    statement.executeQuery().use { rows ->
                        while (rows.next()) {
                            // Kept as a raw string and compared with the JSON's completedAt by
                            // exact string equality, so two spellings of the same instant fail the
                            // check.
                            val completed = rows.getString("completed_at")
                            when (table) {
                                "juno" -> {
                                    // JUNO rows must match table, tenant, mode and completion
                                    // time; the operation is toolName, falling back to the trigger
                                    // type.
                                    val http = json.decodeFromString(JunoExecutiveRunDto.serializer(), rows.getString("run_json"))
                                    check(
                                        http.executiveId == table && http.tenantId == context.tenantId &&
                                            http.dataMode.name == mode.name && http.completedAt == completed,
                                    ) { "JUNO history context mismatch" }
                                    add(
                                        historyExecution(
                                            context,
                                            mode,
                                            table,
                                            http.runId,
                                            http.toolName ?: http.triggerType,
                                            http.summary,
                                            http.decisionOutcome,
                                            completed,
                                            http.actorId,
                                            http.correlationId,
                                            http.durationMs,
                                            http.evidenceRefs,
                                        ),
                                    )
                                }
                                "rhys" -> {
                                    // RHYS records carry no executiveId to check and no evidence
                                    // refs, so an empty list is passed.
                                    val run = json.decodeFromString(RhysExecutiveRunRecord.serializer(), rows.getString("run_json"))
                                    check(
                                        run.tenantId == context.tenantId && run.dataMode.name == mode.name &&
                                            run.completedAt == completed,
                                    ) { "RHYS history context mismatch" }
                                    add(historyExecution(context, mode, table, run.runId, run.triggerType, run.summary, run.runOutcome, completed, run.actorId, run.correlationId, run.durationMs, emptyList()))
                                }
                                else -> {
                                    // Reached only for "orion", since the other two names in the
                                    // list have their own branches.
                                    val store = json.decodeFromString(OrionExecutiveRunDto.serializer(), rows.getString("run_json"))
                                    check(
                                        store.executiveId == table && store.tenantId == context.tenantId &&
                                            store.dataMode.name == mode.name && store.completedAt == completed,
                                    ) { "ORION history context mismatch" }
                                    add(historyExecution(context, mode, table, store.runId, store.toolName ?: store.triggerType, store.summary, store.decisionOutcome, completed, store.actorId, store.correlationId, store.durationMs, store.evidenceRefs))
                                }
                            }
                        }
                    }
                }
            } }
        }
    }

    /**
     * Projects SOREN findings and AXIOM release states as activity events, then appends conflicts
     * where an AXIOM handoff is closed but its linked SOREN finding is still open. Each query is
     * capped at 50 rows, and the three groups are appended in that order rather than merged by
     * time.
     */
    override fun events(context: HqAccessContext, mode: CompanyDataMode): List<CompanyOperatingEvent> {
        require(mode != CompanyDataMode.UNCLASSIFIED)
        val tenant = context.tenantId
        val sorenTenant = principal(context).tenantId
        return db.withConnection { c ->
            buildList {
                // Each pair gives the executive id, the table and its key column; these are
                // constants, so only they reach the SQL text.
                listOf("soren" to ("soren_security_finding" to "finding_id"), "axiom" to ("axiom_release_state" to "id"))
                    .forEach { (id, shape) ->
                val (table, key) = shape
                // SOREN rows are filtered on the derived SOREN tenant and data_mode, AXIOM rows on
                // the request tenant and data_classification.
                c.prepareStatement(
                    "SELECT $key,status,updated_at FROM $table " +
                        "WHERE tenant_id=? AND ${if (id == "soren") "data_mode" else "data_classification"}=? ORDER BY updated_at DESC,$key",
                ).use { statement ->
                    statement.setString(1, if (id == "soren") sorenTenant else tenant); statement.setString(2, mode.name)
                    statement.maxRows = 50
                    statement.executeQuery().use { rows ->
                        while (rows.next()) {
                            val source = "$id://${if (id == "soren") "findings" else "releases"}/${rows.getString(1)}"
                            // A blank status is replaced with an explicit UNKNOWN label.
                            val state = rows.getString("status").ifBlank { "UNKNOWN (source status missing)" }
                            // updated_at must parse as an ISO instant; a malformed value throws
                            // and aborts the call.
                            val changed = Instant.parse(rows.getString("updated_at"))
                            val eventPayload = CompanyOperatingPayload.NativeActivity(id, source, state, changed, "${id.uppercase()} ${if (id == "soren") "finding" else "release"} ${rows.getString(1)} records $state.", listOf(source))
                            // Events are stamped with the request tenant, even for rows read under
                            // the SOREN tenant.
                            add(eventsEvent(tenant, mode, source, eventPayload, changed))
                        }
                    }
                }
                                                 }
                // An AXIOM handoff marked resolved while its linked SOREN finding is still open is reported as a conflict.
                val sorenJoin = if (db.hostDialect == Dialect.HOSTED_TSQL) {
                    "CONCAT('ax-soren-intake-',f.finding_id)"
                } else {
                    "'ax-soren-intake-' || f.finding_id"
                }
                // The join rebuilds the expected AXIOM handoff id from the finding id, using
                // CONCAT on the hosted T-SQL dialect and || elsewhere; the two status lists define
                // closed on the AXIOM side and still open on the SOREN side.
                c.prepareStatement(
                    """
                        SELECT h.id,h.status AS technical_status,f.finding_id,f.status AS security_status,h.updated_at
                        FROM axiom_executive_handoff h JOIN soren_security_finding f ON h.id=$sorenJoin
                        WHERE h.tenant_id=? AND h.data_classification=? AND f.tenant_id=? AND f.data_mode=?
                        AND h.status IN ('RESOLVED','VERIFIED_BY_SOREN')
                        AND f.status IN ('OPEN','TRIAGED','REMEDIATION_PLANNED','IN_PROGRESS','READY_FOR_RETEST','RETEST_FAILED')
                        ORDER BY h.updated_at DESC,h.id
                    """.trimIndent(),
                ).use { statement ->
                    statement.setString(1, tenant); statement.setString(2, mode.name)
                    // Parameters 1 and 2 bind the AXIOM side to the request tenant; parameters 3
                    // and 4 bind the SOREN side to the derived SOREN tenant.
                    statement.setString(3, sorenTenant); statement.setString(4, mode.name); statement.maxRows = 50
                    statement.executeQuery().use { rows ->
                        while (rows.next()) {
                            val axiomId = rows.getString("id"); val sorenId = rows.getString("finding_id")
                            val technical = rows.getString("technical_status"); val security = rows.getString("security_status")
                            // Both statuses are part of the fingerprint, so the event id stays the
                            // same while nothing changes and becomes a new id once either side's
                            // status moves.
                            val fingerprint = "$axiomId:$technical:$sorenId:$security"
                            // Hex-encoding the SHA-256 digest gives a fixed-length id however long
                            // the ids and statuses are.
                            val hash = MessageDigest.getInstance("SHA-256").digest(fingerprint.toByteArray(Charsets.UTF_8))
                                .joinToString("") { "%02x".format(it) }
                            val id = "native-security-closure:$hash"
                            val payload = CompanyOperatingPayload.Conflict(
                                id,
                                "Technical closure and security verification disagree for finding $sorenId.",
                                mapOf("axiom" to "AXIOM records $technical on $axiomId.", "soren" to "SOREN still records $security on $sorenId."),
                                listOf("axiom://handoffs/$axiomId", "soren://findings/$sorenId"),
                                "A technical closure claim is not SOREN verification. This disagreement does not authorise release or risk acceptance.",
                                "colter",
                                "Have AXIOM and SOREN reconcile the linked finding and retest evidence. Request founder approval only if a material exception is proposed.",
                            )
                            // The conflict is timed by the AXIOM handoff's updated_at.
                            add(eventsEvent(tenant, mode, id, payload, Instant.parse(rows.getString("updated_at"))))
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts runs per executive within [from, to), limited to a span of 93 days. Each table is
     * queried by day bounds, then every row is checked against the exact instants. The run_json
     * tables (RHYS, JUNO, ORION) yield tool, failure and latency counters, while AXIOM and SOREN
     * give only run counts and outcomes.
     */
    override fun usage(context: HqAccessContext, mode: CompanyDataMode, from: Instant, to: Instant): List<CompanyExecutiveUsage> {
        // Each require throws IllegalArgumentException: for UNCLASSIFIED, for an empty or reversed
        // range, or for a span over 93 days.
        require(mode != CompanyDataMode.UNCLASSIFIED); require(from < to); require(to - from <= 93.days)
        // These day strings are only a coarse SQL filter; the exact boundary is enforced row by
        // row below.
        val (startDay, endDay) = CompanyOperatingRepository.usageDayBounds(from, to)
        return db.withConnection { c ->
            listOf("rhys", "juno", "orion", "axiom", "soren").mapNotNull { id ->
                if (mode == CompanyDataMode.SYNTHETIC_TEST && id in setOf("rhys", "juno", "orion")) return@mapNotNull null
                // SYNTHETIC_TEST drops RHYS, JUNO and ORION entirely rather than reporting zero.
                // AXIOM and SOREN are generic: their rows are read from plain columns by
                // created_at, while the others decode run_json by completed_at.
                val generic = id == "axiom" || id == "soren"
                val table = when (id) { "juno" -> "juno_executive_run"; "rhys" -> "rhys_executive_run"; "axiom" -> "axiom_executive_run"; "orion" -> "orion_executive_run"; else -> "soren_executive_run" }
                // AXIOM classifies rows in data_classification, every other table in data_mode.
                val mode_column = if (id == "axiom") "data_classification" else "data_mode"
                val time_column = if (generic) "created_at" else "completed_at"
                // For generic tables column 1 is the run id, which the else branch below reads by
                // index.
                val columns = if (generic) "${if (id == "axiom") "id" else "run_id"},status,created_at" else "run_json,completed_at"
                var run_count = 0; var tool_count = 0; var latency = 0L; val outcomes = linkedMapOf<String, Int>()
                val engines = linkedSetOf<String>(); val runRefs = ArrayDeque<String>()
                // The two tenant parameters let SOREN match its derived tenant or the request
                // tenant; every other executive binds the request tenant twice.
                c.prepareStatement(
                    "SELECT $columns FROM $table WHERE (tenant_id=? OR tenant_id=?) AND $mode_column=? AND $time_column>=? AND $time_column<? ORDER BY $time_column",
                ).use { usage ->
                    usage.setString(1, if (id == "soren") principal(context).tenantId else context.tenantId)
                    usage.setString(2, context.tenantId)
                    usage.setString(3, mode.name)
                    usage.setString(4, startDay)
                    usage.setString(5, endDay)
                    usage.executeQuery().use { rows ->
                        while (rows.next()) {
                            val occurredAt = Instant.parse(rows.getString(time_column))
                            // Rows outside the exact window are skipped: with from at 10:30, a row
                            // at 09:00 the same day can pass the day-bound SQL but is dropped
                            // here, and to is exclusive.
                            if (occurredAt < from || occurredAt >= to) continue
                            var run = ""
                            var outcome = ""
                            var trigger: String? = null
                            var duration: Long? = null
                            var provider: String? = null
                            var model: String? = null
                            when (id) {
                                "juno" -> {
                                    val dto = json.decodeFromString(JunoExecutiveRunDto.serializer(), rows.getString("run_json"))
                                    // The decoded JSON must agree with the queried tenant, mode
                                    // and timestamp, compared here as Instants.
                                    check(dto.executiveId == id && dto.tenantId == context.tenantId && dto.dataMode.name == mode.name && Instant.parse(dto.completedAt) == occurredAt) { "JUNO usage context mismatch" }
                                    run = dto.runId; outcome = dto.decisionOutcome; trigger = dto.triggerType; duration = dto.durationMs; provider = dto.provider; model = dto.modelId
                                }
                                "rhys" -> {
                                    val dto = json.decodeFromString(RhysExecutiveRunRecord.serializer(), rows.getString("run_json"))
                                    check(dto.tenantId == context.tenantId && dto.dataMode.name == mode.name && Instant.parse(dto.completedAt) == occurredAt) { "RHYS usage context mismatch" }
                                    run = dto.runId; outcome = dto.runOutcome; trigger = dto.triggerType; duration = dto.durationMs
                                }
                                "orion" -> {
                                    val dto = json.decodeFromString(OrionExecutiveRunDto.serializer(), rows.getString("run_json"))
                                    check(dto.executiveId == id && dto.tenantId == context.tenantId && dto.dataMode.name == mode.name && Instant.parse(dto.completedAt) == occurredAt) { "ORION usage context mismatch" }
                                    run = dto.runId
                                    outcome = dto.decisionOutcome
                                    trigger = dto.triggerType
                                    duration = dto.durationMs
                                    provider = dto.provider
                                    model = dto.modelId
                                }
                                else -> { run = rows.getString(1); outcome = rows.getString("status") }
                            }
                            // A blank run id or outcome, or a negative duration, fails the whole
                            // usage call.
                            check(run.isNotBlank() && outcome.isNotBlank() && (duration ?: 0L) >= 0L) { "Invalid native run counters" }
                            // A run counts as a tool run when its trigger is TOOL_INVOCATION or
                            // starts with TOOL:; generic rows have no trigger and are never
                            // counted.
                            run_count += 1; if (trigger == "TOOL_INVOCATION" || trigger?.startsWith("TOOL:") == true) tool_count += 1
                            // addExact throws ArithmeticException instead of wrapping if the
                            // summed durations overflow Long; a missing duration adds zero.
                            latency = Math.addExact(latency, duration ?: 0L); outcomes[outcome] = (outcomes[outcome] ?: 0) + 1
                            // Engine labels are deduplicated in first-seen order, with UNKNOWN
                            // standing in for a missing half.
                            if (provider != null || model != null) engines += "${provider ?: "UNKNOWN"} / ${model ?: "UNKNOWN"}"
                            runRefs.addLast("$id://runs/$run")
                            // Rows arrive oldest first, so trimming from the front keeps the 20
                            // most recent refs: after 25 rows, refs 6 to 25 remain.
                            if (runRefs.size > EXECUTIVE_USAGE_RUN_REF_LIMIT) runRefs.removeFirst()
                        }
                    }
                }
                // Generic executives get null for tool count, failures and latency. The failure
                // figure sums only the outcomes FAILED, ERROR and FAILURE, so SUCCESS 3, FAILED 1
                // and ERROR 2 give 3.
                CompanyExecutiveUsage(
                    id, context.tenantId, mode, run_count, if (generic) null else tool_count,
                    if (generic) null else outcomes.filterKeys { it in setOf("FAILED", "ERROR", "FAILURE") }.values.sum(),
                    if (generic) null else latency, outcomes,
                    engines.toList(), null, runRefs.toList(),
                    listOf(
                        "Counters cover persisted native runs, not exceptions that never wrote a record. At most $EXECUTIVE_USAGE_RUN_REF_LIMIT run references are shown.",
                        "Recorded execution engines are not proof of provider usage. Token estimates and default zero costs are excluded.",
                    ) + if (generic) {
                        // Added only for AXIOM and SOREN, whose tool and latency fields are null.
                        listOf(
                            "This usage adapter does not project generic tool metadata or measured latency; native history shows fields that are recorded. Period uses record creation time.",
                        )
                    } else {
                        emptyList()
                    },
                )
            }
        }
    }

    /**
     * Routes a question to one executive and normalises the reply into CompanyExecutiveInput.
     * Native services get the request tenant and the human user id, except SOREN, which uses the
     * derived principal; the reply's tenant and mode are checked where the DTO carries them. An
     * unknown executiveId throws IllegalArgumentException.
     */
    override fun consult(context: HqAccessContext, mode: CompanyDataMode, executiveId: String, question: String): CompanyExecutiveInput {
        val tenant = context.tenantId
        val actor = context.human.userId
        val now = Clock.System.now()
        // In SYNTHETIC_TEST, RHYS, JUNO and ORION answer with a placeholder input instead of
        // calling their services.
        if (mode == CompanyDataMode.SYNTHETIC_TEST && executiveId in setOf("rhys", "juno", "orion")) return consultInput(
            executiveId, tenant, mode, now,
            listOf("UNKNOWN: $executiveId has no distinct SYNTHETIC_TEST consultation mode."), emptyList(), listOf("LIVE and SANDBOX data were not substituted."),
            listOf("Use a supported source mode without mixing data classifications."), emptyList(),
        )
        return when (executiveId) {
            "aria" -> {
                // ARIA reads only LIVE workspace state; other modes get a placeholder that names
                // the mode.
                if (mode != CompanyDataMode.LIVE) return consultInput(
                    executiveId, tenant, mode, now,
                    listOf("UNKNOWN: ARIA's existing workspace has no $mode projection."), emptyList(),
                    listOf("LIVE growth state was not read into a test-mode consultation."), listOf("Use the existing ARIA workspace for LIVE growth evidence."), emptyList(),
                )
                // Facts and evidence refs both come from the experiment list, so an empty list
                // yields no facts and no refs.
                val payload = growth().ariaWorkspace(tenant); check(payload.tenantId == tenant) { "ARIA context mismatch" }
                consultInput(
                    executiveId, tenant, mode, now, payload.experiments.map { "Recorded experiment ${it.experimentId}: ${it.status}." },
                    listOf(payload.growthStrategyHeadline), listOf("Growth activity and pipeline do not prove paid revenue or CALDER financial correctness."),
                    listOf("Review ARIA's current growth plan and measured experiment results."),
                    payload.experiments.map { "aria://experiments/${it.experimentId}" },
                )
            }
            "ezra" -> {
                if (mode != CompanyDataMode.LIVE) return consultInput(executiveId, tenant, mode, now, listOf("UNKNOWN: provider state is not projected into $mode."), emptyList(), emptyList(), listOf("Do not treat test mode as provider approval."), emptyList())
                val payload = growth().ezraWorkspace(tenant); check(payload.tenantId == tenant) { "EZRA context mismatch" }
                // The gate value is passed on as the gate only when it equals
                // WAITING_PROVIDER_APPROVAL; any other value appears only as a fact, with a null
                // gate.
                val gate = payload.linkedInIntegration.externalProviderGate
                consultInput(
                    executiveId, tenant, mode, now, listOf("LinkedIn provider gate reported by EZRA: $gate."),
                    listOf("External provider approval is not an engineering failure."), listOf("Provider availability does not grant external publication authority."),
                    listOf("Keep publication governed by EZRA's existing approval and provider controls."), listOf("ezra://linkedin/provider-gate"), gate.takeIf { it == "WAITING_PROVIDER_APPROVAL" },
                )
            }
            "juno" -> {
                // Enum valueOf maps the shared mode by name and throws IllegalArgumentException if
                // the service enum has no constant with that name.
                val dto = juno().consult(tenant, JunoConsultRequest(question = question, dataMode = JunoDataMode.valueOf(mode.name)), actor); check(dto.tenantId == tenant && dto.dataMode.name == mode.name) { "JUNO context mismatch" }
                consultInput(executiveId, tenant, mode, now, dto.facts, dto.inferences, emptyList(), dto.recommendations, dto.evidenceRefs)
            }
            "rhys" -> {
                // The last argument is a fresh "company-consult-" string with a random UUID, made
                // anew on every call.
                val dto = rhys().consultRhys(tenant, RhysConsultRequest(question = question, dataMode = RhysDataMode.valueOf(mode.name)), actor, "company-consult-${java.util.UUID.randomUUID()}"); check(dto.tenantId == tenant && dto.dataMode.name == mode.name) { "RHYS context mismatch" }
                consultInput(executiveId, tenant, mode, now, dto.facts, dto.inferences, emptyList(), dto.recommendations, dto.evidenceRefs)
            }
            "axiom" -> {
                // AXIOM returns single strings, each wrapped as a one-element list; its reply is
                // not checked against tenant or mode here.
                val dto = axiom().consult(tenant, actor, question, mode.name)
                consultInput(executiveId, tenant, mode, now, listOf(dto.fact), listOf(dto.assessment), listOf(dto.risk), listOf(dto.recommendation), dto.evidenceRefs)
            }
            "orion" -> {
                val dto = orion().consult(tenant, OrionConsultRequest(question = question, dataMode = OrionDataMode.valueOf(mode.name)), actor); check(dto.tenantId == tenant && dto.dataMode.name == mode.name) { "ORION context mismatch" }
                // ORION inferences and hypotheses are merged into the assessments, inferences
                // first.
                consultInput(executiveId, tenant, mode, now, dto.facts, dto.inferences + dto.hypotheses, emptyList(), dto.recommendations, dto.evidenceRefs)
            }
            "soren" -> soren().let { service ->
                val subject = principal(context)
                // SOREN is consulted under the derived principal and its tenant, and its lists
                // pass through unchanged.
                val dto = service.consult(subject, subject.tenantId, SorenConsultRequest(question, mode.name))
                consultInput(executiveId, tenant, mode, now, dto.fact, dto.assessment, dto.risk, dto.recommendation, dto.evidenceRefs)
            }
            "calder" -> {
                // A null briefing, from a non-LIVE mode or a missing provider, becomes an
                // UNAVAILABLE placeholder rather than an error.
                val calderInput = corporateFinanceBriefing(context, mode, question)
                calderInput ?: CompanyExecutiveInput(
                    "calder", tenant, mode,
                    listOf("UNKNOWN: corporate finance snapshot is only available in LIVE mode; $mode was not substituted."),
                    emptyList(),
                    listOf("CALDER remains constrained under founder-held financial authority; no autonomous material financial actions are permitted."),
                    listOf("Switch to LIVE mode or open Financial reporting for verified corporate records."),
                    emptyList(), now, null, CompanyContributionKind.UNAVAILABLE,
                )
            }
            else -> throw IllegalArgumentException("Executive source is not available for $executiveId")
        }
    }

    /**
     * Projects handoffs from the JUNO and ORION tables, then from the AXIOM and SOREN services,
     * with creation times for the latter taken from their handoff tables. Results are appended in
     * that source order, not sorted. Every service handoff needs a matching date row, since
     * getValue throws NoSuchElementException otherwise.
     */
    override fun handoffs(context: HqAccessContext, mode: CompanyDataMode): List<CompanyOperatingEvent> {
        val tenant = context.tenantId
        val rows = mutableListOf<CompanyOperatingEvent>()
        // SYNTHETIC_TEST skips the JUNO and ORION tables; AXIOM and SOREN below are read in every
        // mode.
        if (mode != CompanyDataMode.SYNTHETIC_TEST) db.withConnection { c ->
            val juno_classification = if (mode == CompanyDataMode.LIVE) "LIVE" else "SYNTHETIC_TEST"
            // JUNO rows are read under LIVE for LIVE and under SYNTHETIC_TEST for any other mode
            // that reaches here, and the stored JSON must agree on tenant and classification.
            c.prepareStatement("SELECT handoff_json FROM juno_executive_handoff WHERE tenant_id=? AND data_classification=? ORDER BY created_at,handoff_id").use {
                it.setString(1, tenant); it.setString(2, juno_classification); it.executeQuery().use { found ->
                    while (found.next()) {
                        val handoff = json.decodeFromString(JunoExecutiveHandoffDto.serializer(), found.getString(1))
                        check(handoff.tenantId == tenant && handoff.dataClassification.name == juno_classification) { "JUNO handoff context mismatch" }
                        rows.handoffsProject(
                            tenant,
                            mode,
                            handoff.handoffId,
                            "juno",
                            handoff.targetExecutive,
                            handoff.reason,
                            handoff.status.name,
                            handoff.evidenceRefs,
                            handoff.createdAt,
                            handoff.createdBy,
                            "juno",
                        )
                    }
                }
            }

            // ORION non-LIVE handoffs are queried under SANDBOX_FIXTURE for any mode other than
            // LIVE that reaches here.
            val orion_classification = if (mode == CompanyDataMode.LIVE) "LIVE" else "SANDBOX_FIXTURE"
            c
                .prepareStatement(
                    "SELECT handoff_json FROM orion_executive_handoff " +
                        "WHERE tenant_id=? AND data_classification=? ORDER BY created_at,handoff_id",
                ).use {
                    it.setString(1, tenant)
                    it.setString(2, orion_classification)
                    it.executeQuery().use { found ->
                        while (found.next()) {
                            // ORION handoffs use the intelligence summary as the handoff summary.
                            val handoff = json.decodeFromString(OrionExecutiveHandoffDto.serializer(), found.getString(1))
                            check(handoff.tenantId == tenant && handoff.dataClassification.name == orion_classification) { "ORION handoff context mismatch" }
                            rows.handoffsProject(
                                tenant,
                                mode,
                                handoff.handoffId,
                                "orion",
                                handoff.targetExecutive,
                                handoff.intelligenceSummary,
                                handoff.status.name,
                                handoff.evidenceRefs,
                                handoff.createdAt,
                                handoff.createdBy,
                                "orion",
                            )
                        }
                    }
                }
        }
        // Loaded before listing, so each AXIOM handoff can take its created_at by id.
        val axiom_dates = handoffDates("axiom_executive_handoff", tenant, mode)
        val axiomHandoffs = axiom().listHandoffs(tenant, mode.name)
        // AXIOM handoffs get a fixed UNKNOWN actor, and the sender comes from the record itself.
        axiomHandoffs.forEach { record ->
            rows.handoffsProject(
                tenant,
                mode,
                record.handoffId,
                "axiom",
                record.toExecutive,
                record.summary,
                record.status,
                record.evidenceRefs,
                axiom_dates.getValue(record.handoffId),
                "UNKNOWN:legacy-axiom-source",
                record.fromExecutive,
            )
        }
        val soren_principal = principal(context)
        val soren_dates = handoffDates("soren_executive_handoff", soren_principal.tenantId, mode)
        // SOREN meta is indexed directly, with index 2 as the reason and index 6 as a comma list
        // of refs, so meta with fewer than seven fields throws. Every SOREN handoff is projected
        // with status OPEN, which maps to CREATED.
        soren().listHandoffs(soren_principal, soren_principal.tenantId, dataMode = mode.name).forEach { record ->
            val value = record.meta.split('\u001F'); val reason = value[2]; val refs = value[6].split(',').filter(String::isNotBlank)
            rows.handoffsProject(
                tenant,
                mode,
                record.handoffId,
                "soren",
                record.targetExecutive,
                reason,
                "OPEN",
                refs,
                soren_dates.getValue(record.handoffId),
                "UNKNOWN:legacy-soren-source",
                "soren",
            )
        }
        return rows
    }

    /**
     * Only the two named tables map to SQL, so no caller text reaches the query; SOREN's
     * handoff_id is aliased to id so both read column 1 as the key. A repeated id keeps the date
     * of the last row read.
     */
    private fun handoffDates(table: String, tenant: String, mode: CompanyDataMode): Map<String, String> {
        val sql = when (table) {
            "axiom_executive_handoff" -> "SELECT id,created_at FROM axiom_executive_handoff WHERE tenant_id=? AND data_classification=?"
            "soren_executive_handoff" -> "SELECT handoff_id AS id,created_at FROM soren_executive_handoff WHERE tenant_id=? AND data_mode=?"
            else -> throw IllegalArgumentException("Unsupported native handoff store")
        }
        return db.withConnection { c ->
            c.prepareStatement(sql).use { statement ->
                statement.setString(1, tenant); statement.setString(2, mode.name)
                statement.executeQuery().use { rows -> buildMap { while(rows.next()) put(rows.getString(1), rows.getString(2)) } }
            }
        }
    }

    /**
     * Builds the SOREN principal from the human user id and the storage tenant that
     * nativeStorageTenantId returns for the request tenant; history, events, usage, consult and
     * handoffs all use it for SOREN queries.
     */
    private fun principal(context: HqAccessContext): SorenSecurityPrincipal = SorenSecurityPrincipal(
        context.human.userId, SorenSecurityExecutiveService.nativeStorageTenantId(context.tenantId, false),
    )

    private fun consultInput(executiveId: String, tenant: String, mode: CompanyDataMode, at: Instant, facts: List<String>, assessments: List<String>, risks: List<String>, recommendations: List<String>, refs: List<String>, gate: String? = null): CompanyExecutiveInput {
        // Mirrors conversationCapability for the executives routed through here; CALDER never
        // reaches this helper, and SOREN and AXIOM get NATIVE_CONSULTATION in every mode.
        val capability = when {
            executiveId in setOf("aria", "ezra") && mode != CompanyDataMode.LIVE -> CompanyContributionKind.UNAVAILABLE
            executiveId in setOf("rhys", "juno", "orion") && mode == CompanyDataMode.SYNTHETIC_TEST -> CompanyContributionKind.UNAVAILABLE
            executiveId in setOf("aria", "ezra") -> CompanyContributionKind.SOURCE_SNAPSHOT
            else -> CompanyContributionKind.NATIVE_CONSULTATION
        }
        return CompanyExecutiveInput(executiveId, tenant, mode, facts, assessments, risks, recommendations, refs, at, gate, capability)
    }

    private fun MutableList<CompanyOperatingEvent>.handoffsProject(tenant: String, mode: CompanyDataMode, sourceId: String, source: String, target: String, summary: String, status: String, refs: List<String>, at: String, actor: String, fromExecutive: String) {
        // The same source-qualified id, such as juno:H1, serves as event id, correlation, ref and
        // source entity, so handoff ids only need to be unique within one source.
        val id = "$source:$sourceId"
        // Both executive names are lowercased, so a sender recorded as AXIOM and one recorded as
        // axiom end up the same.
        val payload = CompanyOperatingPayload.Handoff(
            id,
            fromExecutive.lowercase(),
            target.lowercase(),
            summary,
            CompanyWorkBand.MONITOR,
            refs,
            handoffState(status),
            sourceEntityId = "$source:$sourceId",
            sourceState = status,
        )
        // Instant.parse on the stored creation string throws if it is not an ISO instant.
        add(
            CompanyOperatingEvent(
                "$source:$sourceId",
                tenant,
                mode,
                actor,
                null,
                "$source:$sourceId",
                source,
                0,
                0,
                listOf(fromExecutive.lowercase(), target.lowercase()),
                "$source:$sourceId",
                null,
                payload,
                Instant.parse(at),
            ),
        )
    }

    // Maps each source's handoff vocabulary onto the shared handoff states; unknown states fail.
    private fun handoffState(status: String): CompanyHandoffState = when (status.uppercase()) {
        "CREATED", "OPEN", "PROPOSED", "DELIVERED", "PLANNED" -> CompanyHandoffState.CREATED
        "ACKNOWLEDGED", "ACCEPTED" -> CompanyHandoffState.ACKNOWLEDGED
        "IN_PROGRESS", "EVALUATED_TRIAL", "EVALUATED_ASSESS", "READY_FOR_RETEST" -> CompanyHandoffState.IN_PROGRESS
        "BLOCKED", "RETURNED_FOR_INFORMATION", "ARCHIVED", "EVALUATED_HOLD" -> CompanyHandoffState.BLOCKED
        "COMPLETED", "ACTIONED", "APPLIED", "VERIFIED_BY_SOREN", "RESOLVED", "EVALUATED_ADOPT" -> CompanyHandoffState.COMPLETED
        "REJECTED", "DISMISSED", "EVALUATED_REJECT" -> CompanyHandoffState.REJECTED
        else -> error("Unsupported source handoff state: $status")
    }

    /**
     * Shared shape for events(): a fixed UNKNOWN actor, the ref reused as correlation and source
     * ref, and colter as the only audience.
     */
    private fun eventsEvent(
        tenant: String,
        mode: CompanyDataMode,
        ref: String,
        payload: CompanyOperatingPayload,
        at: Instant,
    ): CompanyOperatingEvent = CompanyOperatingEvent(
        ref, tenant, mode, "UNKNOWN:native-source-actor", null, ref, "native", 0,
        4, listOf("colter"), ref, null, payload, at,
    )

    private fun historyExecution(
        context: HqAccessContext,
        mode: CompanyDataMode,
        executiveId: String,
        runId: String,
        operation: String,
        outcome: String,
        status: String,
        startedAt: String,
        actorId: String?,
        correlationId: String?,
        durationMs: Long?,
        evidenceRefs: List<String>,
    ): CompanyOperatingEvent {
        // A blank run id, operation or status, or a negative duration, throws
        // IllegalStateException and aborts the whole history call.
        check(runId.isNotBlank() && operation.isNotBlank() && status.isNotBlank() && (durationMs == null || durationMs >= 0L)) { "Invalid native history metadata" }
        val sourceId = "$executiveId://runs/$runId"
        // The start time must be an ISO instant; AXIOM passes a meta field here, the others a
        // stored timestamp.
        val occurredAt = Instant.parse(startedAt)
        // Outcome text is cut to 2,000 characters, and blank text becomes operation and status,
        // for example "scan: OK.".
        val instruction = outcome.take(2_000).ifBlank { "$operation: $status." }
        // The run's own source id is appended to the evidence refs and duplicates are removed, so
        // every event cites itself exactly once.
        val payload = CompanyOperatingPayload.NativeActivity(
            executiveId,
            sourceId,
            status,
            occurredAt,
            instruction,
            (evidenceRefs + sourceId).distinct(),
            false,
            actorId,
            correlationId,
            operation,
            durationMs,
        )
        // A missing actor or correlation becomes UNKNOWN in the event envelope, while the payload
        // keeps the nulls.
        return CompanyOperatingEvent(
            sourceId,
            context.tenantId,
            mode,
            actorId ?: "UNKNOWN",
            null,
            correlationId ?: "UNKNOWN",
            executiveId,
            0,
            4,
            listOf(executiveId),
            sourceId,
            null,
            payload,
            occurredAt,
        )
    }
}
