/*
 * Turns one CSV text into a preview that can be checked before anything is committed.
 * previewImport runs parseCsv, takes the first non-blank row as the headers, picks a format with
 * detectFormat and a column mapping with resolveMapping, then builds one preview row per remaining
 * line through local helpers that log issues as they go. Amounts come from the injected guard's
 * strict parser. Each row's class comes from a declared column, the cash-ledger rules or classify,
 * and each row gets a SHA-256 fingerprint for duplicate checks. The guard is the only state the
 * engine keeps between calls.
 */
package app.host.commercial

import java.security.MessageDigest
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * Reads a finance CSV (general ledger, Xero trial balance, cash ledger or revenue/expense sheet)
 * into classified preview rows. Every text cell passes the input guard; a row with an unsafe or
 * invalid cell carries validation errors and is never committable. Duplicates are detected by row
 * fingerprint, both within the file and against fingerprints already stored for the tenant.
 */
class CalderImportEngine(private val guard: FinanceInputGuard) {

    /**
     * Fingerprints in existingFingerprints only raise DUPLICATE_EXISTING warnings; they never turn
     * a row into an error. A file with a header but no data rows passes the empty check and
     * returns zero rows with canCommit false.
     */
    fun previewImport(request: CalderImportPreviewRequest, existingFingerprints: Set<String>): CalderImportPreviewResponse {
        // Rows whose cells are all blank are dropped before the header is chosen and before
        // numbering, so row numbers count non-blank data rows only and can differ from positions
        // in the file when it has blank lines.
        val table = parseCsv(request.rawCsv).filter { row -> row.any { it.isNotBlank() } }
        // require throws IllegalArgumentException with this message when no non-blank row exists
        // at all.
        require(table.isNotEmpty()) { "The import file is empty." }
        // Trimmed header names are the keys used from here on; a caller's explicit mapping must
        // match them exactly, case included.
        val headers = table.first().map { it.trim() }
        val dataRows = table.drop(1)
        val format = detectFormat(request.format, headers)
        val mapping = resolveMapping(headers, request.columnMapping)
        // Null when the request's default is blank or unreadable; rows without a usable period
        // cell then fail with INVALID_PERIOD.
        val defaultPeriod = normalizePeriod(request.defaultPeriod)
        // Used for rows whose currency cell is blank or unmapped; a blank request default becomes
        // NZD.
        val defaultCurrency = request.defaultCurrency.trim().uppercase().ifBlank { "NZD" }

        val issues = mutableListOf<CalderImportValidationIssueDto>()
        // Holds the fingerprints of error-free rows seen so far in this file, so the first copy
        // stays valid and only the second and later copies are flagged.
        val seen = mutableSetOf<String>()
        val rows = dataRows.mapIndexed { index, cells ->
            // Row numbers count data rows from 1, so row 1 is the first line after the header.
            val rowNumber = index + 1
            val errors = mutableListOf<String>()
            // Every issue goes to the response list, but only ERROR severity lands in this row's
            // errors, so WARNING issues such as duplicates or unknown classifications never block
            // the row.
            fun issue(field: String, code: String, message: String, severity: String = "ERROR") {
                issues += CalderImportValidationIssueDto(rowNumber, severity, code, field, message)
                if (severity == "ERROR") errors += message
            }
            // Maps each trimmed header to this row's trimmed cell. A short row reads missing cells
            // as empty, cells beyond the header count are dropped, and with repeated header names
            // the last column wins because associate keeps the later pair.
            val raw = headers.indices.associate { headers[it] to (cells.getOrNull(it)?.trim() ?: "") }
            fun cell(column: String?): String = column?.let { raw[it] } ?: ""
            // Returns the guard's cleaned text even when the cell is unsafe; the UNSAFE_CELL error
            // on the row is what keeps it from being committed.
            fun text(column: String?, field: String): String {
                val sanitized = guard.sanitizeCell(cell(column))
                if (!sanitized.safe) {
                    issue(field, "UNSAFE_CELL", "Cell '$field' rejected: ${sanitized.threats.joinToString { it.name }}.")
                }
                return sanitized.cleaned
            }
            // Unmapped or blank cells give null with no issue; an unparsable cell gives null plus
            // an INVALID_AMOUNT error. Accounting negatives are rewritten first, so "(250.00)"
            // reaches the guard as "-250.00".
            fun number(column: String?, field: String): Double? {
                val value = cell(column)
                if (column == null || value.isBlank()) return null
                val parsed = guard.parseAmount(parenthesesToMinus(value))
                if (!parsed.valid) {
                    issue(field, "INVALID_AMOUNT", "Value '$value' in '$field' is not a valid amount.")
                    return null
                }
                return parsed.value!!.toDouble()
            }

            val rawDate = cell(mapping.periodColumn)
            // A mapped, non-blank date cell is used on its own. If it cannot be read, the period
            // is null even when the request default is valid; only a blank or unmapped cell falls
            // back to the default.
            val period = if (mapping.periodColumn != null && rawDate.isNotBlank()) normalizePeriod(rawDate) else defaultPeriod
            if (period == null) issue("period", "INVALID_PERIOD", "Period '${rawDate.ifBlank { request.defaultPeriod }}' is not a recognisable month (expected YYYY-MM).")
            val accountCode = text(mapping.accountCodeColumn, "accountCode")
            val accountName = text(mapping.accountNameColumn, "accountName")
            val description = text(mapping.descriptionColumn, "description")
            // Checked on the sanitized values, so a cell that the guard empties counts as missing.
            if (accountCode.isBlank() && accountName.isBlank() && description.isBlank()) {
                issue("accountName", "MISSING_ACCOUNT", "Row has no account code, account name or description.")
            }
            // The currency cell is upper-cased but not passed through the guard. Any non-null
            // result from validateCurrency is treated as the rejection.
            val currency = cell(mapping.currencyColumn).uppercase().ifBlank { defaultCurrency }
            if (guard.validateCurrency(currency) != null) issue("currency", "INVALID_CURRENCY", "Currency '$currency' is not an ISO 4217 code.")

            val debit = number(mapping.debitColumn, "debit")
            val credit = number(mapping.creditColumn, "credit")
            val inflow = number(mapping.inflowColumn, "inflow")
            val outflow = number(mapping.outflowColumn, "outflow")
            val balance = number(mapping.balanceColumn, "balance")
            val explicitAmount = number(mapping.amountColumn, "amount")
            // Precedence is the explicit amount, then debit minus credit, then inflow minus
            // outflow, then the balance. Example: debit 500 with credit blank gives 500, and debit
            // blank with credit 200 gives -200. An invalid amount cell is null here, so a valid
            // debit/credit pair still fills the amount.
            val amount = explicitAmount
                ?: if (debit != null || credit != null) (debit ?: 0.0) - (credit ?: 0.0)
                else if (inflow != null || outflow != null) (inflow ?: 0.0) - (outflow ?: 0.0)
                else balance
            // Skipped when an earlier error message contains the word "amount", so an
            // INVALID_AMOUNT row does not also get MISSING_AMOUNT. The test reads the message
            // text, so rewording those messages changes this check.
            if (amount == null && errors.none { it.contains("amount", ignoreCase = true) }) {
                issue("amount", "MISSING_AMOUNT", "Row has no amount, debit/credit or inflow/outflow value.")
            }

            // Name and description joined by a space feed the keyword rules and the UNCLASSIFIED
            // message; the code goes to classify separately for its prefix rules.
            val label = listOf(accountName, description).joinToString(" ")
            // Normalised so that "opex-payroll" and "Opex Payroll" both become OPEX_PAYROLL before
            // the lookup in CLASSIFICATIONS.
            val declared = cell(mapping.classificationColumn).trim().uppercase().replace(' ', '_').replace('-', '_')
            // The first branch that holds wins. A recognised declared value comes first. For cash
            // ledgers the next branches are a positive inflow, then a positive outflow, then a
            // balance-only row whose amount equals its balance. Everything else goes to the
            // keyword rules in classify.
            val classification = when {
                declared in CLASSIFICATIONS -> declared
                format == CalderImportFormat.CASH_LEDGER.name && inflow != null && (inflow) > 0.0 -> "CASH_INFLOW"
                format == CalderImportFormat.CASH_LEDGER.name && outflow != null && (outflow) > 0.0 -> "CASH_OUTFLOW"
                format == CalderImportFormat.CASH_LEDGER.name && balance != null && amount == balance -> "CASH_BALANCE"
                else -> classify(accountCode, label, amount ?: 0.0, format)
            }
            // An unrecognised declared value is only a warning, and the inferred classification is
            // used in its place.
            if (declared.isNotBlank() && declared !in CLASSIFICATIONS) {
                issue("classification", "UNKNOWN_CLASSIFICATION", "Classification '$declared' is not recognised; inferred $classification.", "WARNING")
            }
            // Warns whenever the final class is EQUITY_OR_OTHER, including when the file declared
            // that class itself.
            if (classification == "EQUITY_OR_OTHER") {
                issue("classification", "UNCLASSIFIED", "Account '${label.trim()}' could not be mapped and is held as EQUITY_OR_OTHER.", "WARNING")
            }

            // Rounded half-up to cents, and a missing amount is stored as 0.0. Example: 99.999
            // scales to 9999.9, rounds to 10000 and ends as 100.0.
            val rounded = amount?.let { Math.round(it * 100.0) / 100.0 } ?: 0.0
            // The key joins, with '|', the period (or the raw date when unparsed), the upper-cased
            // code, the lower-cased name and description, the class, the amount to two decimals
            // and the currency. Locale.ROOT keeps the decimal point as '.', so the same row hashes
            // alike under any JVM locale. Changing any part or the order of this string makes
            // every fingerprint differ from those passed in as existing.
            val fingerprint = sha256Hex(listOf(period ?: rawDate, accountCode.uppercase(), accountName.lowercase(), description.lowercase(),
                classification, "%.2f".format(Locale.ROOT, rounded), currency).joinToString("|"))
            // Rows with errors are never added to seen or checked against existing fingerprints,
            // so a later valid copy of an erroneous row is not flagged. A row already flagged
            // within this file is not checked against the existing set.
            val duplicateInBatch = errors.isEmpty() && !seen.add(fingerprint)
            val duplicateExisting = errors.isEmpty() && !duplicateInBatch && fingerprint in existingFingerprints
            if (duplicateInBatch) issue("row", "DUPLICATE_IN_FILE", "Row repeats an earlier row of this file.", "WARNING")
            if (duplicateExisting) issue("row", "DUPLICATE_EXISTING", "Row is already part of an active import.", "WARNING")

            // rawAmount keeps the source text: the amount cell, or else the non-blank debit,
            // credit, inflow and outflow cells joined by '/'. debit and credit fall back to inflow
            // and outflow, and runningBalance is kept only for cash ledgers.
            CalderPreviewRowDto(
                rowNumber = rowNumber,
                period = period ?: rawDate,
                rawDate = rawDate,
                accountCode = accountCode,
                accountName = accountName,
                description = description,
                classification = classification,
                currency = currency,
                rawAmount = cell(mapping.amountColumn).ifBlank { listOf(cell(mapping.debitColumn), cell(mapping.creditColumn), cell(mapping.inflowColumn), cell(mapping.outflowColumn)).filter { it.isNotBlank() }.joinToString("/") },
                amount = rounded,
                debit = debit ?: inflow,
                credit = credit ?: outflow,
                runningBalance = if (format == CalderImportFormat.CASH_LEDGER.name) balance else null,
                rowFingerprint = fingerprint,
                isDuplicateInBatch = duplicateInBatch,
                isDuplicateExisting = duplicateExisting,
                validationErrors = errors,
                rawSourceValues = raw,
            )
        }

        // Valid rows exclude duplicates, but duplicates are only warnings, so canCommit needs just
        // zero error rows and at least one valid row. Example: three clean rows, one of them a
        // repeat, give validRowCount 2, duplicateRowCount 1 and canCommit true.
        val valid = rows.filter { it.validationErrors.isEmpty() && !it.isDuplicateInBatch && !it.isDuplicateExisting }
        val errorCount = rows.count { it.validationErrors.isNotEmpty() }
        // Reconciliation sums every error-free row, duplicates included, while the class totals
        // and periodsCovered use valid rows only. Valid rows always carry a YYYY-MM period, so the
        // plain string sort is chronological.
        return CalderImportPreviewResponse(
            fileName = request.fileName,
            detectedFormat = format,
            availableHeaders = headers,
            appliedMapping = mapping,
            totalRows = rows.size,
            validRowCount = valid.size,
            duplicateRowCount = rows.count { it.isDuplicateInBatch || it.isDuplicateExisting },
            errorRowCount = errorCount,
            canCommit = errorCount == 0 && valid.isNotEmpty(),
            rows = rows,
            issues = issues,
            trialBalanceReconciliation = if (format == CalderImportFormat.XERO_TRIAL_BALANCE.name) reconcile(rows.filter { it.validationErrors.isEmpty() }) else null,
            summaryByClassification = valid.groupBy { it.classification }.mapValues { (_, r) -> Math.round(r.sumOf { it.amount } * 100.0) / 100.0 },
            periodsCovered = valid.map { it.period }.distinct().sorted(),
        )
    }

