/*
 * Imports a tenant's finance CSV into the database and turns each accepted row into a verified
 * fact. importCsv first reads the source refs the tenant already has and passes them to the
 * adapter, which parses the file. Then, inside one transaction, it inserts every parsed row as a
 * JSON snapshot, writes one summary record for the import, registers a fact per row, and adds an
 * audit entry. rowsForTenant reads the stored snapshots back, and rows delegates to it.
 */
package app.host.commercial

import app.host.commercial.integration.CsvFinanceImportAdapter
import app.host.persistence.CommercialRepository
import app.host.persistence.Database
import app.shared.domain.FactClassification
import app.shared.domain.FactSourceType
import app.shared.domain.FinanceDomain
import app.shared.domain.TenantContext
import java.io.File
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Imports CSV finance files into tenant-isolated storage.
 *
 *  - Source refs already stored for the tenant are handed to the adapter,
 *    which reports them as duplicates instead of importing them again.
 *  - Imported rows register as VERIFIED_FACT facts (strength 100).
 */
class FinanceImportService(
    private val db: Database,
    private val commercialRepo: CommercialRepository,
    private val facts: CompanyRealityFinanceService,
    private val adapter: CsvFinanceImportAdapter = CsvFinanceImportAdapter(),
) {
    companion object {
        /**
         * encodeDefaults makes the null importedAt default appear in row_json. ignoreUnknownKeys
         * lets older or extended snapshots still decode into StoredRow.
         */
        private val json = Json {
            encodeDefaults = true
            ignoreUnknownKeys = true
        }

        /** The tenant's imported rows in stable order, read without a service instance. */
        internal fun rowsForTenant(db: Database, tenantId: String): List<StoredRow> =
            db.withConnection { c ->
                c.prepareStatement(
                    "SELECT row_json, imported_at FROM finance_import_row WHERE tenant_id = ? " +
                        "ORDER BY imported_at ASC, source_ref ASC",
                ).use { ps ->
                    ps.setString(1, tenantId)
                    // Ties on imported_at are expected, because every row of one import shares a
                    // timestamp, so source_ref keeps the order deterministic.
                    ps.executeQuery().use { rs ->
                        buildList {
                            // The snapshot in row_json is written with importedAt null, so the
                            // column value is copied over it here.
                            while (rs.next()) add(
                                json.decodeFromString(StoredRow.serializer(), rs.getString(1))
                                    .copy(importedAt = rs.getString(2)),
                            )
                        }
                    }
                }
            }
    }

    /**
     * This is the persisted form of a parsed row: enums are stored by name and the decimal amount
     * as text, so the JSON holds only strings, ints and string lists.
     */
    @Serializable
    data class StoredRow(
        val recordType: String,
        val date: String,
        val period: String,
        val account: String,
        val category: String,
        val description: String,
        val amount: String, // BigDecimal as plain string
        val currency: String,
        val sourceRef: String,
        val lineNumber: Int,
        val threats: List<String>,
        val importedAt: String? = null,
    )

    data class ImportOutcome(
        val importId: String,
        val imported: Int,
        val rejected: Int,
        val duplicates: Int,
        val threatRows: Int,
        val fileHash: String,
    )

    /**
     * The existing source refs are read before the transaction opens and are only used to let the
     * adapter flag duplicates. All inserts, fact registrations and the audit entry then run in the
     * transaction that produces the outcome.
     */
    fun importCsv(ctx: TenantContext, file: File): ImportOutcome {
        val existing = db.withConnection { c ->
            c.prepareStatement("SELECT source_ref FROM finance_import_row WHERE tenant_id = ?").use { ps ->
                ps.setString(1, ctx.tenantId)
                ps.executeQuery().use { rs -> buildSet { while (rs.next()) add(rs.getString(1)) } }
            }
        }
        val parsed = adapter.parse(ctx, file, existing)
        /**
         * A single import id and timestamp are shared by every row and by the summary record,
         * tying them together as one import.
         */
        val importId = UUID.randomUUID().toString()
        val now = Clock.System.now().toString()
        return db.transaction { c ->
            for (row in parsed.rows) {
                c.prepareStatement(
                    "INSERT INTO finance_import_row(tenant_id, source_ref, import_id, row_hash, imported_at, row_json) " +
                        "VALUES(?, ?, ?, ?, ?, ?)",
                ).use { ps ->
                    ps.setString(1, ctx.tenantId)
                    ps.setString(2, row.sourceRef)
                    ps.setString(3, importId)
                    ps.setString(4, row.rowHash)
                    ps.setString(5, now)
                    ps.setString(6, json.encodeToString(StoredRow.serializer(), stored(row)))
                    ps.executeUpdate()
                }
            }
            c.prepareStatement(
                "INSERT INTO finance_import(import_id, tenant_id, file_name, file_hash, imported_rows, " +
                    "rejected_rows, threat_rows, imported_at, import_json) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)",
            ).use { ps ->
                ps.setString(1, importId); ps.setString(2, ctx.tenantId); ps.setString(3, parsed.fileName)
                ps.setString(4, parsed.fileHash); ps.setInt(5, parsed.rows.size); ps.setInt(6, parsed.rejected.size)
                ps.setInt(7, parsed.threatCount); ps.setString(8, now)
                // Only numeric counts are interpolated here, so this JSON needs no escaping.
                ps.setString(9, "{\"rejected\":${parsed.rejected.size},\"duplicates\":${parsed.duplicateSourceRefs.size}}")
                ps.executeUpdate()
            }
            // Imported rows become VERIFIED FACTS.
            for (row in parsed.rows) {
                // Each claim reads as type, category, amount, currency and then the period in
                // parentheses. The source points to the file name and CSV line, and the evidence
                // reference combines the file hash with the row's source ref.
                facts.registerFact(
                    ctx = ctx,
                    domain = domainFor(row),
                    claim = "${row.recordType} ${row.category} ${row.amount} ${row.currency} (${row.period})",
                    classification = FactClassification.VERIFIED_FACT,
                    source = "${parsed.fileName}#L${row.lineNumber}",
                    sourceType = FactSourceType.FILE_IMPORT,
                    sourceAuthority = "runtime-proof-operator",
                    verifiedBy = "runtime-proof-operator",
                    evidenceReference = "csv:${parsed.fileHash}#${row.sourceRef}",
                    confidence = 100,
                    observedAt = Clock.System.now(),
                    verifiedAt = Clock.System.now(),
                )
            }
            // The file name is the only free-text value in this audit JSON, so it alone is passed
            // through esc.
            commercialRepo.insertCommercialAudit(
                ctx.tenantId, "FINANCE_IMPORT", "finance-import", importId,
                "{\"file\":\"${esc(parsed.fileName)}\",\"imported\":${parsed.rows.size},\"rejected\":${parsed.rejected.size},\"duplicates\":${parsed.duplicateSourceRefs.size},\"threats\":${parsed.threatCount}}",
            )
            ImportOutcome(importId, parsed.rows.size, parsed.rejected.size, parsed.duplicateSourceRefs.size, parsed.threatCount, parsed.fileHash)
        }
    }

    /** The tenant's imported rows in stable order (oldest first). */
    fun rows(ctx: TenantContext): List<StoredRow> = rowsForTenant(db, ctx.tenantId)

    /**
     * toPlainString keeps amounts free of exponent notation; for example, 1E+3 is stored as
     * "1000". importedAt is left null because the row's timestamp lives in its own column.
     */
    private fun stored(row: CsvFinanceImportAdapter.FinanceRow) = StoredRow(
        recordType = row.recordType.name,
        date = row.date,
        period = row.period,
        account = row.account,
        category = row.category,
        description = row.description,
        amount = row.amount.toPlainString(),
        currency = row.currency,
        sourceRef = row.sourceRef,
        lineNumber = row.lineNumber,
        threats = row.threats.map { it.name },
    )

    /**
     * Only transactions are split by category, and the split uses a case-sensitive prefix test.
     * "revenue-saas" maps to REVENUE, while "Revenue" falls through to EXPENSES. "direct-costs"
     * also matches the "direct-cost" prefix.
     */
    private fun domainFor(row: CsvFinanceImportAdapter.FinanceRow): FinanceDomain = when (row.recordType) {
        CsvFinanceImportAdapter.RecordType.BALANCE -> FinanceDomain.CASH
        CsvFinanceImportAdapter.RecordType.BUDGET -> FinanceDomain.BUDGETS
        CsvFinanceImportAdapter.RecordType.TRANSACTION -> when {
            row.category.startsWith("revenue") -> FinanceDomain.REVENUE
            row.category.startsWith("direct-cost") -> FinanceDomain.DIRECT_COSTS
            else -> FinanceDomain.EXPENSES
        }
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled.
     * For example, a"b becomes a\"b.
     */
    private fun esc(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")
}
