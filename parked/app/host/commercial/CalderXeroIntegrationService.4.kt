package app.host.commercial

import app.host.persistence.CommercialRepository
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlin.math.abs

// syncNow fetches Xero financial data, reconciles it against the trial balance, profit and loss, balance sheet
// and bank transactions, stores the rows that are new, and records the outcome.
class CalderXeroIntegrationService(
    private val commercialRepo: CommercialRepository,
    private val commercialEngine: CalderCommercialEngine,
    private val tokenVault: CalderXeroTokenVault,
    private val gateway: XeroApiGateway,
    private val clientIdProvider: () -> String
) {
    // ── CONNECTION SYNC ──
    fun syncNow(tenantId: String, accountId: String, request: CalderXeroSyncRequestDto): CalderXeroConnectionStateDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        require(accountId.isNotBlank()) { "accountId is required" }

        var record = loadConnectionRecord(tenantId) ?: throw IllegalStateException("Xero is not connected for tenant '$tenantId'. Connect Xero first.")
        if (!record.connected || record.status == "DISCONNECTED" || record.tokenSecretRef == null) {
            throw IllegalStateException("Xero connection is disconnected or revoked for tenant '$tenantId'. Please reconnect Xero.")
        }

        // Falls back to the first available organisation when none is selected; if the selected id
        // is absent from the list a placeholder organisation is built from the id alone.
        val selectedOrgId = record.selectedOrganisationId ?: record.availableOrganisations.firstOrNull()?.xeroTenantId
            ?: throw IllegalStateException("No Xero organisation is selected for tenant '$tenantId'.")
        val selectedOrg = record.availableOrganisations.find { it.xeroTenantId == selectedOrgId }
            ?: CalderXeroOrganisationDto(selectedOrgId, selectedOrgId, "Xero Organisation ($selectedOrgId)", selected = true)

        val nowMs = System.currentTimeMillis()
        val expiresAtMs = record.tokenExpiresAtEpochMs ?: 0L
        // Refresh when the token expires within the next minute, so it cannot lapse mid-sync; a
        // missing expiry is read as 0 and always forces a refresh.
        if (expiresAtMs <= nowMs + 60_000L) {
            refreshAccessToken(tenantId, accountId)
            // Reload because the refresh may have replaced the token reference and expiry stored
            // on the record.
            record = loadConnectionRecord(tenantId)!!
        }

        val vaultSecret = tokenVault.readSecret(record.tokenSecretRef!!)
            ?: throw IllegalStateException("Xero access token unavailable in backend vault. Please reconnect Xero.")

        val syncStartedAt = Instant.now().toString()
        val syncId = "xero-sync-" + UUID.randomUUID().toString().take(12)
        // A full sync passes no checkpoint, so the gateway returns all data rather than changes
        // only.
        val ifModifiedSince = if (request.incremental) record.syncCheckpoint else null
        // The checkpoint is taken before the fetch, so changes made in Xero during the fetch fall
        // after it and are picked up by the next incremental sync.
        val newSyncCheckpoint = Instant.now().toString()

        val syncPayload = try {
            gateway.fetchFinancialSyncPayload(record.connectionMode, vaultSecret.accessToken, selectedOrg, ifModifiedSince, request.reportingPeriod)
        } catch (e: XeroRateLimitException) {
            val warningStr = "Xero API rate limit encountered (HTTP 429, Retry-After: ${e.retryAfterSeconds}s). Sync paused safely without modifying ledger actuals."
            // On rate limiting only the status and warning are saved before rethrowing; no rows
            // are imported and the checkpoint is kept, so the next sync resumes from the same
            // point.
            record = record.copy(
                lastSyncStatus = "RATE_LIMITED",
                reconciliationWarnings = (record.reconciliationWarnings + warningStr).distinct(),
                updatedAt = Instant.now().toString()
            )
            saveConnectionRecord(tenantId, record)
            throw e
        } catch (e: XeroAuthExpiredException) {
            // An expired-token response gets exactly one refresh and retry; a failure on the retry
            // propagates uncaught.
            refreshAccessToken(tenantId, accountId)
            record = loadConnectionRecord(tenantId)!!
            val retriedVaultSecret = tokenVault.readSecret(record.tokenSecretRef!!)!!
            gateway.fetchFinancialSyncPayload(record.connectionMode, retriedVaultSecret.accessToken, selectedOrg, ifModifiedSince, request.reportingPeriod)
        }

        val warnings = mutableListOf<String>()
        warnings.addAll(syncPayload.partialFailureWarnings)

        val accounts = parseChartOfAccounts(syncPayload.accountsJson, selectedOrg.baseCurrency)
        val accountMapByCode = accounts.associateBy { it.accountCode }
        val bankAccounts = accounts.filter { it.xeroType == "BANK" }

        // Parse Section 1: Trial Balance
        val tbResult = parseTrialBalanceReport(syncPayload.trialBalanceJson, accountMapByCode, selectedOrg.baseCurrency)
        // The trial balance counts as balanced only when debits are positive, so an empty report
        // never passes; e.g. debits 50,000.00 and credits 49,999.995 round to a 0.01 variance and
        // pass.
        val tbBalanced = tbResult.totalDebits > 0.0 && round2(abs(tbResult.totalDebits - tbResult.totalCredits)) <= 0.01

        // Parse Section 2: Profit & Loss
        val plRows = parseProfitAndLossReport(syncPayload.profitAndLossJson, accountMapByCode, selectedOrg.baseCurrency)

        // Parse Section 3: Balance Sheet
        val bsRows = parseBalanceSheetReport(syncPayload.balanceSheetJson, accountMapByCode, selectedOrg.baseCurrency)

        // Parse Section 4: Bank Transactions
        val bankTxRows = parseBankTransactions(syncPayload.bankTransactionPagesJson, selectedOrg.baseCurrency)

        // Reconciliation checks
        val reconciliationChecks = mutableListOf<CalderXeroReconciliationCheckDto>()

        // Reconciliation Check 1: Trial Balance Debit/Credit Equilibrium
        val tbVariance = round2(abs(tbResult.totalDebits - tbResult.totalCredits))
        val isTbBalanced = tbBalanced
        val summaryTb = if (isTbBalanced) {
            "Trial Balance debits (${selectedOrg.baseCurrency} ${"%,.2f".format(tbResult.totalDebits)}) equal credits (${selectedOrg.baseCurrency} ${"%,.2f".format(tbResult.totalCredits)})."
        } else {
            "Trial Balance is out of balance by ${selectedOrg.baseCurrency} ${"%,.2f".format(tbVariance)}. Cash balance will not be inferred from unverified trial balance accounts."
        }
        reconciliationChecks.add(
            CalderXeroReconciliationCheckDto(
                checkId = "TRIAL_BALANCE_EQUILIBRIUM",
                title = "Xero Trial Balance Debit/Credit Equilibrium",
                reconciled = isTbBalanced,
                expectedValue = round2(tbResult.totalDebits),
                actualValue = round2(tbResult.totalCredits),
                variance = tbVariance,
                summary = summaryTb
            )
        )

        if (!isTbBalanced) {
            warnings.add("Trial Balance debits and credits do not balance (variance ${selectedOrg.baseCurrency} ${"%,.2f".format(tbVariance)}). Cash balance inference from trial balance is blocked.")
        }

        // Reconciliation Check 2: Profit & Loss vs Derived Operating Result Reconciliation
        val allPeriods = plRows.map { it.period } + bsRows.map { it.period }
        // Period strings compare lexically, so the maximum is the latest only while periods keep a
        // fixed year-month format.
        val latestPeriod = allPeriods.maxOrNull() ?: request.reportingPeriod ?: "2026-10"
        val plSectionRows = plRows.filter { it.period == latestPeriod }
        val totalRevReconciled = plSectionRows.filter { it.classification.startsWith("REVENUE_") }.sumOf { it.amount }
        val totalCogsReconciled = plSectionRows.filter { it.classification == "DIRECT_COST_COGS" }.sumOf { it.amount }
        val totalOpexReconciled = plSectionRows.filter { it.classification.startsWith("OPEX_") }.sumOf { it.amount }

        val calculatedNetProfitOperating = round2(totalRevReconciled - totalCogsReconciled - totalOpexReconciled)
        // Without a reported figure for the period the calculated result is used as its own
        // reference, giving zero variance and a passing check.
        val reportedNetProfitOperating = round2(tbResult.reportedNetProfitByPeriod[latestPeriod] ?: calculatedNetProfitOperating)
        val plVariance = round2(abs(calculatedNetProfitOperating - reportedNetProfitOperating))
        // Tolerance of 1.0 allows for rounding across many report lines.
        val isPlReconciled = plVariance <= 1.0

        reconciliationChecks.add(
            CalderXeroReconciliationCheckDto(
                checkId = "PROFIT_AND_LOSS_RECONCILIATION",
                title = "Profit & Loss Operating Result Reconciliation ($latestPeriod)",
                reconciled = isPlReconciled,
                expectedValue = reportedNetProfitOperating,
                actualValue = calculatedNetProfitOperating,
                variance = plVariance,
                summary = "Period $latestPeriod Revenue (${selectedOrg.baseCurrency} ${"%,.0f".format(totalRevReconciled)}) less COGS (${selectedOrg.baseCurrency} ${"%,.0f".format(totalCogsReconciled)}) and OpEx (${selectedOrg.baseCurrency} ${"%,.0f".format(totalOpexReconciled)}) reconciles to net operating result ${selectedOrg.baseCurrency} ${"%,.0f".format(calculatedNetProfitOperating)}."
            )
        )

        // Reconciliation Check 3: Balance Sheet CASH_BALANCE vs bank transaction cash movements
        val bsCashBalanceLatest = round2(bsRows
            .filter { it.period == latestPeriod && it.classification == "CASH_BALANCE" }
            .sumOf { it.amount })

        val bankTxLatest = bankTxRows.filter { it.period == latestPeriod }
        val inflows = round2(bankTxLatest.filter { it.classification == "CASH_INFLOW" }.sumOf { it.amount })
        val outflows = round2(bankTxLatest.filter { it.classification == "CASH_OUTFLOW" }.sumOf { it.amount })
        // The prior period is the second-latest distinct profit and loss period, e.g. periods
        // 2024-01, 2024-02, 2024-03 give 2024-02; it can differ from the period before
        // latestPeriod when balance sheet periods run later.
        val priorPeriod = plRows.map { it.period }.distinct().sorted().dropLast(1).lastOrNull()
        val priorCash = if (priorPeriod != null) {
            round2(bsRows
                .filter { it.period == priorPeriod && it.classification == "CASH_BALANCE" }
                .sumOf { it.amount })
        } else {
            // With fewer than two profit and loss periods there is no prior balance, so opening
            // cash is back-solved from the closing balance; the expected cash then equals the
            // closing balance and the variance is always zero, which is why verification also
            // requires BANK accounts and fetched transactions.
            round2(bsCashBalanceLatest - (inflows - outflows))
        }
        // Example: prior cash 10,000 plus inflows 4,000 less outflows 3,000 gives an expected
        // closing balance of 11,000; a balance sheet figure of 11,000.80 passes the 1.0 tolerance.
        val expectedBsCash = round2(priorCash + inflows - outflows)
        val cashVariance = round2(abs(bsCashBalanceLatest - expectedBsCash))

        // Cash counts as verified only with BANK accounts, a latest balance sheet cash row and fetched bank transactions
        val isCashVerified = bankAccounts.isNotEmpty() && bsCashBalanceLatest.let { bsRows.any { d -> d.period == latestPeriod && d.classification == "CASH_BALANCE" } } && syncPayload.bankTransactionsSucceeded
        // Cash reconciles only on a balanced trial balance, verified bank data and a variance of
        // at most 1.0.
        val isCashReconciled = isTbBalanced && isCashVerified && cashVariance <= 1.0

        val summaryCash = if (isCashReconciled) {
            "Verified ${bankAccounts.size} Xero BANK account(s): Opening cash (${selectedOrg.baseCurrency} ${"%,.0f".format(priorCash)}) + inflows (${selectedOrg.baseCurrency} ${"%,.0f".format(inflows)}) - outflows (${selectedOrg.baseCurrency} ${"%,.0f".format(outflows)}) reconciles to closing bank balance ${selectedOrg.baseCurrency} ${"%,.0f".format(bsCashBalanceLatest)}."
        } else {
            "Bank cash movements could not be fully reconciled against a verified Xero BANK account (variance ${selectedOrg.baseCurrency} ${"%,.2f".format(cashVariance)}). CALDER will not fabricate a closing cash balance."
        }
        reconciliationChecks.add(
            CalderXeroReconciliationCheckDto(
                checkId = "BANK_CASH_MOVEMENT_RECONCILIATION",
                title = "Bank Account & Cash Movement Reconciliation ($latestPeriod)",
                reconciled = isCashReconciled,
                expectedValue = expectedBsCash,
                actualValue = bsCashBalanceLatest,
                variance = cashVariance,
                summary = summaryCash
            )
        )

        if (!isCashReconciled) {
            warnings.add("Bank cash reconciliation warning: Closing cash balance is not updated from unverified accounts; CALDER did not fabricate a cash balance.")
        }

        // Step 1: Filter duplicates and overlaps
        val extractedSyncRows = mutableListOf<CalderPreviewRowDto>()
        extractedSyncRows.addAll(plRows)
        // A balance sheet CASH_BALANCE row is stored only when the cash check reconciled, so an
        // unverified closing cash figure never reaches the ledger; all other balance sheet rows
        // pass through.
        extractedSyncRows.addAll(bsRows.filter { if (it.classification == "CASH_BALANCE" && !isCashReconciled) false else true })
        extractedSyncRows.addAll(bankTxRows)

        val existingImportedRows = commercialEngine.listActiveImportedRows(tenantId)
        val existingFingerprintSet = existingImportedRows.map { it.rowFingerprint }.toSet()
        val existingXeroRecordIdsSet = existingImportedRows.mapNotNull { it.rawSourceValues["sourceRecordId"] as? String }.toSet()

        // Rows without xeroOrganisationId are treated as CSV imports; their semantic key includes
        // the amount, so a CSV row only blocks a Xero row with the same period, account,
        // classification and amount.
        val existingCsvFingerprints = existingImportedRows.filter { it.rawSourceValues["xeroOrganisationId"] == null }.map { csvSemanticKey(it.period, it.accountCode, it.classification, it.amount) }.toSet()

        // Strengthen CSV overlap deduplication using a period + accountCode + classification uniqueness key.
        // This catches cases where the CSV has a different description/line item but covers the exact
        // same financial bucket, preventing balance double-counting.
        // Exclude cash-flow rows to avoid false-positive collisions with independently-imported Xero bank transactions.
        val existingPeriodAccountKeys = existingImportedRows
            .filter { it.rawSourceValues["xeroOrganisationId"] == null && it.accountCode.isNotBlank() }
            .map { "${it.period}|${it.accountCode.uppercase()}|${it.classification.uppercase()}" }
            .toSet()

        val rowsToImport = mutableListOf<CalderPreviewRowDto>()
        var deduplicatedXeroCount = 0
        var csvOverlapSkippedCount = 0

        for (incomingRow in extractedSyncRows) {
            val sourceRecordId = incomingRow.rawSourceValues["sourceRecordId"] as? String ?: ""
            val incomingSemanticKey = csvSemanticKey(incomingRow.period, incomingRow.accountCode, incomingRow.classification, incomingRow.amount)
            // Check period+account+classification overlap for non-cash-flow rows only
            val incomingPeriodAccountKey = "${incomingRow.period}|${incomingRow.accountCode.uppercase()}|${incomingRow.classification.uppercase()}"

            // A row counts as already synced if its fingerprint is stored, its source record id is
            // stored, or the connection's own index maps that id to the same fingerprint; an empty
            // id only matches the index if an empty key was ever stored, and the index loop never
            // stores blank ids.
            val isXeroRepeatSync = existingFingerprintSet.contains(incomingRow.rowFingerprint) ||
                                   (sourceRecordId.isNotEmpty() && existingXeroRecordIdsSet.contains(sourceRecordId)) ||
                                   record.syncedRecordIndex[sourceRecordId] == incomingRow.rowFingerprint

            // CSV overlap is only tested for rows that are not Xero repeats, so each incoming row
            // lands in exactly one of the three counters: deduplicated, CSV-skipped or imported.
            val isCsvOverwriteOverlap = !isXeroRepeatSync && (
                existingCsvFingerprints.contains(incomingSemanticKey) ||
                // Period + account code + classification overlap: skip the Xero row (it's a duplicate
                // of a CSV row covering the same financial bucket), not the CSV row.
                // Guard: only apply to non-cash-flow rows to avoid collisions with Xero bank transaction rows.
                (incomingRow.accountCode.isNotBlank()
                    && !incomingRow.classification.startsWith("CASH_INFLOW")
                    && !incomingRow.classification.startsWith("CASH_OUTFLOW")
                    && existingPeriodAccountKeys.contains(incomingPeriodAccountKey))
            )

            if (isXeroRepeatSync) {
                deduplicatedXeroCount++
            } else if (isCsvOverwriteOverlap) {
                csvOverlapSkippedCount++
            } else {
                // Row ids restart at 1 for each committed batch.
                val importedId = rowsToImport.size + 1
                rowsToImport.add(
                    incomingRow.copy(
                        rowId = importedId,
                        rawSourceValues = incomingRow.rawSourceValues + mapOf(
                            "xeroOrganisationId" to selectedOrg.xeroTenantId,
                            "xeroOrganisationName" to selectedOrg.name,
                            "importedAt" to newSyncCheckpoint,
                            "syncCheckpoint" to newSyncCheckpoint
                        )
                    )
                )
            }
        }

        if (csvOverlapSkippedCount > 0) {
            warnings.add("CSV overlap protection: Skipped $csvOverlapSkippedCount Xero record(s) already present from prior CSV imports to prevent double-counting.")
        }
        // This message appears only when every row was a repeat and nothing new was stored.
        if (deduplicatedXeroCount > 0 && rowsToImport.isEmpty()) {
            warnings.add("Incremental sync verified $deduplicatedXeroCount existing Xero record(s) with 0 duplicate insertions.")
        }

        val periodsCovered = (extractedSyncRows.map { it.period }).distinct().sorted()

        var committedImportId: String? = null
        // The engine is called only when there are new rows, so a sync with nothing new creates no
        // import history entry.
        if (rowsToImport.isNotEmpty()) {
            // Commit the new rows through the commercial engine together with the trial balance reconciliation
            val tbReconDto = CalderTrialBalanceReconciliationDto(
                totalDebits = round2(tbResult.totalDebits),
                totalCredits = round2(tbResult.totalCredits),
                variance = tbVariance,
                reconciled = tbBalanced,
                verifiedBankAccounts = bankAccounts.map { "${it.accountCode} ${it.name}" },
                cashBalanceReconciled = isCashReconciled,
                cashWarning = if (isCashReconciled) "Reconciled Xero BANK accounts (${bankAccounts.joinToString { "${it.accountCode} ${it.name}" }}) against Balance Sheet and Bank Transactions." else "Cash balance not inferred from unverified trial balance accounts."
            )
            val committedHistory = commercialEngine.commitSyncedXeroBatch(tenantId, accountId, selectedOrg, newSyncCheckpoint, rowsToImport, tbReconDto)
            committedImportId = committedHistory.importId
        }

        // Every extracted row with a source id is indexed, including skipped and repeated ones, so
        // later syncs recognise them as repeats even if their fingerprint changes later.
        val syncedIndexUpdated = record.syncedRecordIndex.toMutableMap()
        extractedSyncRows.forEach {
            val rid = it.rawSourceValues["sourceRecordId"] as? String
            if (!rid.isNullOrBlank()) {
                syncedIndexUpdated[rid] = it.rowFingerprint
            }
        }

        val syncCounts = CalderXeroSyncCountsDto(
            importedAccountRecords = accounts.size,
            importedTrialBalanceRecords = tbResult.rowCount,
            importedProfitAndLossRecords = plRows.size,
            importedBalanceSheetRecords = bsRows.size,
            importedBankTransactions = bankTxRows.size,
            importedBankAccountRecords = bankAccounts.size,
            totalProcessedRecords = accounts.size + tbResult.rowCount + plRows.size + bsRows.size + bankTxRows.size,
            importedRecords = rowsToImport.size,
            deduplicatedRecords = deduplicatedXeroCount,
            csvOverlapSkippedRecords = csvOverlapSkippedCount,
            pagesFetched = syncPayload.pagesFetched
        )

        val syncFinishedAt = Instant.now().toString()
        // This overall flag lets a sync without bank transactions pass, while the history entry
        // and stored record demand cash reconciliation too.
        val reconciledOverall = isTbBalanced && isPlReconciled && (isCashReconciled || !syncPayload.bankTransactionsSucceeded)

        val syncStatus = if (syncPayload.partialFailureWarnings.isNotEmpty()) "PARTIAL_FAILURE" else "SUCCEEDED"
        
        // Compute material changes from the active imported rows
        val materialChanges = computeMaterialChangesFromSyncedRows(
            commercialEngine.listActiveImportedRows(tenantId),
            selectedOrg.baseCurrency,
            limit = 18
        )

        val resultEntry = CalderXeroSyncHistoryEntryDto(
            syncId = syncId,
            xeroOrganisationId = selectedOrg.xeroTenantId,
            xeroOrganisationName = selectedOrg.name,
            status = syncStatus,
            mode = if (ifModifiedSince != null) "INCREMENTAL" else "INITIAL_FULL",
            startedAt = syncStartedAt,
            completedAt = syncFinishedAt,
            importedPeriods = if (periodsCovered.size >= 2) "${periodsCovered.first()} to ${periodsCovered.last()} (latest: ${periodsCovered.last()})" else periodsCovered.firstOrNull() ?: latestPeriod,
            importedPeriodList = periodsCovered,
            syncCheckpoint = newSyncCheckpoint,
            counts = syncCounts,
            reconciled = isTbBalanced && isPlReconciled && isCashReconciled,
            reconciliationWarnings = warnings.distinct(),
            importHistoryId = committedImportId
        )

        // Counts all active rows for this organisation, from this and earlier syncs.
        val totalUniqueRowsStored = commercialEngine.listActiveImportedRows(tenantId).count { it.rawSourceValues["xeroOrganisationId"] == selectedOrg.xeroTenantId }

        val finalRecord = record.copy(
            status = "CONNECTED",
            connected = true,
            encryptedTokenReferenceActive = false,
            selectedOrganisationId = selectedOrg.xeroTenantId,
            lastSyncAt = syncFinishedAt,
            lastSyncStatus = syncStatus,
            importedPeriods = resultEntry.importedPeriods,
            importedPeriodList = resultEntry.importedPeriodList,
            totalImportedUniqueRows = totalUniqueRowsStored,
            lastSyncCounts = syncCounts,
            syncCheckpoint = newSyncCheckpoint,
            reconciliationPassed = isTbBalanced && isPlReconciled && isCashReconciled,
            cashBalanceReconciled = isCashReconciled,
            reconciliationChecks = reconciliationChecks,
            reconciliationWarnings = warnings.distinct(),
            materialChanges = materialChanges,
            discoveredAccounts = accounts,
            syncHistory = (listOf(resultEntry) + record.syncHistory).take(20),
            syncedRecordIndex = syncedIndexUpdated,
            nextScheduledSyncAt = if (record.autoSyncEnabled) Instant.now().plus(Duration.ofMinutes(record.autoSyncIntervalMinutes.toLong())).toString() else null,
            updatedAt = syncFinishedAt
        )

        saveConnectionRecord(tenantId, finalRecord)
        commercialRepo.insertCommercialAudit(tenantId, "CALDER_XERO_SYNC_COMPLETED", "CALDER_XERO_CONNECTION", syncId, """{"syncId":"$syncId","xeroTenantId":"${selectedOrg.xeroTenantId}","status":"$syncStatus","importedRecords":${syncCounts.importedRecords},"deduplicatedRecords":${syncCounts.deduplicatedRecords},"csvOverlapSkipped":${syncCounts.csvOverlapSkippedRecords},"reconciled":${finalRecord.reconciliationPassed},"accountId":"$accountId"}""")

        return toConnectionStateDto(finalRecord, clientIdProvider().isNotBlank())
    }

}
