package app.host.commercial

import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CalderXeroIntegrationService(private val json: Json) {

    companion object {
    }

    private fun parseChartOfAccounts(
        accountsJson: String,
        defaultCurrency: String
    ): List<CalderXeroAccountDto> {
        // Unparseable input, or a root that is not an object, yields an empty list rather than an
        // exception.
        val rootObj = runCatching { json.parseToJsonElement(accountsJson).jsonObject }.getOrNull()
            ?: return emptyList()

        val accountsArray = rootObj["Accounts"]?.jsonArray ?: return emptyList()
        val result = mutableListOf<CalderXeroAccountDto>()

        for (el in accountsArray) {
            // Every element must be a JSON object; any other element type throws here.
            val obj = el.jsonObject
            val code = obj["Code"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            val name = obj["Name"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            // An entry is kept if it has either a code or a name, and dropped only when both are
            // blank after trimming.
            if (code.isEmpty() && name.isEmpty()) continue

            // Without an AccountID the id is built from the code. Accounts with no id and the same
            // code share this fallback id.
            val accountId = obj["AccountID"]?.jsonPrimitive?.contentOrNull ?: "xero-acct-$code"
            val xeroType = obj["Type"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: "EXPENSE"
            val xeroClass = obj["Class"]?.jsonPrimitive?.contentOrNull?.uppercase()
                ?: inferClassFromType(xeroType)
            val ccy = obj["CurrencyCode"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: defaultCurrency
            val status = obj["Status"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: "ACTIVE"
            // Mask the bank account number, keeping only its last 4 characters
            val rawBankNum = obj["BankAccountNumber"]?.jsonPrimitive?.contentOrNull
            // Values of 4 characters or fewer pass through unmasked, so "1234" is stored as is,
            // while "12345678" becomes "****5678".
            val bankNum = rawBankNum?.let { if (it.length > 4) "****${it.takeLast(4)}" else it }
            val updatedUtc = obj["UpdatedDateUTC"]?.jsonPrimitive?.contentOrNull
                ?: Instant.now().toString()

            result += CalderXeroAccountDto(
                accountId = accountId,
                code = code.ifEmpty { accountId.take(6) },
                name = name,
                xeroType = xeroType,
                xeroClass = xeroClass,
                calderClassification = mapXeroAccountToCalderClassification(code, name, xeroType, xeroClass),
                currencyCode = ccy,
                status = status,
                bankAccountNumber = bankNum,
                updatedDateUtc = updatedUtc
            )
        }
        return result
    }

    /**
     * Parses a Xero TrialBalance report JSON into debit/credit totals and a line count.
     */
    private fun parseTrialBalanceReport(
        tbJson: String,
        accountMapByCode: Map<String, CalderXeroAccountDto>,
        defaultCurrency: String
    ): ParsedTrialBalance {
        val rootObj = runCatching { json.parseToJsonElement(tbJson).jsonObject }.getOrNull()
            ?: return ParsedTrialBalance(0.0, 0.0, 0, emptyMap())

        val reportsArr = rootObj["Reports"]?.jsonArray ?: return ParsedTrialBalance(0.0, 0.0, 0, emptyMap())
        val report = reportsArr.firstOrNull()?.jsonObject ?: return ParsedTrialBalance(0.0, 0.0, 0, emptyMap())
        val rows = report["Rows"]?.jsonArray ?: return ParsedTrialBalance(0.0, 0.0, 0, emptyMap())

        var totalDebits = 0.0
        var totalCredits = 0.0
        var lineCount = 0
        val netProfitByPeriod = mutableMapOf<String, Double>()

        fun inspectRow(rowObj: JsonObject) {
            val rowType = (rowObj["RowType"] as? JsonPrimitive)?.contentOrNull
            if (rowType == "SummaryRow") {
                val cells = rowObj["Cells"] as? JsonArray ?: return
                // Heuristic: the row whose label (cell 0) starts with "Total" gives us grand totals
                val label = (cells.getOrNull(0)?.jsonObject?.get("Value") as? JsonPrimitive)?.contentOrNull.orEmpty()
                if (label.startsWith("Total") || label.startsWith("Net") || label.startsWith("Gross")) {
                    // Cells are read by position: cell 2 as debit, cell 3 as credit. A missing or
                    // non-numeric cell counts as 0.0.
                    val dr = cells.getOrNull(2)?.jsonObject?.get("Value")?.jsonPrimitive?.doubleOrNull ?: 0.0
                    val cr = cells.getOrNull(3)?.jsonObject?.get("Value")?.jsonPrimitive?.doubleOrNull ?: 0.0
                    // Each matching summary row overwrites the totals, so the last "Total", "Net"
                    // or "Gross" row reached in document order wins.
                    totalDebits = dr
                    totalCredits = cr
                }
            } else if (rowType == "Row") {
                val cells = rowObj["Cells"] as? JsonArray ?: return
                // Detailed account line: cells[2]=debit, cells[3]=credit
                lineCount++
            } else if (rowType == "Section") {
                // Recurse into section rows
                (rowObj["Rows"] as? JsonArray)?.forEach { inspectRow(it.jsonObject) }
            }
        }

        rows.forEach { inspectRow(it.jsonObject) }

        // If no totals were found, sum up the detail lines
        if (totalDebits == 0.0 && totalCredits == 0.0) {
            // The walk mirrors inspectRow: sections are entered recursively, and only "Row"
            // entries add to the totals. Summary rows are skipped here, so nothing is counted
            // twice.
            fun sumDetailRows(rowObj: JsonObject) {
                val rowType = (rowObj["RowType"] as? JsonPrimitive)?.contentOrNull
                if (rowType == "Row") {
                    val cells = rowObj["Cells"] as? JsonArray ?: return
                    totalDebits += cells.getOrNull(2)?.jsonObject?.get("Value")?.jsonPrimitive?.doubleOrNull ?: 0.0
                    totalCredits += cells.getOrNull(3)?.jsonObject?.get("Value")?.jsonPrimitive?.doubleOrNull ?: 0.0
                } else if (rowType == "Section") {
                    (rowObj["Rows"] as? JsonArray)?.forEach { sumDetailRows(it.jsonObject) }
                }
            }
            rows.forEach { sumDetailRows(it.jsonObject) }
        }

        return ParsedTrialBalance(
            round2(totalDebits),
            round2(totalCredits),
            lineCount,
            netProfitByPeriod
        )
    }

    /**
     * Maps the PeriodEntries of a Xero ProfitAndLoss payload to a list of [CalderPreviewRowDto].
     * Entries without a period or a numeric amount, or with an amount below half a cent, are skipped.
     */
    private fun parseProfitAndLossReport(
        plJson: String,
        accountMapByCode: Map<String, CalderXeroAccountDto>,
        defaultCurrency: String
    ): List<CalderPreviewRowDto> {
        val rootObj = runCatching { json.parseToJsonElement(plJson).jsonObject }.getOrNull()
            ?: return emptyList()

        val entries = rootObj["PeriodEntries"]?.jsonArray ?: return emptyList()
        val rows = mutableListOf<CalderPreviewRowDto>()

        for (entryElem in entries) {
            val obj = entryElem.jsonObject
            val period = obj["Period"]?.jsonPrimitive?.contentOrNull?.trim() ?: continue
            val accountCode = obj["AccountCode"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            val accountName = obj["AccountName"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            val plClass = obj["Section"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            val amount = obj["Amount"]?.jsonPrimitive?.doubleOrNull ?: continue
            // Amounts that would round to 0.00 at two decimals are dropped. For example, 0.004 is
            // skipped, while 0.005 is kept and becomes "0.01".
            if (Math.abs(amount) < 0.005) continue

            // Without a RecordID the source id is built from the period and code. Entries sharing
            // both get the same id.
            val sourceRecordId = obj["RecordID"]?.jsonPrimitive?.contentOrNull ?: "xero-pl:$period:$accountCode"
            val acct = accountMapByCode[accountCode]
            val ccy = acct?.currencyCode ?: defaultCurrency
            // Without a known account, the P&L section text is passed as both type and class.
            val cls = acct?.calderClassification ?: mapXeroAccountToCalderClassification(accountCode, accountName, plClass, plClass)
            val absAmt = Math.abs(amount)
            // Fingerprint: stable key that survives re-import
            val fp = sha256Hex("xero-pl|$period|$accountCode|$cls|${"%.2f".format(absAmt)}|$ccy")
            rows += CalderPreviewRowDto(
                rows.size + 1,
                period,
                period + "-28",
                accountCode,
                accountName,
                "Xero P&L ($plClass): $accountName [$accountCode]",
                cls,
                ccy,
                "%.2f".format(absAmt),
                round2(Math.abs(amount)),
                fingerprint = fp,
                metadata = mapOf(
                    "sourceEndpoint" to "/api.xro/2.0/Reports/ProfitAndLoss",
                    "sourceRecordId" to sourceRecordId,
                    "reportingPeriod" to period,
                    "accountCode" to accountCode,
                    "accountName" to accountName,
                    "currency" to ccy,
                    "originalClassification" to (acct?.xeroType ?: plClass)
                )
            )
        }

        return rows
    }
}
