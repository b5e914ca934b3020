package app.host.commercial.integration

import app.host.commercial.FinanceInputGuard
import app.shared.domain.TenantContext
import java.io.File
import java.math.BigDecimal
import java.security.MessageDigest

/**
 * CSV finance-import adapter (read-only onboarding source).
 *
 * Contract:
 *  - strict schema: EXACTLY the expected header, in order, case-insensitive names allowed;
 *    anything else -> whole file rejected (no guessing)
 *  - per row, in order: missing source_ref -> REJECTED; duplicate/replayed source_ref -> REJECTED;
 *    unknown record_type -> REJECTED; invalid ISO date -> REJECTED; missing period -> REJECTED;
 *    invalid decimal amount -> REJECTED; invalid currency -> REJECTED;
 *    missing account or category -> REJECTED
 *  - text cells are sanitized by the guard; detected threats are flagged on the row
 *  - idempotency key = source_ref (per tenant, via alreadyImported): duplicates are REJECTED
 *    (not re-imported)
 *  - import receipt: sha256 of the file bytes, and sha256 of each accepted row line
 */
class CsvFinanceImportAdapter(
    private val guard: FinanceInputGuard = FinanceInputGuard(),
) {

    enum class RecordType { BALANCE, TRANSACTION, BUDGET }

    data class FinanceRow(
        val recordType: RecordType,
        val date: String,
        val period: String,
        val account: String,
        val category: String,
        val description: String,
        val amount: BigDecimal,
        val currency: String,
        val sourceRef: String,      // idempotency key (per tenant)
        val lineNumber: Int,
        val rowHash: String,
        val threats: Set<FinanceInputGuard.Threat>,
    )

    data class RejectedRow(
        val lineNumber: Int,
        val reason: String,
        val rawContent: String,
    )

    data class CsvImportResult(
        val fileName: String,
        val fileHash: String,
        val rows: List<FinanceRow>,
        val rejected: List<RejectedRow>,
        val duplicateSourceRefs: List<String>,
    ) {
        val threatCount: Int get() = rows.count { it.threats.isNotEmpty() }
    }

    fun parse(ctx: TenantContext, file: File, alreadyImported: Set<String>): CsvImportResult {
        val bytes = file.readBytes()
        val fileHash = sha256Hex(bytes)
        val text = String(bytes, Charsets.UTF_8)
        // Blank lines are dropped but the original index is kept, so the line numbers reported
        // below still point at physical lines in the file. A file holding only whitespace fails
        // the check that follows.
        val lines = text.lines().withIndex().filter { it.value.isNotBlank() }
        require(lines.isNotEmpty()) { "empty CSV file: ${file.name}" }

        // strict schema check on the header row — whole-file reject on mismatch, no guessing
        val header = splitCsvLine(lines.first().value).map { it.trim().lowercase() }
        require(header == EXPECTED_HEADER) {
            "invalid CSV schema: expected ${EXPECTED_HEADER.joinToString(",")}, got ${header.joinToString(",")}"
        }

        val rows = mutableListOf<FinanceRow>()
        val rejected = mutableListOf<RejectedRow>()
        val duplicates = mutableListOf<String>()
        val seenInFile = mutableSetOf<String>()

        for ((idx, line) in lines.drop(1)) {
            // The index is 0-based over every physical line, so the header on the first line is
            // line 1 and the first data row is line 2.
            val lineNo = idx + 1
            val cells = splitCsvLine(line)
            if (cells.size != EXPECTED_HEADER.size) {
                // The raw content is capped at 200 characters, which keeps oversized lines out of
                // the rejection report.
                rejected += RejectedRow(lineNo, "expected ${EXPECTED_HEADER.size} columns, got ${cells.size}", line.take(200))
                continue
            }
            val guarded = cells.map { guard.sanitizeCell(it.trim()) }
            val v = guarded.map { it.cleaned }          // cleaned values (threats stripped)
            // Date, period, amount and currency are validated and stored from the raw trimmed
            // text, so they are rejected rather than silently rewritten by sanitization.
            val raw = cells.map { it.trim() }           // raw strings for strict validation

            // The idempotency key is taken from the sanitized value. Two raw refs that differ only
            // in content the guard strips therefore collide.
            val sourceRef = v[8]
            if (sourceRef.isBlank()) {
                rejected += RejectedRow(lineNo, "missing source_ref (lineage required)", line.take(200))
                continue
            }
            // idempotency: reject duplicates within the file and against prior imports
            if (sourceRef in seenInFile) {
                // A ref appears here once for every rejected repeat. A ref seen three times in one
                // file adds two entries.
                duplicates += sourceRef
                rejected += RejectedRow(lineNo, "duplicate source_ref within file: $sourceRef", line.take(200))
                continue
            }
            if (sourceRef in alreadyImported) {
                duplicates += sourceRef
                rejected += RejectedRow(lineNo, "replay: source_ref already imported for this tenant: $sourceRef", line.take(200))
                continue
            }
            // The ref is recorded before the remaining checks run. A later row reusing a ref whose
            // first row failed, for example on its date, is still reported as a within-file
            // duplicate.
            seenInFile += sourceRef
            val recordType = runCatching { RecordType.valueOf(v[0].uppercase()) }.getOrNull()
            if (recordType == null) {
                rejected += RejectedRow(lineNo, "unknown record_type '${v[0]}'", line.take(200))
                continue
            }
            if (guard.validateIsoDate(raw[1]) != null) {
                rejected += RejectedRow(lineNo, "invalid date '${raw[1]}'", line.take(200))
                continue
            }
            if (raw[2].isBlank()) {
                rejected += RejectedRow(lineNo, "missing period", line.take(200))
                continue
            }
            val amountResult = guard.parseAmount(raw[6])
            if (!amountResult.valid) {
                rejected += RejectedRow(lineNo, "invalid amount '${raw[6]}' (${amountResult.threat})", line.take(200))
                continue
            }
            // threats from any cell are flagged on the row
            val threats = guarded.flatMapIndexed { i, g ->
                // the amount cell does not carry the formula-injection flag
                if (i == 6) g.threats - FinanceInputGuard.Threat.FORMULA_INJECTION else g.threats
            }.toSet()
            // strict currency check
            if (guard.validateCurrency(raw[7]) != null) {
                rejected += RejectedRow(lineNo, "invalid/missing currency '${raw[7]}'", line.take(200))
                continue
            }

            if (v[3].isBlank() || v[4].isBlank()) {
                rejected += RejectedRow(lineNo, "account and category are required", line.take(200))
                continue
            }

            rows += FinanceRow(
                recordType = recordType,
                date = raw[1],
                period = raw[2],
                account = v[3],
                category = v[4],
                description = v[5],
                amount = amountResult.value!!,
                currency = raw[7],
                sourceRef = sourceRef,
                lineNumber = lineNo,
                rowHash = sha256Hex(line.toByteArray(Charsets.UTF_8)),
                threats = threats,
            )
        }

        return CsvImportResult(file.name, fileHash, rows, rejected, duplicates)
    }

    companion object {
        val EXPECTED_HEADER =
            listOf("record_type", "date", "period", "account", "category", "description", "amount", "currency", "source_ref")

        /** Minimal RFC-4180 split honouring double-quoted cells and "" escapes. */
        internal fun splitCsvLine(line: String): List<String> {
            val out = mutableListOf<String>()
            val cur = StringBuilder()
            var inQuotes = false
            var i = 0
            while (i < line.length) {
                val c = line[i]
                when {
                    // A doubled quote inside a quoted cell yields one literal quote. For example,
                    // "a""b" becomes a"b.
                    c == '"' && inQuotes && i + 1 < line.length && line[i + 1] == '"' -> { cur.append('"'); i++ }
                    // Quote characters are never kept. A stray quote in an unquoted cell toggles
                    // the mode, so later commas are treated as text and the column count changes.
                    c == '"' -> inQuotes = !inQuotes
                    c == ',' && !inQuotes -> { out += cur.toString(); cur.clear() }
                    else -> cur.append(c)
                }
                i++
            }
            // The last cell is always appended, so an empty line gives one empty cell and a
            // trailing comma gives a final empty cell.
            out += cur.toString()
            return out
        }

        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
