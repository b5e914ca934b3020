package app.host.commercial

import kotlin.math.abs

class CalderXeroIntegrationService {

    private fun computeMaterialChangesFromSyncedRows(
        allRows: List<CalderPreviewRowDto>,
        currency: String,
        targetRunwayMonths: Int
    ): List<CalderXeroMaterialChangeDto> {
        // Compares the two most recent periods present in the synced rows
        val periods = allRows.map { it.period }.distinct().sorted()
        if (periods.size < 2) return emptyList()
        val priorPeriod = periods[periods.size - 2]
        val currentPeriod = periods.last()
        val priorRows = allRows.filter { it.period == priorPeriod }
        val currentRows = allRows.filter { it.period == currentPeriod }

        fun sumAmounts(rows: List<CalderPreviewRowDto>, classificationPredicate: (String) -> Boolean): Double {
            // Amounts are summed as absolute values, so a row's sign never reduces a total;
            // credits and debits both add.
            return rows.filter { classificationPredicate(it.classification) }.sumOf { abs(it.amount) }
        }

        val priorRev = sumAmounts(priorRows) { it.startsWith("REVENUE_") }
        val currRev = sumAmounts(currentRows) { it.startsWith("REVENUE_") }
        val priorCogs = sumAmounts(priorRows) { it == "DIRECT_COST_COGS" }
        val currCogs = sumAmounts(currentRows) { it == "DIRECT_COST_COGS" }
        // Zero revenue gives 0% rather than dividing by zero. For example, revenue 1,000 and COGS
        // 250 give 75.0.
        val priorGmPct = if (priorRev > 0.0) round2(((priorRev - priorCogs) / priorRev) * 100.0) else 0.0
        val currGmPct = if (currRev > 0.0) round2(((currRev - currCogs) / currRev) * 100.0) else 0.0
        // The OPEX_ prefix also covers payroll, cloud and sales/marketing, so those sub-totals are
        // parts of this total.
        val priorOpex = sumAmounts(priorRows) { it.startsWith("OPEX_") }
        val currOpex = sumAmounts(currentRows) { it.startsWith("OPEX_") }
        val priorPayroll = sumAmounts(priorRows) { it == "OPEX_PAYROLL" }
        val currPayroll = sumAmounts(currentRows) { it == "OPEX_PAYROLL" }
        val priorCloud = sumAmounts(priorRows) { it == "OPEX_CLOUD_SOFTWARE" }
        val currCloud = sumAmounts(currentRows) { it == "OPEX_CLOUD_SOFTWARE" }
        val priorSm = sumAmounts(priorRows) { it == "OPEX_SALES_MARKETING" }
        val currSm = sumAmounts(currentRows) { it == "OPEX_SALES_MARKETING" }

        // If several cash rows share a period, the last one in input order wins; with none, cash
        // is 0.0.
        val priorCash = priorRows.lastOrNull { it.classification == "CASH_BALANCE" }?.amount ?: 0.0
        val currCash = currentRows.lastOrNull { it.classification == "CASH_BALANCE" }?.amount ?: 0.0

        // Burn is floored at zero, so a profitable month has no burn. For example, revenue 100,
        // COGS 30 and opex 90 give a burn of 20.
        val priorBurn = round2(maxOf(0.0, priorCogs + priorOpex - priorRev))
        val currBurn = round2(maxOf(0.0, currCogs + currOpex - currRev))
        // Without a burn or positive cash the runway is reported as 24 months
        val priorRunway = if (priorBurn > 0.0 && priorCash > 0.0) round2(priorCash / priorBurn) else 24.0
        val currRunway = if (currBurn > 0.0 && currCash > 0.0) round2(currCash / currBurn) else 24.0

        val payrollDelta = round2(currPayroll - priorPayroll)
        val cloudDelta = round2(currCloud - priorCloud)
        val smDelta = round2(currSm - priorSm)
        val opexDriverNotes = listOfNotNull(
            if (abs(payrollDelta) > 0.0) "Payroll ${if (payrollDelta >= 0.0) "+" else ""}$currency ${String.format("%,.0f", payrollDelta)}" else null,
            if (abs(cloudDelta) > 0.0) "Cloud/Software ${if (cloudDelta >= 0.0) "+" else ""}$currency ${String.format("%,.0f", cloudDelta)}" else null,
            if (abs(smDelta) > 0.0) "Sales & Marketing ${if (smDelta >= 0.0) "+" else ""}$currency ${String.format("%,.0f", smDelta)}" else null
        ).joinToString(", ")

        return listOf(
            buildChange(priorPeriod, currentPeriod, "TOTAL_REVENUE", "Monthly Total Revenue", priorRev, currRev, "Revenue moved from $currency ${String.format("%,.0f", priorRev)} in $priorPeriod to $currency ${String.format("%,.0f", currRev)} in $currentPeriod."),
            buildChange(priorPeriod, currentPeriod, "GROSS_MARGIN_PCT", "Gross Margin (%)", priorGmPct, currGmPct, "Gross margin shifted by ${round2(currGmPct - priorGmPct)} percentage points ($priorGmPct% to $currGmPct%).", true),
            buildChange(priorPeriod, currentPeriod, "OPERATING_EXPENSES", "Total Operating Expenses", priorOpex, currOpex, "Operating expenses moved from $currency ${String.format("%,.0f", priorOpex)} to $currency ${String.format("%,.0f", currOpex)}${if (opexDriverNotes.isNotBlank()) " ($opexDriverNotes)" else ""}."),
            buildChange(priorPeriod, currentPeriod, "CLOSING_CASH", "Verified Closing Cash Balance", priorCash, currCash, "Reconciled Xero bank balance moved from $currency ${String.format("%,.0f", priorCash)} ($priorPeriod) to $currency ${String.format("%,.0f", currCash)} ($currentPeriod)."),
            buildChange(priorPeriod, currentPeriod, "CASH_RUNWAY_MONTHS", "Linear Cash Runway (Months)", priorRunway, currRunway, "Linear cash runway changed from $priorRunway months to $currRunway months against the $targetRunwayMonths-month board target.", true)
        )
    }

