package app.host.commercial

import app.host.persistence.CommercialRepository
import app.host.persistence.Database
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

// This file shows part 2 of 10 of the class CalderCommercialEngine. This part holds the
// reversal of a finance import, the listing of import history and of active imported rows,
// and the private helpers that persist and load stored import batches.
// Used here, declared in other parts:
//   private fun reverseImportLambda19(engine: CalderCommercialEngine, updatedBatch: StoredImportBatch, tenantId: String, importId: String, conn: Connection): Int
//   private fun persistImportBatchLambda27(batch: StoredImportBatch, importId: String, engine: CalderCommercialEngine, tenantId: String, now: String, encodedBatch: String, conn: Connection): Unit
//   private fun loadImportBatchLambda31(tenantId: String, importId: String, engine: CalderCommercialEngine, conn: Connection): StoredImportBatch?
//   private fun loadAllBatchesLambda35(tenantId: String, engine: CalderCommercialEngine, conn: Connection): List<StoredImportBatch>
//   class StoredImportBatch
class CalderCommercialEngine(
  private val db: Database,
  private val commercialRepo: CommercialRepository,
  private val json: Json,
) {
  companion object {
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
    val batch = loadImportBatch(tenantId, importId)
      ?: throw IllegalArgumentException("Import '$importId' not found for tenant '$tenantId'.")
    // Reversal is idempotent: a batch already marked REVERSED is returned as stored, so no second
    // write or audit entry is made and the first reversal's time, account and reason are kept.
    if (batch.history.status == STATUS_REVERSED) {
      return batch.history
    }
    val now = Instant.now().toString()
    val updatedHistory = batch.history.copy(
      status = STATUS_REVERSED,
      reversedAt = now,
      reversedBy = accountId,
      reversalReason = reason.trim().ifBlank { "Reversed by CFO operator" },
    )
    val updatedBatch = batch.copy(history = updatedHistory)
    // The reversed batch is written before the audit insert; if the write throws, no audit row is
    // recorded, and the audit call runs outside this connection block.
    db.withConnection { conn -> reverseImportLambda19(this, updatedBatch, tenantId, importId, conn) }
    commercialRepo.insertCommercialAudit(
      tenantId = tenantId,
      action = "CALDER_FINANCE_IMPORT_REVERSED",
      objectType = "FINANCE_IMPORT",
      objectId = importId,
      payloadJson = "{\"importId\":${JsonPrimitive(importId)},\"reason\":${JsonPrimitive(updatedHistory.reversalReason)},\"accountId\":${JsonPrimitive(accountId)}}",
    )
    return updatedHistory
  }

  fun listImportHistory(tenantId: String): List<CalderImportHistoryItemDto> {
    return loadAllBatches(tenantId).map { it.history }
  }

  /**
   * Rows from reversed batches are dropped; only batches whose status is exactly ACTIVE contribute
   * rows.
   */
  fun listActiveImportedRows(tenantId: String): List<CalderPreviewRowDto> {
    return loadAllBatches(tenantId)
      .filter { it.history.status == STATUS_ACTIVE }
      .flatMap { it.rows }
  }

  private fun persistImportBatch(tenantId: String, batch: StoredImportBatch) {
    val importId = batch.history.importId
    // The batch's own import time is passed as the timestamp, not the current time.
    val now = batch.history.importedAt
    val encodedBatch = json.encodeToString(StoredImportBatch.serializer(), batch)
    db.withConnection { conn -> persistImportBatchLambda27(batch, importId, this, tenantId, now, encodedBatch, conn) }
  }

  private fun loadImportBatch(tenantId: String, importId: String): StoredImportBatch? {
    return db.withConnection { conn -> loadImportBatchLambda31(tenantId, importId, this, conn) }
  }

  private fun loadAllBatches(tenantId: String): List<StoredImportBatch> {
    return db.withConnection { conn -> loadAllBatchesLambda35(tenantId, this, conn) }
  }
}
