package app.host.commercial

import app.host.persistence.CommercialRepository
import app.host.persistence.Database
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

class CalderCommercialEngine(
    private val db: Database,
    private val commercialRepo: CommercialRepository = CommercialRepository(db),
    val knowledgeService: CalderKnowledgeService = CalderKnowledgeService(),
    val importEngine: CalderImportEngine = CalderImportEngine(FinanceInputGuard(commercialRepo)),
    val boardPackRenderer: CalderBoardPackRenderer = CalderBoardPackRenderer(),
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }


    // ================================================================
    // Calder Finance Import Engine
    // ================================================================

    fun previewImport(tenantId: String, request: CalderImportPreviewRequest): CalderImportPreviewResponse {
        if (tenantId.isBlank()) throw IllegalArgumentException("tenantId is required")
        // Gather existing fingerprints for duplicate-existing detection
        val existing = listActiveImportedRows(tenantId).map { it.rowFingerprint }.toSet()
        return importEngine.previewImport(request, existing)
    }

    fun commitImport(tenantId: String, accountId: String, request: CalderImportPreviewRequest): CalderImportHistoryItemDto {
        if (tenantId.isBlank()) throw IllegalArgumentException("tenantId is required")
        // The preview is rebuilt here, not taken from the caller, so duplicate checks run against
        // the rows active at commit time rather than when the user last previewed.
        val preview = previewImport(tenantId, request)
        // Only rows with no validation errors and no in-batch or existing duplicate are committed;
        // any other row is left out of the batch.
        val committable = preview.rows.filter { it.validationErrors.isEmpty() && !it.isDuplicateInBatch && !it.isDuplicateExisting }
        // A commit is all-or-nothing on errors: a single error row rejects the whole file, even
        // when other rows are clean. An all-duplicate file also fails here, because nothing is
        // left to commit.
        if (preview.errorRowCount != 0 || committable.isEmpty()) {
            throw IllegalArgumentException("Cannot commit import: ${preview.errorRowCount} error rows and ${committable.size} committable rows.")
        }
        // The id uses the first 12 characters of a random UUID, e.g. "fin-imp-1b4e28ba-2fa".
        val importId = "fin-imp-${UUID.randomUUID().toString().take(12)}"
        val now = Instant.now().toString()
        // The batch currency is taken from the first committable row, so a file mixing currencies
        // is labelled with whichever currency comes first.
        val currency = committable.firstOrNull()?.currency ?: request.defaultCurrency
        val item = CalderImportHistoryItemDto(
            importId = importId,
            tenantId = tenantId,
            fileName = request.fileName.ifBlank { "financial-import.csv" },
            format = preview.detectedFormat,
            status = "ACTIVE",
            importedAt = now,
            importedBy = accountId,
            rowCount = committable.size,
            periodsCovered = preview.periodsCovered,
            currency = currency,
            summary = "Imported ${committable.size} verified rows from ${request.fileName} (${preview.detectedFormat})",
        )
        val batch = StoredImportBatch(item, committable, preview.trialBalanceReconciliation)
        persistImportBatch(tenantId, batch)
        commercialRepo.insertCommercialAudit(tenantId, "CALDER_FINANCE_IMPORT_COMMITTED", "FINANCE_IMPORT", importId,
            """{"importId":"$importId","fileName":${JsonPrimitive(request.fileName)},"format":"${preview.detectedFormat}","rowCount":${committable.size},"accountId":"$accountId"}""")
        return item
    }

    /**
     * Xero rows are stored as given, without the preview validation or duplicate filtering that
     * file imports go through, and no audit entry is written here.
     */
    internal fun commitSyncedXeroBatch(
        tenantId: String,
        accountId: String,
        xeroOrganisation: CalderXeroOrganisationDto,
        syncCheckpoint: String,
        rows: List<CalderPreviewRowDto>,
        trialBalanceReconciliation: CalderTrialBalanceReconciliationDto?,
    ): CalderImportHistoryItemDto {
        if (tenantId.isBlank()) throw IllegalArgumentException("tenantId is required")
        // An empty sync is refused rather than stored as an empty active batch.
        require(rows.isNotEmpty()) { "Xero batch rows must not be empty" }
        val importId = "xero-imp-${UUID.randomUUID().toString().take(12)}"
        val now = Instant.now().toString()
        // Periods are deduplicated and sorted as strings, which keeps chronological order for
        // YYYY-MM values.
        val periodsCovered = rows.map { it.period }.distinct().sorted()
        val item = CalderImportHistoryItemDto(
            importId = importId,
            tenantId = tenantId,
            fileName = "Xero Direct Sync · ${xeroOrganisation.name}",
            format = "XERO_DIRECT_SYNC",
            status = "ACTIVE",
            importedAt = now,
            importedBy = accountId,
            rowCount = rows.size,
            periodsCovered = periodsCovered,
            currency = xeroOrganisation.baseCurrency,
            summary = "Xero Direct Sync (${xeroOrganisation.name} [${xeroOrganisation.xeroTenantId}], checkpoint $syncCheckpoint): ${rows.size} reconciled records"
        )
        val batch = StoredImportBatch(item, rows, trialBalanceReconciliation)
        persistImportBatch(tenantId, batch)
        return item
    }

    // ================================================================

    // Manual Adjustments
    // ================================================================

    fun addManualAdjustment(tenantId: String, accountId: String, request: CalderManualAdjustmentRequest): CalderImportHistoryItemDto {
        if (tenantId.isBlank()) throw IllegalArgumentException("tenantId is required")
        val normalizedPeriod = importEngine.normalizePeriod(request.period)
            ?: throw IllegalArgumentException("Invalid period '${request.period}'. Expected YYYY-MM.")
        val guard = FinanceInputGuard(commercialRepo)
        val safeAccount = guard.sanitizeCell(request.accountName)
        val safeReason = guard.sanitizeCell(request.reason)
        // Both free-text fields must pass the cell guard before anything is stored; the cleaned
        // forms are the ones persisted and echoed into the summary and audit.
        if (!safeAccount.safe || !safeReason.safe) {
            throw IllegalArgumentException("Manual adjustment contains unsafe text or formula injection.")
        }
        // NaN and infinities are rejected along with zero, so the later formatting and rounding
        // only see finite numbers.
        if (!request.amount.isFinite() || request.amount == 0.0) {
            throw IllegalArgumentException("Adjustment amount must be non-zero.")
        }
        val importId = "fin-adj-${UUID.randomUUID().toString().take(12)}"
        val now = Instant.now().toString()
        // A blank currency falls back to NZD after trimming, e.g. "  " becomes "NZD" and " usd"
        // becomes "USD".
        val currency = request.currency.uppercase().trim().ifBlank { "NZD" }
        val row = CalderPreviewRowDto(
            rowIndex = 1,
            period = normalizedPeriod,
            normalizedPeriod = normalizedPeriod,
            accountCode = request.accountCode.trim().ifBlank { "ADJ" },
            accountName = safeAccount.cleaned,
            rawAccountLabel = "Manual adjustment: ${safeReason.cleaned}",
            classification = request.classification.trim().uppercase(),
            currency = currency,
            rawAmount = String.format("%.2f", request.amount),
            amount = round2(request.amount),
            rowFingerprint = "adj-${importId}",
            rawValues = mapOf(
                "period" to normalizedPeriod,
                "accountCode" to request.accountCode,
                "accountName" to safeAccount.cleaned,
                "classification" to request.classification,
                "amount" to String.format("%.2f", request.amount),
                "reason" to safeReason.cleaned,
            ),
        )
        val item = CalderImportHistoryItemDto(
            importId = importId,
            tenantId = tenantId,
            fileName = "Manual Adjustment (${request.accountCode})",
            format = "MANUAL_ADJUSTMENT",
            status = "ACTIVE",
            importedAt = now,
            importedBy = accountId,
            rowCount = 1,
            periodsCovered = listOf(normalizedPeriod),
            currency = currency,
            summary = "Manual adjustment by $accountId: ${safeReason.cleaned}",
        )
        persistImportBatch(tenantId, StoredImportBatch(item, listOf(row)))
        commercialRepo.insertCommercialAudit(tenantId, "CALDER_MANUAL_ADJUSTMENT_RECORDED", "FINANCE_IMPORT", importId,
            """{"importId":"$importId","period":"$normalizedPeriod","classification":${JsonPrimitive(row.classification)},"amount":${row.amount},"accountId":"$accountId"}""")
        return item
    }
}
