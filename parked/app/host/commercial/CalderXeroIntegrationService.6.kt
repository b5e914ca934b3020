package app.host.commercial

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.abs

/**
 * Xero Direct REST API integration service.
 * Parses Balance Sheet report entries and Bank Transaction pages into preview rows.
 */
class CalderXeroIntegrationService(private val json: Json) {

    // Parses Balance Sheet report entries into preview rows, skipping equity and other accounts
    private fun parseBalanceSheetReport(
        bsJson: String,
        accountMapByCode: Map<String, CalderXeroAccountDto>,
        defaultCurrency: String
    ): List<CalderPreviewRowDto> {
        // Malformed JSON or a non-object root yields an empty list instead of an exception.
        val rootObj = runCatching { json.parseToJsonElement(bsJson).jsonObject }.getOrNull() ?: return emptyList()
        val entries = rootObj["BalanceEntries"]?.jsonArray ?: return emptyList()
        val results = mutableListOf<CalderPreviewRowDto>()

        entries.forEach { item ->
            val obj = item.jsonObject
            // Entries without a Period or a numeric Balance are dropped, because the fingerprint
            // and reporting date depend on them.
            val period = obj["Period"]?.jsonPrimitive?.contentOrNull?.trim() ?: return@forEach
            val code = obj["AccountCode"]?.jsonPrimitive?.contentOrNull?.trim() ?: ""
            val acctName = obj["AccountName"]?.jsonPrimitive?.contentOrNull?.trim() ?: ""
            val bsAcctType = obj["AccountType"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: ""
            val balance = obj["Balance"]?.jsonPrimitive?.doubleOrNull ?: return@forEach
            // Without a RecordID, the fallback id is built from period and code, so two entries
            // sharing both get the same id.
            val rid = obj["RecordID"]?.jsonPrimitive?.contentOrNull ?: "xero-bs:$period:$code"

            val mapped = accountMapByCode[code]
            val ccy = mapped?.currencyCode ?: defaultCurrency

            // Classify by account type, account name or well-known account code
            val classification = when {
                bsAcctType == "BANK" || mapped?.xeroType == "BANK" -> "CASH_BALANCE"
                // Branch order matters: a BANK account is classed as cash even if its name
                // contains "Receivable" or "Payable".
                acctName.contains("Receivable", ignoreCase = true) || code == "610" -> "WORKING_CAPITAL_ASSET"
                acctName.contains("Payable", ignoreCase = true) || code == "800" -> "WORKING_CAPITAL_LIABILITY"
                else -> mapped?.calderClassification ?: "EQUITY_OR_OTHER"
            }

            // Equity and other accounts produce no row
            if (classification == "EQUITY_OR_OTHER") return@forEach

            // The sign is dropped, and direction comes only from the classification. For example,
            // -1234.5 becomes "1234.50".
            val amountStr = "%.2f".format(abs(balance))
            // The record id is not part of the hash, so entries that match on period, code, class,
            // amount and currency get identical fingerprints.
            val fp = sha256Hex("xero-bs|$period|$code|$classification|$amountStr|$ccy")

            // rowIndex is 1-based and counts only kept rows, so skipped entries leave no gaps.
            results.add(
                CalderPreviewRowDto(
                    rowIndex = results.size + 1,
                    reportingPeriod = period,
                    reportingDate = "$period-28",
                    sourceAccountCode = code,
                    sourceAccountName = acctName,
                    sourceDescription = "Xero Balance Sheet ($bsAcctType): $acctName [$code]",
                    itemKind = classification,
                    currencyCode = ccy,
                    amountMinorUnits = amountStr,
                    amountMajorHint = round2(abs(balance)),
                    debtServiceRequiredAmount = if (classification == "CASH_BALANCE") round2(abs(balance)) else null,
                    sourceFingerprint = fp,
                    provenanceMetadata = mapOf(
                        "sourceEndpoint" to "/api.xro/2.0/Reports/BalanceSheet",
                        "sourceRecordId" to rid,
                        "reportingPeriod" to period,
                        "accountCode" to code,
                        "accountName" to acctName,
                        "currency" to ccy,
                        "originalClassification" to (mapped?.xeroType ?: bsAcctType)
                    )
                )
            )
        }

        return results
    }

    // Parses Bank Transaction pages into cash inflow and outflow preview rows
    private fun parseBankTransactions(
        bankTxPages: List<String>,
        defaultCurrency: String
    ): List<CalderPreviewRowDto> {
        val results = mutableListOf<CalderPreviewRowDto>()

        bankTxPages.forEach { pageJson ->
            val rootObj = runCatching { json.parseToJsonElement(pageJson).jsonObject }.getOrNull() ?: return@forEach
            rootObj["BankTransactions"]?.jsonArray?.forEach { txElement ->
                val obj = txElement.jsonObject
                // return@forEach here leaves only the inner lambda, skipping this transaction
                // while the page continues.
                val txId = obj["BankTransactionID"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                val txType = obj["Type"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: "SPEND"
                val status = obj["Status"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: "AUTHORISED"

                // Skip deleted or voided transactions
                if (status == "DELETED" || status == "VOIDED") return@forEach

                // Only the first 10 characters are kept, giving the yyyy-MM-dd part of the date
                // string.
                val date = obj["DateString"]?.jsonPrimitive?.contentOrNull?.take(10) ?: "2026-10-15"
                // The period is the year-month prefix, e.g. "2024-03-15" becomes "2024-03".
                val period = date.take(7)
                // Transactions without a numeric Total are skipped, so every row carries an
                // amount.
                val totalNumeric = obj["Total"]?.jsonPrimitive?.doubleOrNull ?: return@forEach
                val ccy = obj["CurrencyCode"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: defaultCurrency
                // Missing bank account fields fall back to fixed code and name values and do not
                // skip the row.
                val acctCode = obj["BankAccount"]?.jsonObject?.get("Code")?.let { it.jsonPrimitive.contentOrNull } ?: "090"
                val acctName = obj["BankAccount"]?.jsonObject?.get("Name")?.let { it.jsonPrimitive.contentOrNull } ?: "Business Bank Account"
                val description = obj["Contact"]?.jsonObject?.get("Name")?.let { it.jsonPrimitive.contentOrNull } ?: "Counterparty"
                val reference = obj["Reference"]?.jsonPrimitive?.contentOrNull ?: txId

                // RECEIVE types are cash inflows; all other types are cash outflows
                val isReceive = txType.startsWith("RECEIVE")
                // startsWith also matches variants such as RECEIVE-OVERPAYMENT as inflows. A
                // missing Type defaults to SPEND and so becomes an outflow.
                val classification = if (isReceive) "CASH_INFLOW" else "CASH_OUTFLOW"

                // The absolute value is used here too; the CASH_INFLOW/CASH_OUTFLOW kind carries
                // the direction.
                val amountStr = "%.2f".format(abs(totalNumeric))
                // Including txId keeps fingerprints distinct for equal-amount transactions in the
                // same period.
                val fp = sha256Hex("xero-btx|$txId|$period|$classification|$amountStr|$ccy")

                // rowIndex keeps counting across pages because results is shared by all of them.
                results.add(
                    CalderPreviewRowDto(
                        rowIndex = results.size + 1,
                        reportingPeriod = period,
                        reportingDate = date,
                        sourceAccountCode = acctCode,
                        sourceAccountName = acctName,
                        sourceDescription = "Xero Bank Transaction ($txType - $description): $reference",
                        itemKind = classification,
                        currencyCode = ccy,
                        amountMinorUnits = amountStr,
                        amountMajorHint = round2(abs(totalNumeric)),
                        sourceFingerprint = fp,
                        provenanceMetadata = mapOf(
                            "sourceEndpoint" to "/api.xro/2.0/BankTransactions",
                            "sourceRecordId" to txId,
                            "reportingPeriod" to period,
                            "accountCode" to acctCode,
                            "accountName" to acctName,
                            "currency" to ccy,
                            "originalClassification" to "BANK_TRANSACTION_$txType"
                        )
                    )
                )
            }
        }

        return results
    }

}