    private fun mapXeroAccountToCalderClassification(code: String, name: String, xeroType: String, xeroClass: String): String {
        val upperType = xeroType.uppercase()
        val upperClass = xeroClass.uppercase()
        val lowerName = name.lowercase()
        if (upperType == "BANK") return "CASH_BALANCE"
        // Order matters: BANK accounts are caught first, then any code starting with "3" or a
        // COGS-like name becomes direct cost before the revenue test can see it.
        if (upperType == "DIRECTCOSTS" || lowerName.contains("cost of goods") || lowerName.contains("hosting infrastructure") || code.startsWith("3")) return "DIRECT_COST_COGS"
        if (upperType == "REVENUE" || upperType == "SALES" || upperClass == "REVENUE" || code.startsWith("2")) {
            // Revenue is recurring unless the name or code marks it as services.
            return if (lowerName.contains("service") || lowerName.contains("advisory") || lowerName.contains("implementation") || code == "210") "REVENUE_SERVICES" else "REVENUE_RECURRING"
        }
        if (upperType == "CURRENT" && (lowerName.contains("receivable") || code == "610")) return "WORKING_CAPITAL_ASSET"
        if (upperType == "CURRLIAB" && (lowerName.contains("payable") || code == "800")) return "WORKING_CAPITAL_LIABILITY"
        if (upperType == "EXPENSE" || upperType == "OVERHEADS" || upperClass == "EXPENSE" || code.startsWith("4")) {
            // The first matching rule wins: payroll, then cloud/software, then sales/marketing. A
            // name holding both "software" and "sales" is therefore cloud/software.
            if (lowerName.contains("wage") || lowerName.contains("salari") || lowerName.contains("payroll") || lowerName.contains("kiwi") || lowerName.contains("super") || code in setOf("477", "478")) return "OPEX_PAYROLL"
            if (lowerName.contains("cloud") || lowerName.contains("software") || lowerName.contains("saas") || lowerName.contains("subscription") || code in setOf("463", "465")) return "OPEX_CLOUD_SOFTWARE"
            if (lowerName.contains("advertis") || lowerName.contains("marketing") || lowerName.contains("sales") || code in setOf("400", "401")) return "OPEX_SALES_MARKETING"
            return "OPEX_GENERAL_ADMIN"
        }
        return "EQUITY_OR_OTHER"
    }

    private fun inferClassFromType(xeroType: String): String {
        // Any type not listed, including an empty string, falls back to EQUITY.
        return when (xeroType.uppercase()) {
            "REVENUE", "SALES", "OTHERINCOME" -> "REVENUE"
            "EXPENSE", "OVERHEADS", "DIRECTCOSTS" -> "EXPENSE"
            "LIABILITY", "CURRLIAB", "TERMLIAB" -> "LIABILITY"
            "BANK", "CURRENT", "FIXED", "NONCURRENT" -> "ASSET"
            else -> "EQUITY"
        }
    }

    private fun csvSemanticKey(period: String, accountCode: String, classification: String, amount: Double): String {
        // The key ignores surrounding whitespace, case and the amount's sign, and it rounds to
        // cents. Rows whose amounts differ only in sign or beyond two decimals therefore produce
        // the same key.
        return "${period.trim()}|${accountCode.trim().uppercase()}|${classification.trim().uppercase()}|${String.format("%.2f", abs(amount))}"
    }
}
