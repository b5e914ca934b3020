/*
 * Turns imported ledger rows and saved CFO context into a monthly financial model, twelve-month
 * scenario forecasts, board packs and keyword-driven CFO consultations for each tenant. Import
 * batches are stored as whole JSON documents in finance_import, with per-row copies in
 * finance_import_row, and only batches whose status is ACTIVE feed the model; reversal flips that
 * status. Callers build the model with buildFinancialModel first, then pass it to listScenarios,
 * saveScenario, generateBoardPack or consultCalder, which all re-evaluate the preset and saved
 * scenarios from it. Custom scenarios live in commercial_decision, board packs in
 * calder_board_packs, and most mutating operations write an audit event through
 * CommercialRepository.
 */
package app.host.commercial

import app.host.persistence.CommercialRepository
import app.host.persistence.Database
import app.host.persistence.Dialect
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.sql.Connection
import java.time.Instant
import java.time.YearMonth
import java.util.UUID
import kotlin.math.roundToLong
import kotlin.ranges.coerceAtLeast

/**
 * Only db is required; every collaborator defaults to a fresh instance, and the default import
 * engine gets its own FinanceInputGuard built around the same repository this engine uses for
 * audits and guards.
 */
class CalderCommercialEngine(
    private val db: Database,
    private val commercialRepo: CommercialRepository = CommercialRepository(db),
    val knowledgeService: CalderKnowledgeService = CalderKnowledgeService(),
    val importEngine: CalderImportEngine = CalderImportEngine(FinanceInputGuard(commercialRepo)),
    val boardPackRenderer: CalderBoardPackRenderer = CalderBoardPackRenderer(),
) {
    /**
     * One codec serves every stored JSON document here: import batches, preview rows, scenarios
     * and board-pack records. Decoding ignores keys the current classes do not declare, so extra
     * fields in stored JSON do not make a record unreadable.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        // Fields holding their default values are still written out, so a null
        // trialBalanceReconciliation or boardNotes appears explicitly in the stored JSON instead
        // of being omitted.
        encodeDefaults = true
    }


    // ================================================================
    // Calder Finance Import Engine
    // ================================================================

    fun previewImport(tenantId: String, request: CalderImportPreviewRequest): CalderImportPreviewResponse {
        // A blank tenant is rejected before any database read, so no query ever runs with an empty
        // tenant filter.
        if (tenantId.isBlank()) throw IllegalArgumentException("tenantId is required")
        // Gather existing fingerprints for duplicate-existing detection
        val existing = listActiveImportedRows(tenantId).map { it.rowFingerprint }.toSet()
        // The import engine decides which preview rows are in-batch or existing duplicates; this
        // method only supplies the set of fingerprints already stored for the tenant.
        return importEngine.previewImport(request, existing)
    }

    fun commitImport(tenantId: String, accountId: String, request: CalderImportPreviewRequest): CalderImportHistoryItemDto {
        if (tenantId.isBlank()) throw IllegalArgumentException("tenantId is required")
        // The preview is recomputed on the server from the request instead of reusing anything the
        // client previewed, so committed rows always pass the current validation and the current
        // duplicate check against stored rows.
        val preview = previewImport(tenantId, request)
        // Duplicates are dropped silently here; only validation errors block the commit. Example:
        // 10 rows with 2 duplicates of stored rows and no errors commit 8 rows, and rowCount
        // records 8.
        val committable = preview.rows.filter { it.validationErrors.isEmpty() && !it.isDuplicateInBatch && !it.isDuplicateExisting }
        // Either condition throws: one error row fails the whole file, and a file made only of
        // duplicates also fails because nothing would be stored. The message reports both counts
        // so the caller can tell which case occurred.
        if (preview.errorRowCount != 0 || committable.isEmpty()) {
            throw IllegalArgumentException("Cannot commit import: ${preview.errorRowCount} error rows and ${committable.size} committable rows.")
        }
        // The id is a prefix plus the first 12 characters of a random UUID, which are 8 hex
        // digits, a hyphen and 3 more hex digits; the prefix separates file imports from
        // adjustments and Xero batches in the history list.
        val importId = "fin-imp-${UUID.randomUUID().toString().take(12)}"
        // The ISO-8601 instant string becomes importedAt, which persistImportBatch also writes to
        // every row record and which loadAllBatches sorts by.
        val now = Instant.now().toString()
        // committable is non-empty at this point, so the request's default currency is used only
        // when the first committable row carries no currency of its own.
        val currency = committable.firstOrNull()?.currency ?: request.defaultCurrency
        // The history item doubles as the batch header stored inside import_json and as the value
        // returned to the caller; its status starts as ACTIVE so the rows feed the model straight
        // away.
        val item = CalderImportHistoryItemDto(
            importId = importId,
            tenantId = tenantId,
            fileName = request.fileName.ifBlank { "financial-import.csv" },
            format = preview.detectedFormat,
            status = "ACTIVE",
            importedAt = now,
            importedByAccountId = accountId,
            rowCount = committable.size,
            periodsCovered = preview.periodsCovered,
            currency = currency,
            provenanceSummary = "Imported ${committable.size} verified rows from ${request.fileName} (${preview.detectedFormat})",
        )
        // The batch keeps the preview's trial-balance reconciliation, which buildFinancialModel
        // later reads to decide whether CASH_BALANCE rows may be trusted as closing cash.
        val batch = StoredImportBatch(item, committable, preview.trialBalanceReconciliation)
        // Persistence runs before the audit event, so if storing throws, no audit entry is written
        // for an import that never landed.
        persistImportBatch(tenantId, batch)
        // The file name is wrapped in JsonPrimitive so quotes or backslashes in a user-supplied
        // name are escaped inside the payload JSON.
        commercialRepo.insertCommercialAudit(tenantId, "CALDER_FINANCE_IMPORT_COMMITTED", "FINANCE_IMPORT", importId,
            """{"importId":"$importId","fileName":${JsonPrimitive(request.fileName)},"format":"${preview.detectedFormat}","rowCount":${committable.size},"accountId":"$accountId"}""")
        return item
    }

    internal fun commitSyncedXeroBatch(
        tenantId: String,
        accountId: String,
        xeroOrganisation: CalderXeroOrganisationDto,
        syncCheckpoint: String,
        rows: List<CalderPreviewRowDto>,
        trialBalanceReconciliation: CalderTrialBalanceReconciliationDto?,
    ): CalderImportHistoryItemDto {
        // Unlike commitImport, this path runs no preview, validation or duplicate filter over the
        // rows and writes no audit event; callers hand in rows ready to store.
        if (tenantId.isBlank()) throw IllegalArgumentException("tenantId is required")
        // An empty batch would produce a history item with zero rows and no covered periods, so it
        // is rejected before any id is generated.
        require(rows.isNotEmpty()) { "Xero batch rows must not be empty" }
        val importId = "xero-imp-${UUID.randomUUID().toString().take(12)}"
        val now = Instant.now().toString()
        // Covered periods are derived from the rows themselves, deduplicated and sorted as
        // strings; for zero-padded year-month values that string order is also chronological.
        val periodsCovered = rows.map { it.period }.distinct().sorted()
        // fileName is display text built from the organisation name, while provenanceSummary also
        // records the Xero tenant id and the sync checkpoint for traceability.
        val item = CalderImportHistoryItemDto(
            importId = importId,
            tenantId = tenantId,
            fileName = "Xero Direct Sync · ${xeroOrganisation.name}",
            format = "XERO_DIRECT_SYNC",
            status = "ACTIVE",
            importedAt = now,
            importedByAccountId = accountId,
            rowCount = rows.size,
            periodsCovered = periodsCovered,
            currency = xeroOrganisation.baseCurrency,
            provenanceSummary = "Xero Direct Sync (${xeroOrganisation.name} [${xeroOrganisation.xeroTenantId}], checkpoint $syncCheckpoint): ${rows.size} reconciled records"
        )
        // The reconciliation may be null, in which case buildFinancialModel treats this batch as
        // having no trial-balance check at all.
        val batch = StoredImportBatch(item, rows, trialBalanceReconciliation)
        // Stored through the same upsert as file imports, so Xero rows appear in
        // listActiveImportedRows and can be undone with reverseImport like any other batch.
        persistImportBatch(tenantId, batch)
        return item
    }

    // ================================================================

    // Manual Adjustments
    // ================================================================

    fun addManualAdjustment(tenantId: String, accountId: String, request: CalderManualAdjustmentRequest): CalderImportHistoryItemDto {
        if (tenantId.isBlank()) throw IllegalArgumentException("tenantId is required")
        // A null from normalizePeriod is the invalid-period signal; the normalised value, not the
        // raw input, becomes the row's period and so decides which model month the adjustment
        // lands in.
        val normalizedPeriod = importEngine.normalizePeriod(request.period)
            ?: throw IllegalArgumentException("Invalid period '${request.period}'. Expected YYYY-MM.")
        // A new guard is built per call; only sanitizeCell's safe flag and cleaned text are used
        // from it.
        val guard = FinanceInputGuard(commercialRepo)
        val safeAccount = guard.sanitizeCell(request.accountName)
        val safeReason = guard.sanitizeCell(request.reason)
        // Unsafe text rejects the whole adjustment rather than storing a cleaned version, unlike
        // saveScenario, which keeps the cleaned text even when content was stripped.
        if (!safeAccount.safe || !safeReason.safe) {
            throw IllegalArgumentException("Manual adjustment contains unsafe text or formula injection.")
        }
        // isFinite rejects NaN and both infinities, and zero is rejected because it would change
        // no total. Negative amounts are allowed and net against the other rows of the same
        // classification in buildFinancialModel.
        if (!request.amount.isFinite() || request.amount == 0.0) {
            throw IllegalArgumentException("Adjustment amount must be non-zero.")
        }
        // The fin-adj prefix marks manual adjustments in history; the id also feeds the row
        // fingerprint below.
        val importId = "fin-adj-${UUID.randomUUID().toString().take(12)}"
        val now = Instant.now().toString()
        // Currency is uppercased and trimmed, and blank input falls back to NZD. Example: " usd "
        // becomes "USD".
        val currency = request.currency.uppercase().trim().ifBlank { "NZD" }
        // The adjustment is stored as a one-row batch, so it joins the ledger through the same
        // ACTIVE-batch path as file imports and can be withdrawn with reverseImport.
        val row = CalderPreviewRowDto(
            rowNumber = 1,
            period = normalizedPeriod,
            rawDate = request.period,
            accountCode = request.accountCode.trim().ifBlank { "ADJ" },
            accountName = safeAccount.cleaned,
            description = "Manual adjustment: ${safeReason.cleaned}",
            classification = request.classification.trim().uppercase(),
            currency = currency,
            rawAmount = String.format("%.2f", request.amount),
            amount = round2(request.amount),
            rowFingerprint = "adj-${importId}",
            rawSourceValues = mapOf(
                "period" to normalizedPeriod,
                "accountCode" to request.accountCode,
                "accountName" to safeAccount.cleaned,
                "classification" to request.classification,
                "amount" to String.format("%.2f", request.amount),
                "reason" to safeReason.cleaned,
            ),
        )
        // The history label uses the raw account code, so a blank code gives "Manual Adjustment
        // ()" even though the row itself stores ADJ.
        val item = CalderImportHistoryItemDto(
            importId = importId,
            tenantId = tenantId,
            fileName = "Manual Adjustment (${request.accountCode})",
            format = "MANUAL_ADJUSTMENT",
            status = "ACTIVE",
            importedAt = now,
            importedByAccountId = accountId,
            rowCount = 1,
            periodsCovered = listOf(normalizedPeriod),
            currency = currency,
            provenanceSummary = "Manual adjustment by $accountId: ${safeReason.cleaned}",
        )
        // Relies on StoredImportBatch's default of no reconciliation, so adjustments never affect
        // the reconciled or cash-inference flags in buildFinancialModel.
        persistImportBatch(tenantId, StoredImportBatch(item, listOf(row)))
        // The rounded amount is written as a bare JSON number, and the classification is escaped
        // through JsonPrimitive.
        commercialRepo.insertCommercialAudit(tenantId, "CALDER_MANUAL_ADJUSTMENT_RECORDED", "FINANCE_IMPORT", importId,
            """{"importId":"$importId","period":"$normalizedPeriod","classification":${JsonPrimitive(row.classification)},"amount":${row.amount},"accountId":"$accountId"}""")
        return item
    }

  companion object {
    /**
     * These strings are the persisted status values inside import_json; buildFinancialModel
     * compares against the literal "ACTIVE", so both places must keep the same text.
     */
    private const val STATUS_REVERSED = "REVERSED"
    private const val STATUS_ACTIVE = "ACTIVE"
  }

  fun reverseImport(
    tenantId: String,
    accountId: String,
    importId: String,
    reason: String = "Reversed by CFO operator",
  ): CalderImportHistoryItemDto {
    require(tenantId.isNotBlank()) { "tenantId is required" }
    // A stored batch whose JSON fails to decode is also reported as not found, because
    // loadImportBatch returns null on decode errors.
    val batch = loadImportBatch(tenantId, importId)
      ?: throw IllegalArgumentException("Import '$importId' not found for tenant '$tenantId'.")
    // Reversal is idempotent: a second call returns the already reversed history unchanged and
    // writes no second audit event.
    if (batch.history.status == STATUS_REVERSED) {
      return batch.history
    }
    val now = Instant.now().toString()
    // copy keeps every other history field, including rowCount and periodsCovered, so history
    // still shows what the reversed import contained.
    val updatedHistory = batch.history.copy(
      status = STATUS_REVERSED,
      reversedAt = now,
      reversedByAccountId = accountId,
      reversalReason = reason.trim().ifBlank { "Reversed by CFO operator" },
    )
    val updatedBatch = batch.copy(history = updatedHistory)
    // One connection performs both the JSON status update and the row-table delete. The stored
    // batch JSON still carries its rows, but listActiveImportedRows and buildFinancialModel skip
    // them by status.
    db.withConnection { conn -> reverseImport(updatedBatch, tenantId, importId, conn) }
    // The audit is written after the database change and without passing the connection used for
    // the update.
    commercialRepo.insertCommercialAudit(
      tenantId = tenantId,
      eventType = "CALDER_FINANCE_IMPORT_REVERSED",
      entityType = "FINANCE_IMPORT",
      entityId = importId,
      payloadJson = "{\"importId\":${JsonPrimitive(importId)},\"reason\":${JsonPrimitive(updatedHistory.reversalReason)},\"accountId\":${JsonPrimitive(accountId)}}",
    )
    // The returned item is the reversed copy, the same value now stored inside import_json.
    return updatedHistory
  }

  fun listImportHistory(tenantId: String): List<CalderImportHistoryItemDto> {
    // Includes reversed batches, newest first by imported_at; batches whose JSON cannot be decoded
    // are left out.
    return loadAllBatches(tenantId).map { it.history }
  }

  /**
   * Rows are flattened from ACTIVE batches in newest-first batch order; previewImport uses this
   * list for its fingerprint set.
   */
  fun listActiveImportedRows(tenantId: String): List<CalderPreviewRowDto> {
    return loadAllBatches(tenantId)
      .filter { it.history.status == STATUS_ACTIVE }
      .flatMap { it.rows }
  }

  /**
   * The batch is encoded once, so import_json and the per-row records come from the same snapshot,
   * and the history's importedAt also stamps every row record.
   */
  private fun persistImportBatch(tenantId: String, batch: StoredImportBatch) {
    val importId = batch.history.importId
    val now = batch.history.importedAt
    val encodedBatch = json.encodeToString(StoredImportBatch.serializer(), batch)
    db.withConnection { conn -> persistImportBatch(batch, importId, tenantId, now, encodedBatch, conn) }
  }

  /**
   * Opens a connection for a single lookup; the overload taking a connection runs the query and
   * decoding.
   */
  private fun loadImportBatch(tenantId: String, importId: String): StoredImportBatch? {
    return db.withConnection { conn -> loadImportBatch(tenantId, importId, conn) }
  }

  /**
   * Opens a connection per call; buildFinancialModel and the history listings each trigger one
   * full read of the tenant's batches.
   */
  private fun loadAllBatches(tenantId: String): List<StoredImportBatch> {
    return db.withConnection { conn -> loadAllBatches(tenantId, conn) }
  }

    // Builds the tenant's financial model from the active imported ledger rows, or from the
    // saved CFO context when nothing has been imported.
    fun buildFinancialModel(
        tenantId: String,
        context: CalderPortalService.CalderFinancialContextDto,
        currentReport: CalderPortalService.CalderAnalysisReportDto,
    ): CalderFinancialModelDto {
        // Reversed batches are read too but dropped just below; only active ones count toward
        // rows, reconciliations and the basis line.
        val allBatches = loadAllBatches(tenantId)
        val activeBatches = allBatches.filter { it.history.status == "ACTIVE" }
        val activeRows = activeBatches.flatMap { it.rows }
        // The model's currency always comes from the saved context, even when imported rows carry
        // their own currency.
        val currency = context.currency
        val hasMultiRows = activeRows.isNotEmpty()
        // Xero rows are recognised by a non-blank xeroOrganisationId in rawSourceValues, and Xero
        // takes precedence: one Xero row among many CSV rows makes the basis
        // XERO_CONNECTED_LEDGER.
        val hasXero = activeRows.any { !it.rawSourceValues["xeroOrganisationId"].isNullOrBlank() }
        val primaryBasis = when {
            hasXero -> "XERO_CONNECTED_LEDGER"
            hasMultiRows -> "IMPORTED_LEDGER"
            else -> "MANUAL_CONTEXT"
        }

        // missingWarnings and warnings are returned as separate lists; only warnings becomes
        // dataQualityWarnings.
        val missingWarnings = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        val assumptions = mutableListOf<String>()

        // Batches without a reconciliation contribute nothing, so with no trial balances imported
        // any() over an empty list leaves both flags below false.
        val tbRecons = activeBatches.mapNotNull { it.trialBalanceReconciliation }
        // One unreconciled trial balance in any active batch disables CASH_BALANCE inference for
        // every period, not only for that batch's months.
        val anyUnreconciled = tbRecons.any { !it.reconciled }
        val anyMissingExplicitCash = tbRecons.any { !it.canInferCashBalance }
        val monthlyPeriods = mutableListOf<CalderMonthlyLedgerPeriodDto>()

        if (hasMultiRows) {
            // toSortedMap orders periods by string, which is chronological for zero-padded
            // year-month keys; months with no rows are absent rather than zero-filled.
            val groupedByPeriod = activeRows.groupBy { it.period }.toSortedMap()
            val periods = groupedByPeriod.keys.toList()

            // Historical monthly routing
            var lastRevenue: Double? = null
            var runningOpeningCash: Double? = null

            periods.forEach { period ->
                val rows = groupedByPeriod[period] ?: emptyList()

                // Signed amounts are netted within a classification first, so reversals and credit
                // notes reduce the figure; the absolute value of the net total is then used.
                val recurring = kotlin.math.abs(rows.filter { it.classification == "REVENUE_RECURRING" }.sumOf { it.amount })
                val services = kotlin.math.abs(rows.filter { it.classification == "REVENUE_SERVICES" }.sumOf { it.amount })
                // Total revenue is only recurring plus services; rows with any other
                // classification never enter revenue.
                val revTotal = recurring + services

                val cogs = kotlin.math.abs(rows.filter { it.classification == "DIRECT_COST_COGS" }.sumOf { it.amount })
                val gp = revTotal - cogs
                // Zero revenue gives 0% margin instead of a division by zero. Example: revenue
                // 10000 and COGS 2000 give gross profit 8000 and 80.0%.
                val gmPct = if (revTotal > 0.0) round2((gp / revTotal) * 100.0) else 0.0

                val payroll = kotlin.math.abs(rows.filter { it.classification == "OPEX_PAYROLL" }.sumOf { it.amount })
                val cloud = kotlin.math.abs(rows.filter { it.classification == "OPEX_CLOUD_SOFTWARE" }.sumOf { it.amount })
                val sales = kotlin.math.abs(rows.filter { it.classification == "OPEX_SALES_MARKETING" }.sumOf { it.amount })
                val ga = kotlin.math.abs(rows.filter { it.classification == "OPEX_GENERAL_ADMIN" }.sumOf { it.amount })
                // Only these four OpEx classifications are summed; other classifications stay out
                // of operating expenses.
                val opexTotal = payroll + cloud + sales + ga

                val netOp = gp - opexTotal

                // Cash rows take abs per row before summing, unlike the P&L classes, so a negative
                // CASH_INFLOW row still adds to inflows.
                val rowTotalInflows = rows.filter { it.classification == "CASH_INFLOW" }.sumOf { kotlin.math.abs(it.amount) }
                val rowTotalOutflows = rows.filter { it.classification == "CASH_OUTFLOW" }.sumOf { kotlin.math.abs(it.amount) }

                // With no explicit cash-flow rows, inflows fall back to revenue and outflows to
                // COGS plus OpEx, so netMove then equals the operating result.
                val inflows = if (rowTotalInflows > 0.0) rowTotalInflows else revTotal
                val outflows = if (rowTotalOutflows > 0.0) rowTotalOutflows else (cogs + opexTotal)
                val netMove = inflows - outflows

                // findLast takes the last CASH_BALANCE row in stored row order within the period
                // as that period's balance.
                val explicitCashRow = rows.findLast { it.classification == "CASH_BALANCE" }
                // The last non-null runningBalance in row order wins over any CASH_BALANCE row.
                val explicitRowRunningBalance = rows.mapNotNull { it.runningBalance }.lastOrNull()

                // Closing cash precedence: a row-level runningBalance first, then a CASH_BALANCE
                // row only when no trial balance is unreconciled, otherwise previous closing plus
                // this month's movement. With no previous closing and neither explicit source,
                // closing stays null.
                val closing = explicitRowRunningBalance
                    ?: if (explicitCashRow != null && !anyUnreconciled) {
                        kotlin.math.abs(explicitCashRow.amount)
                    } else {
                        runningOpeningCash?.let { it + netMove }
                    }
                // The first period with a known closing back-derives its opening: closing 100000
                // with netMove -5000 gives opening 105000. Later periods open at the previous
                // closing.
                val opening = runningOpeningCash ?: closing?.let { it - netMove }

                // Once a closing is known the chain cannot go null again, because every later
                // closing falls back to previous closing plus movement.
                if (closing != null) {
                    runningOpeningCash = closing
                }

                // Example: previous revenue 10000 and current 11000 give 10.0%. Growth is null for
                // the first period and after a month with zero revenue.
                val growth = if (lastRevenue != null && lastRevenue!! > 0.0) {
                    round2(((revTotal - lastRevenue!!) / lastRevenue!!) * 100.0)
                } else {
                    null
                }
                // Updated after the growth calculation so each month is compared with the one
                // before it, including months whose revenue is zero.
                lastRevenue = revTotal

                // Rounding happens only here at output; the cash chain above carries unrounded
                // values between periods.
                monthlyPeriods.add(
                    CalderMonthlyLedgerPeriodDto(
                        period = period,
                        currency = currency,
                        actualRecurringRevenue = round2(recurring),
                        actualServicesRevenue = round2(services),
                        actualTotalRevenue = round2(revTotal),
                        costOfGoodsSold = round2(cogs),
                        grossProfit = round2(gp),
                        grossMarginPct = gmPct,
                        payrollOpex = round2(payroll),
                        cloudAndSoftwareOpex = round2(cloud),
                        salesAndMarketingOpex = round2(sales),
                        generalAndAdminOpex = round2(ga),
                        totalOperatingExpenses = round2(opexTotal),
                        netOperatingResult = round2(netOp),
                        cashInflows = round2(inflows),
                        cashOutflows = round2(outflows),
                        netCashMovement = round2(netMove),
                        openingCash = opening?.let { round2(it) },
                        closingCash = closing?.let { round2(it) },
                        revenueMoMGrowthPct = growth,
                        sourceProvenance = "Imported ledger (${rows.size} verified rows)",
                    ),
                )
            }
        } else {
            // Single Month Fallback use Saved Context CFO baseline to map the single month model
            val revTotal = (context.monthlyRecurringRevenue + context.monthlyServicesRevenue)
            // The fallback reads all figures from the saved context and produces exactly one
            // period keyed by the context's asOfPeriod.
            val gp = revTotal - context.monthlyDirectCosts
            val gmPct = if (revTotal > 0.0) round2((gp / revTotal) * 100.0) else 0.0

            val opexTotal = context.monthlyPayrollOpex + context.monthlyCloudAndSoftwareOpex +
                    context.monthlySalesAndMarketingOpex + context.monthlyGeneralAndAdminOpex
            val netOp = gp - opexTotal

            // Closing is the saved cashOnHand and opening is derived backwards: cash 200000 with
            // netOp -15000 gives opening 215000.
            val closing = context.cashOnHand
            val opening = closing - netOp

            monthlyPeriods.add(
                CalderMonthlyLedgerPeriodDto(
                    period = context.asOfPeriod,
                    currency = currency,
                    actualRecurringRevenue = round2(context.monthlyRecurringRevenue),
                    actualServicesRevenue = round2(context.monthlyServicesRevenue),
                    actualTotalRevenue = round2(revTotal),
                    costOfGoodsSold = round2(context.monthlyDirectCosts),
                    grossProfit = round2(gp),
                    grossMarginPct = gmPct,
                    payrollOpex = round2(context.monthlyPayrollOpex),
                    cloudAndSoftwareOpex = round2(context.monthlyCloudAndSoftwareOpex),
                    salesAndMarketingOpex = round2(context.monthlySalesAndMarketingOpex),
                    generalAndAdminOpex = round2(context.monthlyGeneralAndAdminOpex),
                    totalOperatingExpenses = round2(opexTotal),
                    netOperatingResult = round2(netOp),
                    cashInflows = round2(revTotal),
                    cashOutflows = round2(context.monthlyDirectCosts + opexTotal),
                    netCashMovement = round2(netOp),
                    openingCash = round2(opening),
                    closingCash = round2(closing),
                    revenueMoMGrowthPct = null,
                    sourceProvenance = "Saved CFO financial context (${context.asOfPeriod})",
                ),
            )

            // Only this branch adds the single-period warning; either branch leaves at least one
            // period in monthlyPeriods.
            missingWarnings.add("No multi-month transaction CSV or trial balance has been imported yet; model uses saved single-period CFO context.")
        }

        // Compute Actual vs Forecast deviations
        val variances = monthlyPeriods.mapIndexed { index, snapshot ->
            val targetRev = if (index == 0) {
                (context.monthlyRecurringRevenue + context.monthlyServicesRevenue)
            } else {
                // Later periods compound the first period's actuals by the context growth rate
                val base = monthlyPeriods.first().actualTotalRevenue
                // Example: first actual revenue 10000 at 2% growth gives targets 10200 at index 1
                // and 10404 at index 2. Index 0 uses the context's own revenue, so the first row
                // compares actuals with the saved plan.
                base * Math.pow(1.0 + (context.monthlyRevenueGrowthRatePct / 100.0), index.toDouble())
            }

            // Index 0 OpEx target is the saved plan; the first actual period's OpEx becomes the
            // base for later indexes.
            val targetOpex = if (index == 0) {
                context.monthlyPayrollOpex + context.monthlyCloudAndSoftwareOpex +
                        context.monthlySalesAndMarketingOpex + context.monthlyGeneralAndAdminOpex
            } else {
                val base = monthlyPeriods.first().totalOperatingExpenses
                // Later OpEx targets compound from the first period's actual OpEx at the context's
                // OpEx growth rate, the same way revenue does.
                base * Math.pow(1.0 + (context.monthlyOpexGrowthRatePct / 100.0), index.toDouble())
            }

            // The expected net result reuses the period's actual COGS, so netVariance works out to
            // the revenue variance minus the OpEx variance.
            val expectedNetRes = targetRev - snapshot.costOfGoodsSold - targetOpex
            val varianceRev = snapshot.actualTotalRevenue - targetRev
            // Zero or negative target revenue yields a 0% variance instead of a division by zero.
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
                netVariance = round2(netDev),
            )
        }

        // Working Capital logic
        val arRows = activeRows.filter { it.classification == "WORKING_CAPITAL_ASSET" }
        // Working-capital rows come from every active batch across all periods, not only the
        // latest month, and are summed with abs per row.
        val apRows = activeRows.filter { it.classification == "WORKING_CAPITAL_LIABILITY" }

        val activeSnapshots = monthlyPeriods
        // monthlyPeriods holds at least one entry here, since each branch above adds one, so
        // last() does not throw.
        val latestSnap = activeSnapshots.last()

        val wcSummary = if (arRows.isNotEmpty() || apRows.isNotEmpty()) {
            val sumAr = round2(arRows.sumOf { kotlin.math.abs(it.amount) })
            val sumAp = round2(apRows.sumOf { kotlin.math.abs(it.amount) })

            // Current assets prefer the model's closing cash and fall back to the saved cash when
            // the ledger supplied none.
            val cashAvail = latestSnap.closingCash ?: context.cashOnHand
            val currentAssets = cashAvail + sumAr
            // Liabilities are floored at 1 for the division, but the ratio is reported only when
            // AP is positive; with AP 0 the current ratio is null.
            val currentLiabs = sumAp.coerceAtLeast(1.0)
            val cRatio = if (sumAp > 0.0) round2(currentAssets / currentLiabs) else null

            // DSO assumes a 30-day month: AR 15000 against latest monthly revenue 30000 gives 15.0
            // days; null when the latest month has no revenue.
            val dso = if (latestSnap.actualTotalRevenue > 0.0) {
                round2((sumAr / latestSnap.actualTotalRevenue) * 30.0)
            } else {
                null
            }

            // sufficientInputs is true even when only AR or only AP was imported; the missing side
            // sums to 0.
            CalderWorkingCapitalSummaryDto(
                accountsReceivable = sumAr,
                accountsPayable = sumAp,
                workingCapitalBalance = round2(sumAr - sumAp),
                currentRatio = cRatio,
                dsoDaysEstimate = dso,
                sufficientInputs = true,
                explanation = "Working capital calculated from imported balance-sheet accounts: AR ${currency} ${"%,.0f".format(sumAr)}, AP ${currency} ${"%,.0f".format(sumAp)}, net working capital ${currency} ${"%,.0f".format(sumAr - sumAp)}${if (dso != null) " (estimated DSO: $dso days)" else ""}.",
            )
        } else {
            // Without AR or AP rows every working-capital figure is null rather than zero, and the
            // gap is reported as a missing-data warning.
            missingWarnings.add("Working capital accounts (Accounts Receivable / Accounts Payable) have not been imported; DSO and Current Ratio are omitted rather than invented.")
            CalderWorkingCapitalSummaryDto(
                accountsReceivable = null,
                accountsPayable = null,
                workingCapitalBalance = null,
                currentRatio = null,
                dsoDaysEstimate = null,
                sufficientInputs = false,
                explanation = "Accounts Receivable and Accounts Payable balances are not present in the imported ledger. Upload a Xero Trial Balance or working capital CSV to compute Current Ratio and DSO.",
            )
        }

        // Cash counts as verified when any active row is a CASH_BALANCE or carries a
        // runningBalance and no trial balance failed to reconcile.
        val cashVerified = activeRows.any { it.classification == "CASH_BALANCE" || it.runningBalance != null } && !anyUnreconciled
        // Branch order matters: an unreconciled trial balance wins over a missing cash account,
        // which wins over verified ledger cash; the last branch covers cash taken only from
        // context.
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
        // Only the two trial-balance notices become data-quality warnings; the verified and
        // context-only messages are returned solely as cashReconciliationNotice. && binds tighter
        // than || here.
        if (anyUnreconciled || anyMissingExplicitCash && tbRecons.isNotEmpty()) {
            warnings.add(cashNote)
        }

        // With the context fallback this always fires, so a context-only model carries both the
        // single-period and the MoM-trend warnings.
        if (monthlyPeriods.size < 2) {
            missingWarnings.add("Only 1 historical period (${latestSnap.period}) is loaded; multi-month historical MoM growth trend requires at least 2 periods.")
        }

        // Report assumptions come first, then the basis line; distinct() on return removes repeats
        // between them.
        assumptions.addAll(currentReport.assumptions)
        assumptions.add("Primary model basis: $primaryBasis (${activeBatches.size} active import batch(es), ${activeRows.size} active ledger rows).")

        // Current-period cash falls back to the saved context when the ledger gave none: opening
        // then becomes cashOnHand minus the latest net movement, so 200000 and -15000 give 215000.
        return CalderFinancialModelDto(
            primaryBasis = primaryBasis,
            asOfPeriod = latestSnap.period,
            currency = currency,
            monthlyPeriods = monthlyPeriods,
            actualVsForecast = variances,
            workingCapital = wcSummary,
            openingCashCurrentPeriod = latestSnap.openingCash ?: round2(context.cashOnHand - latestSnap.netCashMovement),
            closingCashCurrentPeriod = latestSnap.closingCash ?: round2(context.cashOnHand),
            cashVerifiedFromLedger = cashVerified,
            cashReconciliationNotice = cashNote,
            missingDataWarnings = missingWarnings,
            explicitAssumptions = assumptions.distinct(),
            dataQualityWarnings = warnings.distinct(),
        )
    }

    /**
     * Rebuilds every scenario on each call: three system presets, then either the tenant's saved
     * custom scenarios or one default custom scenario. Saved scenarios are re-evaluated from their
     * stored adjustments, so their figures follow the current model rather than the values they
     * were saved with.
     */
    fun listScenarios(
        tenantId: String,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto
    ): List<CalderScenarioDto> {
        // The baseline is evaluated first and without a reference; every other scenario is
        // compared with it, so it must exist before the rest are built.
        val baseline = evaluateScenario(
            scenarioId = "preset-baseline",
            tenantId = tenantId,
            presetType = "BASELINE",
            name = "Baseline Operating Plan",
            description = "Current operating trajectory with ${context.monthlyRevenueGrowthRatePct}% MoM revenue growth and ${context.monthlyOpexGrowthRatePct}% MoM OpEx drift.",
            isSystemPreset = true,
            adjustments = CalderScenarioAdjustmentsDto(
                revenueGrowthRatePct = context.monthlyRevenueGrowthRatePct,
                grossMarginDeltaPct = 0.0,
                opexDeltaPct = 0.0,
                additionalHiringMonthlyCost = 0.0,
                oneOffInvestmentAmount = 0.0,
                oneOffInvestmentMonthIndex = 1,
                customerGrowthRatePct = context.monthlyRevenueGrowthRatePct,
                cashCollectionLagDays = 0
            ),
            context = context,
            model = model,
            baselineReference = null,
            updatedAt = Instant.now().toString()
        )

        // Optimistic adds 4 points to revenue growth and 4.5 to customer growth, with +3 margin
        // points and OpEx cut 3%. Example: base growth 3.0 gives 7.0 and 7.5.
        val optimistic = evaluateScenario(
            scenarioId = "preset-optimistic",
            tenantId = tenantId,
            presetType = "OPTIMISTIC",
            name = "Optimistic Expansion Case",
            description = "Accelerated commercial growth (+4.0% MoM revenue, +3.0% gross margin expansion, 15-day faster collections).",
            isSystemPreset = true,
            adjustments = CalderScenarioAdjustmentsDto(
                revenueGrowthRatePct = round2(context.monthlyRevenueGrowthRatePct + 4.0),
                grossMarginDeltaPct = 3.0,
                opexDeltaPct = -3.0,
                additionalHiringMonthlyCost = 0.0,
                oneOffInvestmentAmount = 0.0,
                oneOffInvestmentMonthIndex = 1,
                customerGrowthRatePct = round2(context.monthlyRevenueGrowthRatePct + 4.5),
                cashCollectionLagDays = 0
            ),
            context = context,
            model = model,
            baselineReference = baseline,
            updatedAt = Instant.now().toString()
        )

        // Conservative subtracts 4.5 points from growth but floors at 0, so base growth 3.0 gives
        // 0.0; it also adds the planned hiring cost and a 30-day collection lag.
        val conservative = evaluateScenario(
            scenarioId = "preset-conservative",
            tenantId = tenantId,
            presetType = "CONSERVATIVE",
            name = "Conservative Downside Case",
            description = "Demand headwinds (2.0% MoM revenue growth, -2.5% margin compression, 30-day collection lag, +${context.currency} ${String.format("%,.0f", context.plannedHiringMonthlyCost)}/mo hiring).",
            isSystemPreset = true,
            adjustments = CalderScenarioAdjustmentsDto(
                revenueGrowthRatePct = maxOf(0.0, round2(context.monthlyRevenueGrowthRatePct - 4.5)),
                grossMarginDeltaPct = -2.5,
                opexDeltaPct = 2.0,
                additionalHiringMonthlyCost = context.plannedHiringMonthlyCost,
                oneOffInvestmentAmount = 0.0,
                oneOffInvestmentMonthIndex = 1,
                customerGrowthRatePct = maxOf(0.0, round2(context.monthlyRevenueGrowthRatePct - 4.5)),
                cashCollectionLagDays = 30
            ),
            context = context,
            model = model,
            baselineReference = baseline,
            updatedAt = Instant.now().toString()
        )

        // Saved scenarios keep their stored id, name, type, description, adjustments and
        // timestamp; any stored forecast figures are discarded and recomputed against the current
        // model.
        val customSaved = loadStoredCustomScenarios(tenantId).map { custom ->
            evaluateScenario(
                scenarioId = custom.scenarioId,
                tenantId = tenantId,
                presetType = custom.presetType,
                name = custom.name,
                description = custom.description,
                isSystemPreset = false,
                adjustments = custom.adjustments,
                context = context,
                model = model,
                baselineReference = baseline,
                updatedAt = custom.updatedAt
            )
        }

        // The default custom scenario appears only while the tenant has none saved; it is never
        // stored itself, so it disappears once any custom scenario exists.
        val defaultCustomIfEmpty = if (customSaved.isEmpty()) {
            listOf(
                evaluateScenario(
                    scenarioId = "preset-custom-default",
                    tenantId = tenantId,
                    presetType = "CUSTOM",
                    name = "Custom Hiring & Margin Plan",
                    description = "Interactive custom scenario with planned hiring (${context.currency} ${String.format("%,.0f", context.plannedHiringMonthlyCost)}/mo) and 8% OpEx discipline.",
                    isSystemPreset = false,
                    adjustments = CalderScenarioAdjustmentsDto(
                        revenueGrowthRatePct = round2(context.monthlyRevenueGrowthRatePct + 1.5),
                        grossMarginDeltaPct = 1.5,
                        opexDeltaPct = -8.0,
                        additionalHiringMonthlyCost = context.plannedHiringMonthlyCost,
                        oneOffInvestmentAmount = 15000.0,
                        oneOffInvestmentMonthIndex = 2,
                        customerGrowthRatePct = round2(context.monthlyRevenueGrowthRatePct + 2.0),
                        cashCollectionLagDays = 15
                    ),
                    context = context,
                    model = model,
                    baselineReference = baseline,
                    updatedAt = Instant.now().toString()
                )
            )
        } else {
            customSaved
        }

        // Order is fixed: baseline, optimistic, conservative, then custom entries in decided_at
        // order, newest first.
        return listOf(baseline, optimistic, conservative) + defaultCustomIfEmpty
    }

    fun saveScenario(
        tenantId: String,
        accountId: String,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto,
        request: CalderScenarioSaveRequestDto
    ): CalderScenarioDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        val guard = FinanceInputGuard(commercialRepo)
        // Name and description keep the guard's cleaned text even when it reports unsafe content,
        // and fall back to default text when cleaning leaves nothing.
        val cleanName = guard.sanitizeCell(request.name.trim()).cleaned.ifBlank { "Custom CFO Scenario" }
        val cleanDescription = guard.sanitizeCell(request.description.trim()).cleaned
            .ifBlank { "Custom scenario saved by $accountId" }
        // Any id starting with preset-, including the default custom scenario's id, is replaced
        // with a fresh one, so saving never creates a row under a preset id; null or blank ids
        // also get a new id.
        val scenarioId = request.scenarioId?.trim()
            ?.takeIf { it.isNotEmpty() && !it.startsWith("preset-") }
            ?: "calder-scen-${UUID.randomUUID().toString().take(10)}"
        val updatedAt = Instant.now().toString()

        // The full scenario list is rebuilt only to obtain the baseline reference, which also
        // reloads every saved scenario from the database.
        val allPresets = listScenarios(tenantId, context, model)
        // first() does not throw here because listScenarios always includes the BASELINE preset.
        val baseline = allPresets.first { it.presetType == "BASELINE" }

        val scenario = evaluateScenario(
            scenarioId = scenarioId,
            tenantId = tenantId,
            presetType = request.presetType.uppercase().ifBlank { "CUSTOM" },
            name = cleanName,
            description = cleanDescription,
            isSystemPreset = false,
            adjustments = request.adjustments,
            context = context,
            model = model,
            baselineReference = baseline,
            updatedAt = updatedAt
        )

        // Stored before the audit event; the upsert matches this tenant's calder-scenario rows by
        // scenarioId, so re-saving an id updates it in place.
        persistCustomScenario(tenantId, scenario)

        commercialRepo.insertCommercialAudit(
            tenantId = tenantId,
            eventType = "CALDER_SCENARIO_SAVED",
            entityType = "CALDER_SCENARIO",
            entityId = scenarioId,
            payloadJson = """{"scenarioId":"$scenarioId","name":"$cleanName","accountId":"$accountId"}"""
        )

        return scenario
    }

    /** Rename a scenario (server authority). Loads the existing DTO, re-saves with
     *  the new name, preserving presetType/description/adjustments. A rename of a
     *  system preset auto-forks it (saveScenario assigns a new custom id). */
    fun renameScenario(
        tenantId: String,
        accountId: String,
        scenarioId: String,
        newName: String,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto
    ): CalderScenarioDto {
        // The name is sanitised before lookup, and an empty result after cleaning is rejected
        // instead of defaulted as saveScenario would.
        val clean = FinanceInputGuard(commercialRepo).sanitizeCell(newName.trim()).cleaned
        require(clean.isNotBlank()) { "Scenario name is required." }
        // The lookup runs over the evaluated list, so preset ids and the default custom id are
        // found even though no stored row exists for them.
        val existing = listScenarios(tenantId, context, model).firstOrNull { it.scenarioId == scenarioId }
            ?: throw IllegalArgumentException("Scenario '$scenarioId' not found.")
        // A stored custom scenario keeps its id and is updated in place. The default custom
        // scenario is not a system preset, but its preset- id is replaced by saveScenario, so
        // renaming it stores a new scenario.
        return saveScenario(
            tenantId, accountId, context, model,
            CalderScenarioSaveRequestDto(
                scenarioId = if (existing.isSystemPreset) null else existing.scenarioId,
                name = clean,
                presetType = existing.presetType,
                description = existing.description,
                adjustments = existing.adjustments
            )
        )
    }

    /** Duplicate a scenario as a new CUSTOM (user-saved) scenario with the same
     *  adjustments. */
    fun duplicateScenario(
        tenantId: String,
        accountId: String,
        scenarioId: String,
        newName: String?,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto
    ): CalderScenarioDto {
        val existing = listScenarios(tenantId, context, model).firstOrNull { it.scenarioId == scenarioId }
            ?: throw IllegalArgumentException("Scenario '$scenarioId' not found.")
        // A null or blank new name falls back to the source name plus " (Copy)", e.g. "Baseline
        // Operating Plan (Copy)".
        val name = newName?.trim()?.takeIf { it.isNotEmpty() } ?: "${existing.name} (Copy)"
        // The copy is always typed CUSTOM, whatever the source scenario's type was, and its
        // figures are re-evaluated on save.
        return saveScenario(
            tenantId, accountId, context, model,
            CalderScenarioSaveRequestDto(
                scenarioId = null, // force new id => saved as a custom scenario
                name = name,
                presetType = "CUSTOM",
                description = existing.description,
                adjustments = existing.adjustments
            )
        )
    }

    /**
     * Delete a saved CUSTOM scenario for the tenant. The audit row is written on the
     * same connection as the delete; if nothing matched, the audit is skipped.
     */
    fun deleteScenario(tenantId: String, scenarioId: String) {
        // A missing id is not an error: the delete affects 0 rows and the method returns normally
        // with no audit event.
        db.withConnection { conn ->
            val removed = deleteScenario(tenantId, scenarioId, conn)
            if (removed > 0) {
                commercialRepo.insertCommercialAuditOnConnection(
                    conn = conn,
                    tenantId = tenantId,
                    actionType = "CALDER_SCENARIO_DELETED",
                    objectType = "CALDER_SCENARIO",
                    objectId = scenarioId,
                    payload = """{"scenarioId":"$scenarioId"}"""
                )
            }
            removed
        }
    }

    /**
     * Projects twelve months of revenue, costs and cash from the latest model period and the
     * adjustment sliders, then summarises burn, runway, break-even and deltas against a baseline
     * scenario. Nothing here reads or writes the database.
     */
    private fun evaluateScenario(
        scenarioId: String,
        tenantId: String,
        presetType: String,
        name: String,
        description: String,
        isSystemPreset: Boolean,
        adjustments: CalderScenarioAdjustmentsDto,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto,
        baselineReference: CalderScenarioDto?,
        updatedAt: String
    ): CalderScenarioDto {
        // The latest model period is the base month; context figures are used only when the model
        // has no periods.
        val latestActual = model.monthlyPeriods.lastOrNull()
        
        val baseRev = latestActual?.actualTotalRevenue ?: 
            (context.monthlyRecurringRevenue + context.monthlyServicesRevenue)
        val baseCogs = latestActual?.costOfGoodsSold ?: context.monthlyDirectCosts
        val baseOpex = latestActual?.totalOperatingExpenses ?: 
            (context.monthlyPayrollOpex + context.monthlyCloudAndSoftwareOpex + 
             context.monthlySalesAndMarketingOpex + context.monthlyGeneralAndAdminOpex)
        
        // Derive baseline starting cash on hand
        val startingCash = model.closingCashCurrentPeriod?.toDouble() ?: context.cashOnHand
        
        // Compute core variables, adjusted with controls
        val baseGmRatio = if (baseRev > 0.0) (baseRev - baseCogs) / baseRev else 0.80
        // Example: base margin 0.80 with +3 gives 0.83; any delta pushing below 5% or above 98% is
        // clamped. Zero base revenue assumes 0.80 before the delta is applied.
        val effectiveGmRatio = (baseGmRatio + (adjustments.grossMarginDeltaPct / 100.0)).coerceIn(0.05, 0.98)
        val effectiveCogsRatio = 1.0 - effectiveGmRatio
        
        // Revenue Growth Rate is a combination of Revenue Growth and Customer Growth sliders
        val effectiveRevGrowthRate = (0.7 * adjustments.revenueGrowthRatePct + 0.3 * adjustments.customerGrowthRatePct) / 100.0
        
        // Blended growth weights the revenue slider 70% and the customer slider 30%: 5.0 and 5.5
        // give 0.0515 per month. OpEx scales by its delta but never below 20% of base: -8 gives
        // 0.92, -90 is held at 0.20.
        val opexMultiplier = (1.0 + (adjustments.opexDeltaPct / 100.0)).coerceAtLeast(0.20)
        // OpEx drift comes from the context, not from the adjustments, so every scenario compounds
        // OpEx at the same monthly rate.
        val opexMoMGrowth = context.monthlyOpexGrowthRatePct / 100.0
        
        // Collection lag simulation: delayed collections hold back part of the first month's cash receipts
        val collectionHoldbackFactor = (adjustments.cashCollectionLagDays.coerceIn(0, 120) / 30.0) * 0.25
        
        // Lag days are clamped to 0..120 and each 30 days withholds 25% of month-1 receipts,
        // capped at 50% below: 30 days gives 25%, 60 gives 50%, 120 still 50%. Only month 1 is
        // reduced, and later months collect their full projected revenue.
        var runningCash = startingCash
        // Stays null when cash never reaches zero within the twelve months.
        var runwayCompoundMonths: Int? = null
        var breakEvenPeriod: String? = null
        
        // An unparseable asOfPeriod falls back to a fixed month so the projection still runs and
        // still labels its periods.
        val startYm = try { YearMonth.parse(model.asOfPeriod) } catch (e: Throwable) { YearMonth.of(2026, 10) }
        
        val forecast = mutableListOf<CalderPortalService.CalderCashFlowMonthDto>()
        
        // Month 1 is the month after asOfPeriod, and its revenue equals the base revenue because
        // growth uses the exponent mIdx - 1.
        for (mIdx in 1..12) {
            val periodStr = startYm.plusMonths(mIdx.toLong()).toString()
            
            // Project Revenue using combined effective growth
            val projRev = baseRev * Math.pow(1.0 + effectiveRevGrowthRate, (mIdx - 1).toDouble())
            
            // Adjust revenue for cash collections: if collection lag >0, cash received in month 1 is lower than revenue booked
            val cashCollectedRev = if (mIdx == 1 && collectionHoldbackFactor > 0) {
                // Example: projected revenue 100000 with a 30-day lag collects 75000 in month 1.
                projRev * (1.0 - kotlin.math.min(0.50, collectionHoldbackFactor))
            } else {
                projRev
            }
            
            // Project Direct Costs
            val projDirect = projRev * effectiveCogsRatio
            
            // Project Opex (with hiring costs and one-off investments scheduled)
            var oneOff = 0.0
            // The one-off lands only when its month index lies between 1 and 12; other values
            // never match, and the amount raises that month's OpEx and burn.
            if (mIdx == adjustments.oneOffInvestmentMonthIndex) {
                oneOff = adjustments.oneOffInvestmentAmount
            }
            
            // Example: base OpEx 50000, multiplier 0.92 and 1% drift give 46924.6 in month 3,
            // before hiring and any one-off are added.
            val projOpex = (baseOpex * opexMultiplier * Math.pow(1.0 + opexMoMGrowth, (mIdx - 1).toDouble())) +
                           (adjustments.additionalHiringMonthlyCost) +
                           oneOff
            
            // Net cash flow
            val netFlow = cashCollectedRev - projDirect - projOpex
            // Direct costs follow booked revenue while receipts follow collected revenue, so a
            // collection lag lowers month-1 net flow without lowering COGS.
            runningCash += netFlow
            
            // Break even check
            if (netFlow >= 0 && breakEvenPeriod == null) {
                // Break-even is the first month with non-negative net flow, even if later months
                // turn negative again.
                breakEvenPeriod = periodStr
            }
            
            // Runway depletion check
            if (runningCash <= 0 && runwayCompoundMonths == null) {
                // Counts months fully funded before depletion: cash first reaching zero in month 4
                // gives 3.
                runwayCompoundMonths = mIdx - 1
            }
            
            // Status precedence is depletion first, then a non-negative month, then cash below six
            // months of that month's total costs, which triggers WATCH_LIQUIDITY.
            val status = when {
                runningCash <= 0 -> "CASH_DEPLETED"
                netFlow >= 0 -> "CASH_FLOW_POSITIVE"
                runningCash < (projDirect + projOpex) * 6.0 -> "WATCH_LIQUIDITY"
                else -> "ON_TRACK"
            }
            
            // Arguments are positional and must follow CalderCashFlowMonthDto's constructor order;
            // each figure is rounded, while the running cash above stays unrounded.
            forecast.add(
                CalderPortalService.CalderCashFlowMonthDto(
                    mIdx,
                    periodStr,
                    round2(projRev),
                    round2(projDirect),
                    round2(projOpex),
                    round2(netFlow),
                    round2(runningCash),
                    status
                )
            )
        }
        
        // Compute scenario summary metrics
        val m1 = forecast.first()
        val m12 = forecast.last()
        
        // Burn comes from month 1 only, so a month-1 holdback or a month-1 one-off raises it; a
        // positive month-1 flow gives burn 0.
        val monthlyBurn = kotlin.math.max(0.0, -m1.netCashFlow) // burn is negative cash flow
        // netBurn holds month-1 direct costs plus OpEx, the total month-1 spend before revenue.
        val netBurn = m1.projectedDirectCosts + m1.projectedOpex
        
        // Linear runway: 300000 starting cash over 25000 burn is 12.0 months; null when month 1 is
        // cash-positive.
        val runwayLinear = if (monthlyBurn > 0.0) round2(startingCash / monthlyBurn) else null
        
        val targetRunway = context.targetRunwayMonths
        // A null runway, meaning no burn, counts as meeting the target.
        val meetsTarget = (runwayLinear == null || runwayLinear >= targetRunway)
        
        // Compare scenario to baselineReference
        val deltaRunway = if (baselineReference != null) {
            // The baseline itself gets a 0.0 runway delta; other scenarios get null when either
            // side has no linear runway.
            val refRunway = baselineReference.runwayMonthsLinear
            if (runwayLinear != null && refRunway != null) {
                round2(runwayLinear - refRunway)
            } else null
        } else {
            0.0
        }
        
        // The value compares month-12 ending cash, e.g. 420000 against a baseline of 380000 gives
        // 40000.
        val deltaRev12m = if (baselineReference != null) {
            round2(m12.endingCash - baselineReference.endingCash12m)
        } else {
            0.0
        }
        
        // break-even comparison string
        val deltaBreakEven = if (baselineReference == null) {
            "Baseline reference (${breakEvenPeriod ?: "Beyond 12m"})"
        } else {
            val baseBe = baselineReference.breakEvenPeriod
            val currBe = breakEvenPeriod
            when {
                // Both periods null counts as unchanged and is shown as Beyond 12m.
                currBe == baseBe -> "Unchanged (${currBe ?: "Beyond 12m"})"
                currBe == null && baseBe != null -> "Pushes break-even beyond 12m (vs $baseBe)"
                currBe != null && baseBe == null -> "Reaches break-even in $currBe (vs Beyond 12m)"
                else -> "$currBe (vs $baseBe)"
            }
        }
        
        // Lines for hiring and the one-off appear only for positive amounts, and the lag line only
        // for a non-zero lag.
        val assumptions = buildList {
            add("Revenue growth: ${adjustments.revenueGrowthRatePct}% MoM; Customer growth: ${adjustments.customerGrowthRatePct}% MoM.")
            add("Effective gross margin: ${round2(effectiveGmRatio * 100.0)}% (${if (adjustments.grossMarginDeltaPct >= 0) "+" else ""}${adjustments.grossMarginDeltaPct}% vs baseline).")
            add("Operating expense adjustment: ${if (adjustments.opexDeltaPct >= 0) "+" else ""}${adjustments.opexDeltaPct}% vs baseline.")
            if (adjustments.additionalHiringMonthlyCost > 0) {
                add("Incremental hiring spend: ${context.currency} ${"%,.0f".format(adjustments.additionalHiringMonthlyCost)}/mo.")
            }
            if (adjustments.oneOffInvestmentAmount > 0) {
                add("One-off investment: ${context.currency} ${"%,.0f".format(adjustments.oneOffInvestmentAmount)} in Month ${adjustments.oneOffInvestmentMonthIndex}.")
            }
            if (adjustments.cashCollectionLagDays != 0) {
                add("Cash collection lag: ${adjustments.cashCollectionLagDays} days working-capital timing impact.")
            }
        }
        
        // Positional arguments must follow CalderScenarioDto's declared order; swapping two Double
        // arguments would still compile and mislabel figures.
        return CalderScenarioDto(
            scenarioId,
            tenantId,
            presetType,
            name,
            description,
            isSystemPreset,
            adjustments,
            m1.projectedRevenue,
            m12.projectedRevenue,
            round2(effectiveGmRatio * 100.0),
            round2(netBurn),
            round2(monthlyBurn),
            runwayLinear,
            runwayCompoundMonths,
            breakEvenPeriod,
            m12.endingCash,
            meetsTarget,
            deltaRunway,
            deltaRev12m,
            deltaBreakEven,
            forecast,
            assumptions,
            updatedAt
        )
    }

    // Custom scenario persistence
    private fun persistCustomScenario(tenantId: String, scenario: CalderScenarioDto) {
        // Stores the whole evaluated scenario including its forecast; listScenarios later
        // recomputes the numbers from the stored adjustments.
        val encoded = json.encodeToString(CalderScenarioDto.serializer(), scenario)
        db.withConnection { conn -> persistCustomScenario(tenantId, scenario, encoded, conn) }
    }

    private fun loadStoredCustomScenarios(tenantId: String): List<CalderScenarioDto> {
        return db.withConnection { conn -> loadStoredCustomScenarios(tenantId, conn) }
    }

    // Board Pack Generators
    fun generateBoardPack(
        tenantId: String,
        accountId: String,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto,
        report: CalderPortalService.CalderAnalysisReportDto,
        request: CalderBoardPackGenerateRequest,
        xeroConnection: CalderXeroConnectionStateDto? = null,
    ): CalderBoardPackSummaryDto {
        // Each call mints a new pack id, so generating twice creates two separate packs.
        if (tenantId.isBlank()) throw IllegalArgumentException("tenantId is required")
        val packId = "calder-pack-${UUID.randomUUID().toString().take(12)}"
        return buildAndPersistBoardPack(packId, tenantId, accountId, context, model, report, request, xeroConnection)
    }

    fun regenerateBoardPack(
        tenantId: String,
        accountId: String,
        packId: String,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto,
        report: CalderPortalService.CalderAnalysisReportDto,
        xeroConnection: CalderXeroConnectionStateDto? = null,
    ): CalderBoardPackSummaryDto {
        // Only unarchived packs of this tenant can be regenerated.
        val existing = loadBoardPackRecord(tenantId, packId)
            ?: throw IllegalArgumentException("Board pack '$packId' not found for tenant '$tenantId'.")
        // Regeneration keeps the stored title and notes but takes the reporting period from the
        // current model, then overwrites the pack under the same id.
        val request = CalderBoardPackGenerateRequest(
            existing.summary.title,
            model.asOfPeriod,
            existing.boardNotes,
        )
        return buildAndPersistBoardPack(packId, tenantId, accountId, context, model, report, request, xeroConnection)
    }

    fun listBoardPacks(tenantId: String): List<CalderBoardPackSummaryDto> {
        // Each pack's summary lives in its stored record; packs that fail to decode are skipped.
        return db.withConnection { conn ->
            conn.prepareStatement(
                "select report_json from calder_board_packs where tenant_id = ? and archived = 0 order by created_at desc"
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            val raw = rs.getString("report_json") ?: continue
                            runCatching { json.decodeFromString(StoredBoardPackRecord.serializer(), raw) }
                                .getOrNull()?.let { add(it.summary) }
                        }
                    }
                }
            }
        }
    }

    fun getBoardPack(tenantId: String, packId: String): CalderBoardPackSummaryDto? {
        // Returns null both for unknown ids and for stored records that fail to decode.
        return loadBoardPackRecord(tenantId, packId)?.summary
    }

    fun renderBoardPackHtml(tenantId: String, packId: String): String? {
        // The HTML is returned exactly as rendered at generation time.
        return loadBoardPackRecord(tenantId, packId)?.htmlContent
    }

    fun renderBoardPackPdf(
        tenantId: String,
        packId: String,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto,
        report: CalderPortalService.CalderAnalysisReportDto,
    ): ByteArray? {
        // Unlike the HTML, the PDF is rendered on each call from the stored summary and notes plus
        // the caller's current context, model, report and freshly evaluated scenarios, so its body
        // can differ from the stored HTML.
        val record = loadBoardPackRecord(tenantId, packId) ?: return null
        val scenarios = listScenarios(tenantId, context, model)
        return boardPackRenderer.renderPdf(
            record.summary,
            context,
            model,
            report,
            scenarios,
            record.boardNotes,
        ).pdfBytes
    }

    /**
     * Assembles fifteen sections from model, report, scenarios, citations and optional Xero state,
     * renders HTML, stores the record under packId and writes an audit event; both generate and
     * regenerate end here.
     */
    private fun buildAndPersistBoardPack(
        packId: String,
        tenantId: String,
        accountId: String,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto,
        report: CalderPortalService.CalderAnalysisReportDto,
        request: CalderBoardPackGenerateRequest,
        xeroConnection: CalderXeroConnectionStateDto? = null
    ): CalderBoardPackSummaryDto {
        val now = Instant.now().toString()
        // Blank company names fall back to a label containing the tenant id.
        val companyName = context.companyName.trim().ifBlank { "Organisation ($tenantId)" }
        // Request values win; null or blank title and period fall back to derived values.
        val period = request.reportingPeriod?.trim()?.takeIf { it.isNotEmpty() } ?: model.asOfPeriod
        val boardTitle = request.title?.trim()?.takeIf { it.isNotEmpty() } 
            ?: "$companyName - $period CFO Board Pack"
        val ccy = model.currency
        val m = report.metrics
        val scenarios = listScenarios(tenantId, context, model)
        
        // The citation query is a fixed topic string, so board-pack citations do not depend on the
        // tenant's data.
        val citations = knowledgeService.retrieveCitationsForTopics("board report runway forecast risk xero", 5).map {
            "${it.citationTag} ${it.title} (${it.sourcePath})"
        }

        // 1. Xero / Direct Ledger Sync Details
        val isXeroConnected = xeroConnection?.connected == true || model.primaryBasis == "XERO_CONNECTED_LEDGER"
        // Xero counts as connected from the live connection state or when the model was built from
        // Xero rows; in the latter case the organisation label falls back to companyName.
        val xeroOrgName = xeroConnection?.selectedOrganisation?.name
        val xeroOrgId = xeroConnection?.selectedOrganisation?.xeroTenantId
        val latestSyncAt = xeroConnection?.lastSyncedAt
        
        val dataSourceIndicator = if (isXeroConnected) {
            val orgLabel = xeroOrgName ?: companyName
            val syncLabel = if (latestSyncAt != null) " · Last Synced $latestSyncAt" else ""
            "Xero Direct Accounting Sync ($orgLabel$syncLabel)"
        } else if (model.primaryBasis == "IMPORTED_LEDGER") {
            "Imported Financial CSV Ledger"
        } else {
            "Saved CFO Financial Context"
        }

        // 2. Material Changes Since Prior Period
        val priorPeriod = if (model.monthlyPeriods.size >= 2) {
            // The second-to-last model period; null when only one period exists.
            model.monthlyPeriods[model.monthlyPeriods.size - 2].period
        } else null

        // Xero material changes, when present, replace the ledger-derived deltas entirely.
        val changesSincePriorPeriod = if (xeroConnection != null && xeroConnection.materialChanges.isNotEmpty()) {
            xeroConnection.materialChanges.map { mc ->
                val sign = if (mc.deltaAmount >= 0) "+" else ""
                "${mc.label} (${mc.priorPeriod} to ${mc.currentPeriod}): $sign${mc.deltaAmount} (${mc.explanation})"
            }
        } else if (model.monthlyPeriods.size >= 2) {
            val prev = model.monthlyPeriods[model.monthlyPeriods.size - 2]
            val curr = model.monthlyPeriods.last()
            val revDelta = round2(curr.actualTotalRevenue - prev.actualTotalRevenue)
            val gmDelta = round2(curr.grossMarginPct - prev.grossMarginPct)
            val opexDelta = round2(curr.totalOperatingExpenses - prev.totalOperatingExpenses)
            // A missing closing on either side falls back to the report's cash, so two null
            // closings show a 0 delta.
            val cashDelta = round2((curr.closingCash ?: m.cashOnHand) - (prev.closingCash ?: m.cashOnHand))
            listOf(
                "Monthly Revenue (${prev.period} to ${curr.period}): ${if (revDelta >= 0) "+" else ""}$ccy ${"%,.0f".format(revDelta)} ($ccy ${"%,.0f".format(prev.actualTotalRevenue)} to $ccy ${"%,.0f".format(curr.actualTotalRevenue)})",
                "Gross Margin (${prev.period} to ${curr.period}): ${if (gmDelta >= 0) "+" else ""}$gmDelta pts (${prev.grossMarginPct}% to ${curr.grossMarginPct}%)",
                "Operating Expenses (${prev.period} to ${curr.period}): ${if (opexDelta >= 0) "+" else ""}$ccy ${"%,.0f".format(opexDelta)} ($ccy ${"%,.0f".format(prev.totalOperatingExpenses)} to $ccy ${"%,.0f".format(curr.totalOperatingExpenses)})",
                "Closing Cash (${prev.period} to ${curr.period}): ${if (cashDelta >= 0) "+" else ""}$ccy ${"%,.0f".format(cashDelta)} ($ccy ${"%,.0f".format(prev.closingCash ?: m.cashOnHand)} to $ccy ${"%,.0f".format(curr.closingCash ?: m.cashOnHand)})"
            )
        } else {
            listOf("Single period ($period) baseline loaded; connect Xero or import prior period ledger to compute period-over-period deltas.")
        }

        // 3. Baseline vs Actual Forecast Variance Summary
        val latestAvf = model.actualVsForecast.lastOrNull()
        // Only the latest actual-vs-forecast row is summarised.
        val actualVsForecastVarianceSummary = if (latestAvf != null) {
            "Period ${latestAvf.period}: Actual revenue $ccy ${"%,.0f".format(latestAvf.actualRevenue)} vs Forecast $ccy ${"%,.0f".format(latestAvf.forecastRevenue)} (variance ${if (latestAvf.revenueVariance >= 0) "+" else ""}$ccy ${"%,.0f".format(latestAvf.revenueVariance)} / ${latestAvf.revenueVariancePct}%); Actual OpEx $ccy ${"%,.0f".format(latestAvf.actualOpex)} vs Forecast $ccy ${"%,.0f".format(latestAvf.forecastOpex)} (variance ${if (latestAvf.opexVariance >= 0) "+" else ""}$ccy ${"%,.0f".format(latestAvf.opexVariance)})."
        } else {
            "Actual vs Forecast variance aligned to baseline for $period."
        }

        // 4. Risks
        val risks = buildList {
            // The runway risk applies only when a linear runway exists, so a cash-positive tenant
            // never gets it.
            if (m.runwayMonthsLinear != null && m.runwayMonthsLinear < m.targetRunwayMonths) {
                add("Runway Gap Risk: Linear runway (${m.runwayMonthsLinear} months) is ${m.runwayGapMonths} months below the board target of ${m.targetRunwayMonths} months.")
            }
            if (m.payrollToRevenuePct > 70.0) {
                add("Payroll Concentration Risk: Payroll represents ${m.payrollToRevenuePct}% of monthly revenue, limiting operating leverage if revenue growth slows.")
            }
            if (!model.cashVerifiedFromLedger) {
                add("Cash Verification Risk: Closing cash balance is not yet reconciled against a bank cash ledger import.")
            }
            // listScenarios always returns a CONSERVATIVE preset, so the risk line is always
            // present.
            val dto = scenarios.find { it.presetType == "CONSERVATIVE" }
            add("Downside Revenue Stress Risk: Under the Conservative scenario, 12-month ending cash is $ccy ${"%,.0f".format(dto?.endingCash12m ?: 0.0)}.")
        }

        // 5. Build 15 Structured Sections
        val dtos = mutableListOf<CalderBoardPackSectionDto>()
        
        // 1. Executive Summary
        dtos.add(CalderBoardPackSectionDto(
            1, "EXECUTIVE_SUMMARY", "Executive Summary", report.executiveSummary,
            listOf(
                "Health Status: ${m.healthStatus}",
                "Data Source: $dataSourceIndicator",
                "Primary Basis: ${model.primaryBasis}"
            ) + (if (latestSyncAt != null) listOf("Latest Completed Xero Sync: $latestSyncAt") else emptyList())
        ))

        // 2. Reporting Period
        dtos.add(CalderBoardPackSectionDto(
            2, "REPORTING_PERIOD", "Reporting Period", 
            "Reporting period $period in $ccy covering ${model.monthlyPeriods.size} ledger period(s) on ${model.primaryBasis} basis ($dataSourceIndicator).",
            model.monthlyPeriods.map { "Period ${it.period}: ${it.sourceProvenance}" }
        ))

        // 3. Financial Performance
        dtos.add(CalderBoardPackSectionDto(
            3, "FINANCIAL_PERFORMANCE", "Financial Performance", 
            "Total monthly revenue $ccy ${"%,.0f".format(m.totalMonthlyRevenue)}, gross profit $ccy ${"%,.0f".format(m.grossProfitMonthly)} (${m.grossMarginPct}%), operating expenses $ccy ${"%,.0f".format(m.totalMonthlyOpex)}.",
            changesSincePriorPeriod
        ))

        // 4. Revenue and Gross Margin
        dtos.add(CalderBoardPackSectionDto(
            4, "REVENUE_AND_GROSS_MARGIN", "Revenue and Gross Margin", 
            "ARR run-rate of $ccy ${"%,.0f".format(m.arrRunRate)} with ${m.grossMarginPct}% gross margin after $ccy ${"%,.0f".format(m.monthlyDirectCosts)} direct COGS."
        ))

        // 5. Expense Analysis
        dtos.add(CalderBoardPackSectionDto(
            5, "EXPENSE_ANALYSIS", "Expense Analysis", 
            "Total monthly OpEx of $ccy ${"%,.0f".format(m.totalMonthlyOpex)} (${m.opexToRevenuePct}% of revenue); payroll is ${m.payrollToRevenuePct}% of revenue."
        ))

        // 6. Cash Position and Runway
        val runwayText = if (m.runwayMonthsLinear != null) "${m.runwayMonthsLinear} months" else "Cash-flow positive"
        // cashReconciliationNotice is repeated here so the board reads the same verified or
        // unverified wording as the model.
        dtos.add(CalderBoardPackSectionDto(
            6, "CASH_POSITION_AND_RUNWAY", "Cash Position and Runway", 
            "Closing cash of $ccy ${"%,.0f".format(m.cashOnHand)}; linear runway $runwayText against ${m.targetRunwayMonths}-month target.",
            listOf(model.cashReconciliationNotice)
        ))

        // 7. Historical versus Forecast Performance
        dtos.add(CalderBoardPackSectionDto(
            7, "HISTORICAL_VS_FORECAST", "Historical versus Forecast Performance", 
            actualVsForecastVarianceSummary,
            listOf(actualVsForecastVarianceSummary)
        ))

        // 8. Twelve-Month Cash-Flow Forecast
        val dto1 = report.cashFlowForecast12m.lastOrNull()
        // Month-12 cash comes from the report's own forecast, not from the baseline scenario
        // computed in this method.
        dtos.add(CalderBoardPackSectionDto(
            8, "TWELVE_MONTH_CASH_FLOW_FORECAST", "Twelve-Month Cash-Flow Forecast", 
            "Month 12 projected ending cash is $ccy ${"%,.0f".format(dto1?.endingCash ?: m.cashOnHand)}."
        ))

        // 9. Scenario Comparison
        dtos.add(CalderBoardPackSectionDto(
            9, "SCENARIO_COMPARISON", "Scenario Comparison",
            "Side-by-side stress test across ${scenarios.size} scenarios (BASELINE, OPTIMISTIC, CONSERVATIVE, CUSTOM).",
            scenarios.map { 
                "${it.name} (${it.presetType}): 12m cash $ccy ${"%,.0f".format(it.endingCash12m)} (Delta: $ccy ${"%,.0f".format(it.deltaVsBaselineEndingCash12m)})" 
            }
        ))

        // 10. Break-Even Outlook
        val breakEvenPeriod = m.breakEvenPeriod
        val breakEvenText = if (breakEvenPeriod != null) {
            "Operating cash-flow break-even projected in $breakEvenPeriod."
        } else {
            "Operating cash-flow break-even occurs beyond the 12-month forecast window under baseline assumptions."
        }
        dtos.add(CalderBoardPackSectionDto(
            10, "BREAK_EVEN_OUTLOOK", "Break-Even Outlook", breakEvenText
        ))

        // 11. CFO Recommendations
        val topRecommendations = report.recommendations.take(3)
        // Only the first three report recommendations are used, in the report's order.
        dtos.add(CalderBoardPackSectionDto(
            11, "CFO_RECOMMENDATIONS", "Three Prioritised CFO Recommendations", 
            topRecommendations.joinToString(" | ") { "[${it.priority}] ${it.title}" },
            topRecommendations.map { "[${it.priority}] ${it.title}: ${it.quantifiedImpact}" }
        ))

        // 12. Key Financial Risks
        dtos.add(CalderBoardPackSectionDto(
            12, "KEY_FINANCIAL_RISKS", "Key Financial Risks", 
            "${risks.size} key liquidity, margin, and concentration risks identified for board oversight.",
            risks
        ))

        // 13. Assumptions
        dtos.add(CalderBoardPackSectionDto(
            13, "ASSUMPTIONS", "Assumptions", 
            "Explicit deterministic model and forecast assumptions.",
            model.explicitAssumptions
        ))

        // 14. Data-Quality Warnings
        dtos.add(CalderBoardPackSectionDto(
            14, "DATA_QUALITY_WARNINGS", "Data-Quality Warnings", 
            "Reconciliation and completeness disclosures.",
            (model.dataQualityWarnings + model.missingDataWarnings).distinct()
        ))

        // 15. Source and Calculation References
        dtos.add(CalderBoardPackSectionDto(
            15, "SOURCE_AND_CALCULATION_REFERENCES", "Source and Calculation References", 
            "Canonical CALDER Obsidian knowledge citations and ledger provenance ($dataSourceIndicator).",
            citations
        ))

        // The summary is both stored and returned; headline figures such as closingCash come from
        // report metrics, not from the model's closing cash.
        val summary = CalderBoardPackSummaryDto(
            packId = packId,
            tenantId = tenantId,
            title = boardTitle,
            reportingPeriod = period,
            currency = ccy,
            companyName = companyName,
            generatedAt = now,
            generatedByAccountId = accountId,
            healthStatus = m.healthStatus,
            closingCash = m.cashOnHand,
            totalMonthlyRevenue = m.totalMonthlyRevenue,
            grossMarginPct = m.grossMarginPct,
            netMonthlyBurn = m.netMonthlyBurn,
            runwayMonths = m.runwayMonthsLinear,
            breakEvenPeriod = m.breakEvenPeriod,
            sections = dtos,
            dataQualityWarnings = (model.dataQualityWarnings + model.missingDataWarnings).distinct(),
            knowledgeCitations = citations,
            dataSourceIndicator = dataSourceIndicator,
            xeroConnected = isXeroConnected,
            xeroOrganisationName = xeroOrgName,
            xeroOrganisationId = xeroOrgId,
            latestCompletedSyncAt = latestSyncAt,
            priorReportingPeriod = priorPeriod,
            changesSincePriorPeriod = changesSincePriorPeriod,
            actualVsForecastVarianceSummary = actualVsForecastVarianceSummary
        )

        // Notes are cleaned before rendering and storage, so the stored notes match what the HTML
        // shows.
        val cleanNotes = request.boardNotes?.let { FinanceInputGuard(commercialRepo).sanitizeCell(it).cleaned }
        val html = boardPackRenderer.renderHtml(summary, context, model, report, scenarios, cleanNotes)
        
        val record = StoredBoardPackRecord(summary, cleanNotes, html)
        val encodedRecord = json.encodeToString(StoredBoardPackRecord.serializer(), record)
        
        // Upsert keyed on id: on conflict only report_json is replaced, so created_at, status and
        // the other columns keep their first-insert values.
        db.withConnection { conn ->
            val sql = when (db.hostDialect) {
                Dialect.SQLITE ->
                    "INSERT INTO calder_board_packs (id, tenant_id, context_id, status, model_version, model_fingerprint, citations_json, created_at, created_by, archived, report_json) " +
                    "VALUES (?, ?, 'DEFAULT', 'DRAFT', 'v2.0', 'FINGERPRINT', '[]', ?, 'system', 0, ?) " +
                    "ON CONFLICT (id) DO UPDATE SET report_json = excluded.report_json"
                // HOLDLOCK keeps the MERGE's match and insert together against concurrent writes
                // of the same id.
                Dialect.HOSTED_TSQL ->
                    "MERGE INTO calder_board_packs WITH (HOLDLOCK) AS target " +
                    "USING (VALUES (?, ?, ?, ?)) AS source(id, tenant_id, created_at, report_json) ON target.id = source.id " +
                    "WHEN MATCHED THEN UPDATE SET report_json = source.report_json " +
                    "WHEN NOT MATCHED THEN INSERT (id, tenant_id, context_id, status, model_version, model_fingerprint, citations_json, created_at, created_by, archived, report_json) " +
                    "VALUES (source.id, source.tenant_id, 'DEFAULT', 'DRAFT', 'v2.0', 'FINGERPRINT', '[]', source.created_at, 'system', 0, source.report_json);"
            }
            // Both statements take four placeholders in the same order, id, tenant, created_at and
            // report_json, so one binding serves either dialect.
            conn.prepareStatement(sql).use { ps ->
                ps.setString(1, packId)
                ps.setString(2, tenantId)
                ps.setString(3, now)
                ps.setString(4, encodedRecord)
                ps.executeUpdate()
            }
        }
        
        // The audit payload is built with JsonObject, so a free-text title is escaped.
        val auditJson = JsonObject(
            mapOf(
                "packId" to JsonPrimitive(packId),
                "title" to JsonPrimitive(boardTitle),
                "reportingPeriod" to JsonPrimitive(period),
                "accountId" to JsonPrimitive(accountId)
            )
        ).toString()
        commercialRepo.insertCommercialAudit(tenantId, "CALDER_BOARD_PACK_GENERATED", "CALDER_BOARD_PACK", packId, auditJson)
        return summary
    }

    private fun loadBoardPackRecord(tenantId: String, packId: String): StoredBoardPackRecord? {
        // The tenant is part of the filter, so a pack id belonging to another tenant returns null
        // like a missing one.
        return db.withConnection { conn ->
            conn.prepareStatement(
                "SELECT report_json FROM calder_board_packs WHERE id = ? AND tenant_id = ? AND archived = 0"
            ).use { ps ->
                ps.setString(1, packId)
                ps.setString(2, tenantId)
                ps.executeQuery().use { rs ->
                    if (rs.next()) {
                        // A null column value and undecodable JSON both yield null, which callers
                        // report as not found.
                        val str = rs.getString("report_json") ?: return@use null
                        try {
                            json.decodeFromString(StoredBoardPackRecord.serializer(), str)
                        } catch (e: Exception) {
                            null
                        }
                    } else {
                        null
                    }
                }
            }
        }
    }

    /**
     * Builds an answer from the model, report metrics, scenarios and knowledge citations; which
     * sections appear depends on substring matches in the lowercased question.
     */
    fun consultCalder(
        tenantId: String,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto,
        report: CalderPortalService.CalderAnalysisReportDto,
        question: String,
        xeroConnection: CalderXeroConnectionStateDto?
    ): CalderConsultationResponseDto {
        val leakageGuard = FinanceInputGuard(commercialRepo)
        // A blank or fully stripped question becomes a default briefing prompt, which contains
        // "runway", "forecast" and "risk" and so triggers those sections.
        val cleanQuestion = leakageGuard.sanitizeCell(question.trim()).cleaned.ifBlank {
            "Provide an executive CFO briefing on our current cash runway, forecast risks, and priorities."
        }
        val ccy = model.currency
        val m = report.metrics
        val scenarios = listScenarios(tenantId, context, model)
        
        // The cleaned question is the citation query, so citations vary with its wording.
        val citations = knowledgeService.retrieveCitationsForTopics(cleanQuestion, 4)
        val qLower = cleanQuestion.lowercase()

        val deterministicFindings = mutableListOf<String>()
        val aiJudgement = mutableListOf<String>()

        // 1. Core Financial Grounding (Always included)
        deterministicFindings.add("As-of period ${model.asOfPeriod} (${model.primaryBasis} basis): Closing cash is $ccy ${String.format("%,.0f", m.cashOnHand)}, monthly revenue is $ccy ${String.format("%,.0f", m.totalMonthlyRevenue)} ($ccy ${String.format("%,.0f", m.arrRunRate)} ARR run-rate), and gross margin is ${m.grossMarginPct}%.")
        if (m.netMonthlyBurn > 0.0) {
            deterministicFindings.add("Current operating spend is $ccy ${String.format("%,.0f", m.totalMonthlyOpex)}/mo plus $ccy ${String.format("%,.0f", m.monthlyDirectCosts)}/mo direct COGS, resulting in net monthly burn of $ccy ${String.format("%,.0f", m.netMonthlyBurn)}/mo and linear cash runway of ${m.runwayMonthsLinear?.let { "$it months" } ?: "N/A"} (target: ${m.targetRunwayMonths} months).")
        } else {
            deterministicFindings.add("The organisation generates a net monthly cash surplus of $ccy ${String.format("%,.0f", m.netMonthlySurplus)}/mo and is cash-flow self-sustaining.")
        }

        // 2. Sections triggered by keywords in the question

        // Xero sync status and period-over-period changes
        if (qLower.contains("xero") || qLower.contains("sync") || qLower.contains("changed")) {
            // Sync details appear only with a live connection; otherwise ledger deltas are shown
            // when at least two periods exist.
            if (xeroConnection != null && xeroConnection.connected) {
                val orgName = xeroConnection.selectedOrganisation?.name ?: context.companyName
                val lastSync = xeroConnection.lastSyncedAt ?: "N/A"
                val importedPeriod = xeroConnection.importedPeriod ?: model.asOfPeriod
                
                deterministicFindings.add("Xero Synchronisation Status ($orgName): Last synced at $lastSync covering period $importedPeriod (${xeroConnection.syncedRecordCount} active Xero ledger records; reconciliation passed: ${xeroConnection.reconciliationPassed}).")
                
                if (xeroConnection.materialChanges.isNotEmpty()) {
                    xeroConnection.materialChanges.forEach { change ->
                        val deltaSign = if (change.deltaAmount >= 0) "+" else ""
                        deterministicFindings.add("Xero Sync Delta - ${change.label} (${change.priorPeriod} to ${change.currentPeriod}): ${change.explanation} (Delta: $deltaSign${change.deltaAmount}).")
                    }
                }
                aiJudgement.add("CFO Post-Sync Assessment: Xero actuals confirm revenue growth alongside higher operating expenditure. Lock in the updated ${model.asOfPeriod} actuals as your board baseline and review the material OpEx increases before approving discretionary Q4 spend.")
            } else {
                if (model.monthlyPeriods.size >= 2) {
                    val prev = model.monthlyPeriods[model.monthlyPeriods.size - 2]
                    val curr = model.monthlyPeriods.last()
                    val revDelta = round2(curr.actualTotalRevenue - prev.actualTotalRevenue)
                    val opexDelta = round2(curr.totalOperatingExpenses - prev.totalOperatingExpenses)
                    deterministicFindings.add("Period-over-Period Ledger Change (${prev.period} to ${curr.period}): Monthly revenue changed by $ccy ${String.format("%,.0f", revDelta)} ($ccy ${String.format("%,.0f", prev.actualTotalRevenue)} to $ccy ${String.format("%,.0f", curr.actualTotalRevenue)}) and total OpEx changed by $ccy ${String.format("%,.0f", opexDelta)} ($ccy ${String.format("%,.0f", prev.totalOperatingExpenses)} to $ccy ${String.format("%,.0f", curr.totalOperatingExpenses)}).")
                    aiJudgement.add("CFO Assessment: Connect or sync your Xero organisation in Financial Data to pull live Trial Balance, P&L, Balance Sheet, and Bank Transaction updates automatically.")
                } else {
                    deterministicFindings.add("Xero is not yet synced for multiple periods on this tenant. Current model reflects ${model.asOfPeriod} on ${model.primaryBasis} basis.")
                    aiJudgement.add("CFO Action: Use Connect Xero -> Sync Now in the Financial Data tab to import multi-period accounting actuals and compute automated sync deltas.")
                }
            }
        }

        // Operating expense breakdown and increases
        if (qLower.contains("operating expense") || qLower.contains("opex") || qLower.contains("increas") || qLower.contains("expense")) {
            // The breakdown uses the latest model period, while the percentages come from report
            // metrics.
            val latest = model.monthlyPeriods.last()
            
            deterministicFindings.add("Current Operating Expense Breakdown (${latest.period}): Total OpEx is $ccy ${String.format("%,.0f", latest.totalOperatingExpenses)}/mo (${m.opexToRevenuePct}% of revenue), comprising Payroll $ccy ${String.format("%,.0f", latest.payrollOpex)} (${m.payrollToRevenuePct}% of revenue), Cloud & Software $ccy ${String.format("%,.0f", latest.cloudAndSoftwareOpex)}, Sales & Marketing $ccy ${String.format("%,.0f", latest.salesAndMarketingOpex)}, and General & Admin $ccy ${String.format("%,.0f", latest.generalAndAdminOpex)}.")
            
            if (model.monthlyPeriods.size >= 2) {
                val prev = model.monthlyPeriods[model.monthlyPeriods.size - 2]
                
                val totalDelta = round2(latest.totalOperatingExpenses - prev.totalOperatingExpenses)
                val payrollDelta = round2(latest.payrollOpex - prev.payrollOpex)
                val cloudDelta = round2(latest.cloudAndSoftwareOpex - prev.cloudAndSoftwareOpex)
                val smDelta = round2(latest.salesAndMarketingOpex - prev.salesAndMarketingOpex)
                val gaDelta = round2(latest.generalAndAdminOpex - prev.generalAndAdminOpex)
                
                deterministicFindings.add("OpEx Increase Attribution (${prev.period} to ${latest.period}): Total OpEx changed by ${if(totalDelta >= 0) "+" else ""}$ccy ${String.format("%,.0f", totalDelta)}/mo driven by Payroll (${if(payrollDelta >= 0) "+" else ""}$ccy ${String.format("%,.0f", payrollDelta)}), Sales & Marketing (${if(smDelta >= 0) "+" else ""}$ccy ${String.format("%,.0f", smDelta)}), Cloud & Software (${if(cloudDelta >= 0) "+" else ""}$ccy ${String.format("%,.0f", cloudDelta)}), and G&A (${if(gaDelta >= 0) "+" else ""}$ccy ${String.format("%,.0f", gaDelta)}).")
            }
            // The suggested trim is 8% of latest OpEx, e.g. 50000 gives 4000 per month.
            aiJudgement.add("CFO Expense Discipline Action: Payroll and Cloud/Marketing expansion are the primary drivers of higher operating expenses. Require a 90-day payback threshold on incremental marketing campaigns and audit recurring SaaS/Cloud licences to trim 8% ($ccy ${String.format("%,.0f", latest.totalOperatingExpenses * 0.08)}/mo) without slowing product delivery.")
        }

        // Cash runway and burn drivers
        if (qLower.contains("runway") || qLower.contains("decreas") || qLower.contains("burn") || qLower.contains("how much cash")) {
            val payrollShare = m.payrollToRevenuePct
            // Per-category figures here come from the saved context, not from the latest ledger
            // period used in the OpEx section.
            deterministicFindings.add("Runway driver decomposition (${model.asOfPeriod}): Closing cash is $ccy ${String.format("%,.0f", m.cashOnHand)}, net monthly burn is $ccy ${String.format("%,.0f", m.netMonthlyBurn)}/mo, linear cash runway is ${m.runwayMonthsLinear?.let { "$it months" } ?: "Cash-flow positive"} (compounded 12-month forecast runway: ${m.runwayMonthsCompounded?.let { "$it months" } ?: "12+ months"}, board target: ${m.targetRunwayMonths} months). Payroll is $ccy ${String.format("%,.0f", context.monthlyPayrollOpex)}/mo ($payrollShare% of revenue), Cloud/Software is $ccy ${String.format("%,.0f", context.monthlyCloudAndSoftwareOpex)}/mo, Sales & Marketing is $ccy ${String.format("%,.0f", context.monthlySalesAndMarketingOpex)}/mo, and G&A is $ccy ${String.format("%,.0f", context.monthlyGeneralAndAdminOpex)}/mo.")
            
            if (model.monthlyPeriods.size >= 2) {
                val prev = model.monthlyPeriods[model.monthlyPeriods.size - 2]
                val curr = model.monthlyPeriods.last()
                val opexDelta = round2(curr.totalOperatingExpenses - prev.totalOperatingExpenses)
                val revDelta = round2(curr.actualTotalRevenue - prev.actualTotalRevenue)
                deterministicFindings.add("Period-over-period change (${prev.period} to ${curr.period}): Revenue changed by $ccy ${String.format("%,.0f", revDelta)} while total OpEx changed by $ccy ${String.format("%,.0f", opexDelta)}.")
            }
            aiJudgement.add("CFO Assessment: Runway pressure is primarily governed by the spread between gross profit ($ccy ${String.format("%,.0f", m.grossProfitMonthly)}/mo) and fixed operating expenses ($ccy ${String.format("%,.0f", m.totalMonthlyOpex)}/mo). Executing an 8% OpEx trim extends runway immediately while preserving core delivery.")
        }

        // Impact of a 15% revenue decrease
        if (qLower.contains("15%") || qLower.contains("fall") || qLower.contains("drop") || qLower.contains("revenue")) {
            // Matching "revenue" fires this test for most revenue questions. Example: revenue
            // 100000 falls to 85000; at 70% margin gross profit is 59500; with OpEx 80000 burn is
            // 20500, and cash 410000 gives 20.0 months.
            val shockedRevenue = round2(m.totalMonthlyRevenue * 0.85)
            val shockedGrossProfit = round2(shockedRevenue * (m.grossMarginPct / 100.0))
            val shockedNetBurn = round2(maxOf(0.0, m.totalMonthlyOpex - shockedGrossProfit))
            val shockedRunway = if (shockedNetBurn > 0.0) round2(m.cashOnHand / shockedNetBurn) else null
            val runwayDelta = if (shockedRunway != null && m.runwayMonthsLinear != null) round2(shockedRunway - m.runwayMonthsLinear) else null
            
            deterministicFindings.add("15% Revenue Contraction Stress Test: Monthly revenue drops from $ccy ${String.format("%,.0f", m.totalMonthlyRevenue)} to $ccy ${String.format("%,.0f", shockedRevenue)} (-$ccy ${String.format("%,.0f", m.totalMonthlyRevenue - shockedRevenue)}/mo). At ${m.grossMarginPct}% gross margin, monthly gross profit falls to $ccy ${String.format("%,.0f", shockedGrossProfit)}, increasing net monthly burn to $ccy ${String.format("%,.0f", shockedNetBurn)}/mo and compressing linear runway to ${shockedRunway?.let { "$it months" } ?: "cash-flow positive"}${runwayDelta?.let { " ($it months vs baseline)" } ?: ""}.")
            aiJudgement.add("CFO Action Plan for -15% Revenue Shock: Pre-commit a contingency freeze on non-critical hiring ($ccy ${String.format("%,.0f", context.plannedHiringMonthlyCost)}/mo) and variable marketing spend if monthly collections fall below $ccy ${String.format("%,.0f", m.totalMonthlyRevenue * 0.90)} for two consecutive months.")
        }

        // Affordability of three additional employees
        if (qLower.contains("employ") || qLower.contains("hire") || qLower.contains("hiring") || qLower.contains("three") || qLower.contains("afford")) {
            // Plans with no positive hiring cost assume 12000 per hire.
            val perHireCost = if (context.plannedHiringMonthlyCost > 0.0) context.plannedHiringMonthlyCost else 12000.0
            val threeHiresMonthly = round2(perHireCost * 3.0)
            // Hires add to current burn; a tenant with burn 0 ends up with burn equal to the
            // hires' cost.
            val newMonthlyBurn = round2(maxOf(0.0, m.netMonthlyBurn + threeHiresMonthly))
            val newRunway = if (newMonthlyBurn > 0.0) round2(m.cashOnHand / newMonthlyBurn) else null
            val annualisedCost = round2(threeHiresMonthly * 12.0)
            // Example: 10000 per hire gives 30000 a month and 360000 a year; at 75% margin the
            // required ARR is 480000. Zero or negative margin uses the annual cost itself.
            val requiredIncrementalArr = if (m.grossMarginPct > 0.0) round2(annualisedCost / (m.grossMarginPct / 100.0)) else annualisedCost
            
            deterministicFindings.add("Three-Employee Hiring Affordability Calculation: At $ccy ${String.format("%,.0f", perHireCost)}/mo per employee, 3 additional employees add $ccy ${String.format("%,.0f", threeHiresMonthly)}/mo ($ccy ${String.format("%,.0f", annualisedCost)}/yr) in fixed payroll OpEx. Net monthly burn increases to $ccy ${String.format("%,.0f", newMonthlyBurn)}/mo, reducing linear runway to ${newRunway?.let { "$it months" } ?: "self-sustaining"} (target: ${m.targetRunwayMonths} months). Covering this payroll at ${m.grossMarginPct}% gross margin requires $ccy ${String.format("%,.0f", requiredIncrementalArr)} in incremental ARR.")
            
            // Runway below target recommends staging, with the per-hire MRR threshold at one third
            // of the total, e.g. 10000.
            val verdict = if (newRunway != null && newRunway < m.targetRunwayMonths) {
                "CFO Verdict: Do not onboard all three employees simultaneously. Stage hiring across milestones: unlock Hire 1 only after net new MRR adds $ccy ${String.format("%,.0f", threeHiresMonthly / 3.0)}/mo, preserving your ${m.targetRunwayMonths}-month runway buffer."
            } else {
                "CFO Verdict: The balance sheet can absorb three additional employees while staying within your ${m.targetRunwayMonths}-month runway threshold, provided MoM revenue growth remains at or above ${context.monthlyRevenueGrowthRatePct}%."
            }
            aiJudgement.add(verdict)
        }

        // Forecast risks and next-quarter outlook
        if (qLower.contains("risk") || qLower.contains("quarter") || qLower.contains("forecast")) {
            // getOrNull(2) picks month 3; a shorter forecast skips that finding.
            val m3 = report.cashFlowForecast12m.getOrNull(2)
            val cons = scenarios.find { it.presetType == "CONSERVATIVE" }
            if (m3 != null) {
                deterministicFindings.add("Next-Quarter (Month 3, ${m3.period}) Forecast: Projected revenue is $ccy ${String.format("%,.0f", m3.projectedRevenue)}, projected OpEx is $ccy ${String.format("%,.0f", m3.projectedOpex)}, net cash flow is $ccy ${String.format("%,.0f", m3.netCashFlow)}, and ending cash is $ccy ${String.format("%,.0f", m3.endingCash)} (${m3.status}).")
            }
            if (cons != null) {
                deterministicFindings.add("Conservative Downside Scenario: 12-month ending cash drops to $ccy ${String.format("%,.0f", cons.endingCash12m)} (delta of $ccy ${String.format("%,.0f", cons.deltaVsBaselineEndingCash12m)} vs baseline).")
            }
            aiJudgement.add("Top Forecast Risks: (1) Revenue growth falling below ${context.monthlyRevenueGrowthRatePct}% MoM while OpEx compounds at ${context.monthlyOpexGrowthRatePct}% MoM; (2) Payroll concentration at ${m.payrollToRevenuePct}% of revenue; (3) Working-capital collection timing delays.")
        }

        if (qLower.contains("board") || qLower.contains("report") || qLower.contains("pack")) {
            val dto = report.cashFlowForecast12m.lastOrNull()
            val endingCash = dto?.endingCash ?: m.cashOnHand
            deterministicFindings.add("Board Report Readiness (${model.asOfPeriod}): 15-section CFO Board Pack covers P&L ($ccy ${String.format("%,.0f", m.totalMonthlyRevenue)} revenue, ${m.grossMarginPct}% gross margin), cash reconciliation ($ccy ${String.format("%,.0f", m.cashOnHand)}), 12-month cash forecast (M12 cash $ccy ${String.format("%,.0f", endingCash)}), 4-scenario stress test, and 3 ranked CFO recommendations.")
            aiJudgement.add("Board Pack Executive Messaging: Lead the board discussion with capital efficiency, explicit separation of verified ledger actuals versus forecast assumptions, and the top three quantified runway/margin actions.")
        }

        // Fall back to the report's top recommendations when no section added a judgement
        if (aiJudgement.isEmpty()) {
            // Every keyword section above adds at least one judgement, so this fallback fires only
            // when no keyword matched.
            aiJudgement.addAll(report.recommendations.take(3).map { "[${it.priority}] ${it.title}: ${it.summary} (${it.quantifiedImpact})" })
        }

        val warningsAndInconsistencies = (model.dataQualityWarnings + model.missingDataWarnings).distinct()
        val citationTags = citations.joinToString(" ") { it.citationTag }

        val answerMarkdown = buildString {
            appendLine("### CALDER CFO Financial Analysis & Grounded Consultation (${model.asOfPeriod} · $ccy)")
            appendLine()
            appendLine("**Question:** $cleanQuestion")
            appendLine()
            appendLine("#### 1. Deterministic Financial Findings (Calculated from Tenant Ledger)")
            deterministicFindings.forEach { appendLine("- $it") }
            appendLine()
            appendLine("#### 2. CALDER CFO Judgement & Recommended Actions")
            aiJudgement.forEach { appendLine("- $it") }
            appendLine()
            appendLine("#### 3. Explicit Assumptions & Data-Quality Checks")
            // Only the first four assumptions go into the markdown; the full list is returned in
            // assumptionsReferenced.
            model.explicitAssumptions.take(4).forEach { appendLine("- **Assumption:** $it") }
            warningsAndInconsistencies.forEach { appendLine("- **Data-Quality / Reconciliation Note:** $it") }
            appendLine()
            appendLine("#### 4. Canonical CALDER Knowledge Citations")
            citations.forEach { c ->
                appendLine("- **${c.citationTag}** *${c.title}* (`${c.documentType}`, Owner: `${c.owner}`) - ${c.excerpt}")
            }
            if (citationTags.isNotBlank()) {
                appendLine()
                appendLine("*Grounded in canonical knowledge: $citationTags*")
            }
        }.trim()

        return CalderConsultationResponseDto(
            question = cleanQuestion,
            asOfPeriod = model.asOfPeriod,
            currency = ccy,
            primaryBasis = model.primaryBasis,
            deterministicFindings = deterministicFindings,
            aiJudgementAndActions = aiJudgement,
            assumptionsReferenced = model.explicitAssumptions,
            dataQualityAndInconsistencies = warningsAndInconsistencies,
            knowledgeCitations = citations,
            answerMarkdown = answerMarkdown,
            generatedAt = Instant.now().toString()
        )
    }

    /**
     * Rewrites the stored batch JSON with its reversed status, then deletes the per-row records;
     * the JSON keeps its rows, and the deleted-row count is returned.
     */
    private fun reverseImport(
        updatedBatch: StoredImportBatch,
        tenantId: String,
        importId: String,
        conn: java.sql.Connection
    ): Int {
        conn.prepareStatement(
            "UPDATE finance_import SET import_json = ? WHERE tenant_id = ? AND import_id = ?"
        ).use { ps ->
            ps.setString(1, json.encodeToString(StoredImportBatch.serializer(), updatedBatch))
            ps.setString(2, tenantId); ps.setString(3, importId); ps.executeUpdate()
        }
        return conn.prepareStatement("DELETE FROM finance_import_row WHERE tenant_id = ? AND import_id = ?").use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, importId); ps.executeUpdate()
        }
    }

    /**
     * Upserts the batch header by import_id, then each row by tenant and source reference; each
     * UPDATE runs first and an INSERT follows only when it matched nothing.
     */
    private fun persistImportBatch(
        batch: StoredImportBatch,
        importId: String,
        tenantId: String,
        now: String,
        encodedBatch: String,
        conn: java.sql.Connection
    ) {
        // The header UPDATE matches on import_id alone; the import id is also written as
        // file_hash, and rejected and threat counts are written as 0.
        val updatedBatchRows = conn.prepareStatement(
            """
            UPDATE finance_import
            SET tenant_id = ?, file_name = ?, file_hash = ?, imported_rows = ?, rejected_rows = 0, threat_rows = 0, imported_at = ?, import_json = ?
            WHERE import_id = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, batch.history.fileName)
            ps.setString(3, importId)
            ps.setInt(4, batch.rows.size)
            ps.setString(5, now)
            ps.setString(6, encodedBatch)
            ps.setString(7, importId)
            ps.executeUpdate()
        }
        if (updatedBatchRows == 0) {
            conn.prepareStatement(
                """
                INSERT INTO finance_import
                (import_id, tenant_id, file_name, file_hash, imported_rows, rejected_rows, threat_rows, imported_at, import_json)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, importId)
                ps.setString(2, tenantId)
                ps.setString(3, batch.history.fileName)
                ps.setString(4, importId)
                ps.setInt(5, batch.rows.size)
                ps.setInt(6, 0)
                ps.setInt(7, 0)
                ps.setString(8, now)
                ps.setString(9, encodedBatch)
                ps.executeUpdate()
            }
        }
        // source_ref is importId, "r" plus the row number, and the first 12 fingerprint
        // characters, so re-persisting the same row under the same import updates it in place.
        batch.rows.forEach { row ->
            val sourceRef = "$importId:r${row.rowNumber}:${row.rowFingerprint.take(12)}"
            val encodedRow = json.encodeToString(CalderPreviewRowDto.serializer(), row)
            val updatedRow = conn.prepareStatement(
                """
                UPDATE finance_import_row
                SET import_id = ?, row_hash = ?, imported_at = ?, row_json = ?
                WHERE tenant_id = ? AND source_ref = ?
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, importId)
                ps.setString(2, row.rowFingerprint)
                ps.setString(3, now)
                ps.setString(4, encodedRow)
                ps.setString(5, tenantId)
                ps.setString(6, sourceRef)
                ps.executeUpdate()
            }
            if (updatedRow == 0) {
                conn.prepareStatement(
                    """
                    INSERT INTO finance_import_row
                    (tenant_id, source_ref, import_id, row_hash, imported_at, row_json)
                    VALUES (?, ?, ?, ?, ?, ?)
                    """.trimIndent(),
                ).use { ps ->
                    ps.setString(1, tenantId)
                    ps.setString(2, sourceRef)
                    ps.setString(3, importId)
                    ps.setString(4, row.rowFingerprint)
                    ps.setString(5, now)
                    ps.setString(6, encodedRow)
                    ps.executeUpdate()
                }
            }
        }
    }

    private fun loadImportBatch(
        tenantId: String,
        importId: String,
        conn: java.sql.Connection
    ): StoredImportBatch? {
        // Filters by tenant and import id; a document that fails to decode returns null instead of
        // throwing.
        return conn.prepareStatement("SELECT import_json FROM finance_import WHERE tenant_id = ? AND import_id = ?").use { ps ->
            ps.setString(1, tenantId); ps.setString(2, importId); ps.executeQuery().use { rs ->
            if (rs.next()) {
                runCatching { json.decodeFromString(StoredImportBatch.serializer(), rs.getString("import_json")) }.getOrNull()
            } else {
                null
            }
        }
        }
    }

    private fun loadAllBatches(tenantId: String, conn: java.sql.Connection): List<StoredImportBatch> {
        // Newest first by imported_at; undecodable documents are skipped, so one corrupt batch
        // does not hide the others.
        return conn.prepareStatement("SELECT import_json FROM finance_import WHERE tenant_id = ? ORDER BY imported_at DESC").use { ps ->
            ps.setString(1, tenantId); ps.executeQuery().use { rs ->
            buildList {
                while (rs.next()) {
                    val raw = rs.getString("import_json")
                    val decoded = runCatching {
                        json.decodeFromString(StoredImportBatch.serializer(), raw)
                    }.getOrNull()
                    if (decoded != null) {
                        add(decoded)
                    }
                }
            }
        }
        }
    }

    /**
     * Scoped to the calder-scenario tag, so other decision records with the same id are untouched.
     */
    private fun deleteScenario(tenantId: String, scenarioId: String, conn: java.sql.Connection): Int {
        return conn.prepareStatement(
            "DELETE FROM commercial_decision WHERE tenant_id = ? AND decision_id = ? AND executive_instance_id = 'calder-scenario'",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, scenarioId)
            ps.executeUpdate()
        }
    }

    /**
     * Writes the encoded scenario keyed by scenario id and stamps decided_at with updatedAt, the
     * column loadStoredCustomScenarios sorts by.
     */
    private fun persistCustomScenario(
        tenantId: String,
        scenario: CalderScenarioDto,
        encoded: String,
        conn: java.sql.Connection
    ) {
        // Upsert keyed on decision_id. The update only matches this tenant's scenario records.
        val updated = conn.prepareStatement(
            """
            UPDATE commercial_decision
            SET tenant_id = ?, executive_instance_id = 'calder-scenario', decided_at = ?, decision_json = ?
            WHERE decision_id = ? AND tenant_id = ? AND executive_instance_id = 'calder-scenario'
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, scenario.updatedAt)
            ps.setString(3, encoded)
            ps.setString(4, scenario.scenarioId)
            ps.setString(5, tenantId)
            ps.executeUpdate()
        }
        if (updated == 0) {
            conn.prepareStatement(
                """
                INSERT INTO commercial_decision
                (decision_id, tenant_id, executive_instance_id, decided_at, decision_json)
                VALUES (?, ?, 'calder-scenario', ?, ?)
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, scenario.scenarioId)
                ps.setString(2, tenantId)
                ps.setString(3, scenario.updatedAt)
                ps.setString(4, encoded)
                ps.executeUpdate()
            }
        }
    }

    private fun loadStoredCustomScenarios(
        tenantId: String,
        conn: java.sql.Connection
    ): List<CalderScenarioDto> {
        // Newest saved first by decided_at; rows that fail to decode are skipped.
        return conn.prepareStatement(
            """
            SELECT decision_json FROM commercial_decision
            WHERE tenant_id = ? AND executive_instance_id = 'calder-scenario'
            ORDER BY decided_at DESC
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId); ps.executeQuery().use { rs ->
            buildList {
                while (rs.next()) {
                    val decoded = runCatching {
                        json.decodeFromString(CalderScenarioDto.serializer(), rs.getString("decision_json"))
                    }.getOrNull()
                    if (decoded != null) {
                        add(decoded)
                    }
                }
            }
        }
        }
    }

    /**
     * Rounds to cents through roundToLong, halves upward: 3.14159 becomes 314.159, then 314, then
     * 3.14; -0.125 becomes -12.5, then -12, then -0.12.
     */
    private fun round2(value: Double): Double = (value * 100.0).roundToLong() / 100.0

    /**
     * Stored in calder_board_packs.report_json; htmlContent is the HTML from generation time, and
     * boardNotes holds the cleaned notes reused by regeneration and PDF rendering.
     */
    @Serializable
    data class StoredBoardPackRecord(
        val summary: CalderBoardPackSummaryDto,
        val boardNotes: String? = null,
        val htmlContent: String
    )

    private fun loadBoardPackRecordOn(
        tenantId: String,
        packId: String,
        engine: CalderCommercialEngine,
        conn: Connection
    ): StoredBoardPackRecord? {
        conn.prepareStatement(
            """
            SELECT decision_json FROM commercial_decision
            WHERE tenant_id = ? AND decision_id = ? AND executive_instance_id = 'calder-board-pack'
        """.trimIndent()
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, packId)
            ps.executeQuery().use { rs ->
                return if (rs.next()) {
                    runCatching {
                        engine.json.decodeFromString<StoredBoardPackRecord>(rs.getString("decision_json"))
                    }.getOrNull()
                } else {
                    null
                }
            }
        }
    }

    private fun listBoardPacksOn(
        tenantId: String,
        engine: CalderCommercialEngine,
        conn: Connection
    ): List<CalderBoardPackSummaryDto> {
        conn.prepareStatement(
            """
            SELECT decision_json FROM commercial_decision
            WHERE tenant_id = ? AND executive_instance_id = 'calder-board-pack'
            ORDER BY decided_at DESC
        """.trimIndent()
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                val results = mutableListOf<CalderBoardPackSummaryDto>()
                while (rs.next()) {
                    // Rows that fail to decode are skipped.
                    runCatching {
                        engine.json.decodeFromString<StoredBoardPackRecord>(rs.getString("decision_json"))
                    }.getOrNull()?.also { results += it.summary }
                }
                return results
            }
        }
    }

    // Updates the stored board pack, inserting it when no row exists yet.
    private fun upsertBoardPack(
        tenantId: String,
        now: String,
        encodedRecord: String,
        packId: String,
        conn: Connection
    ) {
        val updated = conn.prepareStatement(
            """
            UPDATE commercial_decision
            SET tenant_id = ?, executive_instance_id = 'calder-board-pack', decided_at = ?, decision_json = ?
            WHERE decision_id = ?
        """.trimIndent()
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, now)
            ps.setString(3, encodedRecord)
            ps.setString(4, packId)
            ps.executeUpdate()
        }
        if (updated == 0) {
            conn.prepareStatement(
                """
                INSERT INTO commercial_decision
                (decision_id, tenant_id, executive_instance_id, decided_at, decision_json)
                VALUES (?, ?, 'calder-board-pack', ?, ?)
            """.trimIndent()
            ).use { ps ->
                ps.setString(1, packId)
                ps.setString(2, tenantId)
                ps.setString(3, now)
                ps.setString(4, encodedRecord)
                ps.executeUpdate()
            }
        }
    }

    private fun formatRecommendation(recommendation: CalderPortalService.CalderRecommendationDto): CharSequence =
        "[${recommendation.priority}] ${recommendation.title}"

    private fun citationTagOf(citation: CalderKnowledgeService.CalderKnowledgeCitationDto): CharSequence =
        citation.citationTag

    // Carries an import history item, its preview rows, and an optional trial balance reconciliation.
    @Serializable
    data class StoredImportBatch(
        val history: CalderImportHistoryItemDto,
        val rows: List<CalderPreviewRowDto>,
        val trialBalanceReconciliation: CalderTrialBalanceReconciliationDto? = null
    )
}