    /** A month as YYYY-MM from the common spellings (2026-10, 2026-10-31, 10/2026, 31/10/2026, Oct 2026); null if none fits. */
    fun normalizePeriod(raw: String): String? {
        val value = raw.trim()
        if (value.isEmpty()) return null
        // Year first, with an optional day and a trailing time: "2026-3" and "2026/03/15T09:00"
        // both give 2026-03. A match with a bad month returns null at once, and the later patterns
        // are not tried.
        Regex("""(\d{4})[-/.](\d{1,2})(?:[-/.]\d{1,2})?(?:[T ].*)?""").matchEntire(value)?.let { m ->
            return yearMonth(m.groupValues[1].toInt(), m.groupValues[2].toInt())
        }
        // Month then year, with an optional leading day, so day-month-year order is assumed:
        // "31/10/2026" gives 2026-10, while "10/31/2026" reads 31 as the month and returns null.
        Regex("""(?:\d{1,2}[-/.])?(\d{1,2})[-/.](\d{4})""").matchEntire(value)?.let { m ->
            return yearMonth(m.groupValues[2].toInt(), m.groupValues[1].toInt())
        }
        // English month names, with each pattern tried as a year-month and then as a full date.
        // runCatching is inline, so the return inside it leaves normalizePeriod on the first
        // success. "MMM-yy" reads a two-digit year in the 2000s, so "Oct-26" gives 2026-10. The
        // formatter parses case-sensitively, so "Oct" is accepted where "OCT" is not.
        for (pattern in listOf("MMM yyyy", "MMMM yyyy", "MMM-yyyy", "MMM-yy", "d MMM yyyy", "d MMMM yyyy")) {
            val formatter = DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH)
            runCatching { return YearMonth.parse(value, formatter).toString() }
            runCatching { return YearMonth.from(LocalDate.parse(value, formatter)).toString() }
        }
        return null
    }

    /**
     * Rejects months outside 1..12 and years outside 1900..2999, and pads the month: (2026, 3)
     * gives "2026-03" and (2026, 13) gives null.
     */
    private fun yearMonth(year: Int, month: Int): String? =
        if (month in 1..12 && year in 1900..2999) YearMonth.of(year, month).toString() else null

    /**
     * A requested format that names a CalderImportFormat entry wins after trimming and
     * upper-casing; any other requested value is ignored and the headers decide. Header tests are
     * substring matches taken in order. A file with Debit, Credit and Balance columns is therefore
     * a trial balance, while any header containing "balance" without both debit and credit makes
     * the file a cash ledger.
     */
    private fun detectFormat(requested: String?, headers: List<String>): String {
        requested?.trim()?.uppercase()?.takeIf { r -> CalderImportFormat.entries.any { it.name == r } }?.let { return it }
        val lower = headers.map { it.lowercase() }
        fun has(vararg names: String) = lower.any { h -> names.any { h.contains(it) } }
        return when {
            has("debit") && has("credit") -> CalderImportFormat.XERO_TRIAL_BALANCE.name
            (has("inflow", "received", "money in") || has("outflow", "spent", "money out")) || has("balance") -> CalderImportFormat.CASH_LEDGER.name
            has("classification", "category", "type") && has("amount", "value") -> CalderImportFormat.REVENUE_EXPENSE_CSV.name
            else -> CalderImportFormat.GENERAL_CSV.name
        }
    }

    /** Columns the caller mapped win; the rest are found by common header names. */
    private fun resolveMapping(headers: List<String>, given: CalderImportColumnMappingDto?): CalderImportColumnMappingDto {
        // There are three passes: the caller's column if it exactly names a header, then a
        // case-insensitive exact match in the order the names are given, then the first header
        // containing a name. The last pass can reuse a column. For example, with headers "Account
        // Code" and "Description", the account name also maps to "Account Code" through "account".
        fun find(explicit: String?, vararg names: String): String? =
            explicit?.takeIf { it in headers }
                ?: names.firstNotNullOfOrNull { n -> headers.firstOrNull { it.equals(n, ignoreCase = true) } }
                ?: names.firstNotNullOfOrNull { n -> headers.firstOrNull { it.lowercase().contains(n) } }
        return CalderImportColumnMappingDto(
            periodColumn = find(given?.periodColumn, "period", "date", "month", "transaction date"),
            accountCodeColumn = find(given?.accountCodeColumn, "account code", "code", "account_code"),
            accountNameColumn = find(given?.accountNameColumn, "account name", "account", "account_name", "name"),
            descriptionColumn = find(given?.descriptionColumn, "description", "memo", "reference", "narration", "payee"),
            amountColumn = find(given?.amountColumn, "amount", "value", "net"),
            debitColumn = find(given?.debitColumn, "debit"),
            creditColumn = find(given?.creditColumn, "credit"),
            inflowColumn = find(given?.inflowColumn, "inflow", "received", "money in"),
            outflowColumn = find(given?.outflowColumn, "outflow", "spent", "money out"),
            balanceColumn = find(given?.balanceColumn, "balance", "running balance"),
            currencyColumn = find(given?.currencyColumn, "currency", "ccy"),
            classificationColumn = find(given?.classificationColumn, "classification", "category", "type"),
        )
    }

    /**
     * Keyword rules run over the lower-cased name and description; words match as substrings and
     * the first rule that matches wins. "Subscription Income" hits the revenue rule, but "Software
     * Subscription" falls through to OPEX_CLOUD_SOFTWARE. "Sales and Marketing" skips revenue
     * because it contains "marketing" and lands in OPEX_SALES_MARKETING. Account-code prefixes
     * apply only when no keyword matched, and the amount's sign matters only for cash ledgers.
     */
    private fun classify(code: String, label: String, amount: Double, format: String): String {
        val name = label.lowercase()
        fun any(vararg words: String) = words.any { name.contains(it) }
        return when {
            any("bank", "cash", "cheque", "savings account") -> "CASH_BALANCE"
            any("receivable", "debtors") -> "WORKING_CAPITAL_ASSET"
            any("payable", "creditors") -> "WORKING_CAPITAL_LIABILITY"
            any("cost of goods", "cost of sales", "cogs", "hosting infrastructure", "direct cost") -> "DIRECT_COST_COGS"
            any("service", "consulting", "advisory", "implementation", "professional fee") && any("revenue", "income", "sales", "fee") -> "REVENUE_SERVICES"
            any("revenue", "subscription income", "sales", "income", "mrr", "arr") && !any("marketing") -> "REVENUE_RECURRING"
            any("wage", "salar", "payroll", "kiwisaver", "superannuation", "contractor") -> "OPEX_PAYROLL"
            any("cloud", "software", "saas", "hosting", "subscription", "licence", "license") -> "OPEX_CLOUD_SOFTWARE"
            any("advertis", "marketing", "sales", "promotion") -> "OPEX_SALES_MARKETING"
            any("rent", "insurance", "office", "legal", "accounting", "admin", "travel", "utilities", "expense", "general") -> "OPEX_GENERAL_ADMIN"
            code.startsWith("2") -> "REVENUE_RECURRING"
            code.startsWith("3") -> "DIRECT_COST_COGS"
            code.startsWith("4") -> "OPEX_GENERAL_ADMIN"
            format == CalderImportFormat.CASH_LEDGER.name -> if (amount >= 0.0) "CASH_INFLOW" else "CASH_OUTFLOW"
            else -> "EQUITY_OR_OTHER"
        }
    }

    /**
     * Checks the trial balance over the debit and credit fields, each rounded to cents. It
     * reconciles only when the rounded variance is below one cent. Example: debits 1000.00 and
     * credits 999.99 leave a variance of 0.01, which is not below 0.01, so cash is not inferred.
     * Cash accounts are the CASH_BALANCE rows, named by account name, or by code when the name is
     * blank.
     */
    private fun reconcile(rows: List<CalderPreviewRowDto>): CalderTrialBalanceReconciliationDto {
        val debits = Math.round(rows.sumOf { it.debit ?: 0.0 } * 100.0) / 100.0
        val credits = Math.round(rows.sumOf { it.credit ?: 0.0 } * 100.0) / 100.0
        val variance = Math.round((debits - credits) * 100.0) / 100.0
        val reconciled = abs(variance) < 0.01
        val cashAccounts = rows.filter { it.classification == "CASH_BALANCE" }.map { it.accountName.ifBlank { it.accountCode } }.distinct()
        val notice = when {
            !reconciled -> "Trial balance does not reconcile (debits $debits vs credits $credits, variance $variance); cash is not inferred."
            cashAccounts.isEmpty() -> "Trial balance reconciles, but no cash or bank account was identified; cash is not inferred."
            else -> "Trial balance reconciles; cash taken from ${cashAccounts.joinToString()}."
        }
        return CalderTrialBalanceReconciliationDto(debits, credits, variance, reconciled, cashAccounts, reconciled && cashAccounts.isNotEmpty(), notice)
    }

    /** Accounting negatives such as "(1,200.00)" become "-1,200.00" before the strict parse. */
    private fun parenthesesToMinus(value: String): String =
        value.trim().let { if (it.startsWith("(") && it.endsWith(")")) "-" + it.substring(1, it.length - 1) else it }

    /** RFC 4180 CSV: quoted fields may hold commas, doubled quotes and line breaks. */
    private fun parseCsv(text: String): List<List<String>> {
        // A character state machine: quoted tells whether the scan is inside quotes, field
        // collects the current cell, and row collects the cells of the current line.
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            when {
                // Inside quotes, a doubled quote becomes one literal quote and both characters are
                // consumed.
                quoted && ch == '"' && text.getOrNull(i + 1) == '"' -> { field.append('"'); i++ }
                // Any other quote toggles quoting, so a quote in the middle of an unquoted cell
                // also starts a quoted run. An unclosed quote takes the rest of the text into one
                // cell.
                ch == '"' -> quoted = !quoted
                !quoted && ch == ',' -> { row += field.toString(); field.clear() }
                // LF, CR and CRLF each end a row; the extra skip stops CRLF from producing an
                // empty row.
                !quoted && (ch == '\n' || ch == '\r') -> {
                    if (ch == '\r' && text.getOrNull(i + 1) == '\n') i++
                    row += field.toString(); field.clear(); rows += row; row = mutableListOf()
                }
                else -> field.append(ch)
            }
            i++
        }
        // Flushes a last line that has no trailing newline. After a trailing newline nothing is
        // pending, so no empty row is added.
        if (field.isNotEmpty() || row.isNotEmpty()) { row += field.toString(); rows += row }
        return rows
    }

    /**
     * Lower-case hex, two digits per byte, 64 characters in all; Kotlin's toByteArray encodes the
     * string as UTF-8.
     */
    private fun sha256Hex(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        /**
         * The 13 names a declared classification may use; every value that classify returns is
         * also in this set.
         */
        val CLASSIFICATIONS = setOf(
            "REVENUE_RECURRING", "REVENUE_SERVICES", "DIRECT_COST_COGS", "OPEX_PAYROLL", "OPEX_CLOUD_SOFTWARE",
            "OPEX_SALES_MARKETING", "OPEX_GENERAL_ADMIN", "CASH_INFLOW", "CASH_OUTFLOW", "CASH_BALANCE",
            "WORKING_CAPITAL_ASSET", "WORKING_CAPITAL_LIABILITY", "EQUITY_OR_OTHER",
        )
    }
}
