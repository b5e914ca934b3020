/*
 * Holds immutable, size-checked data snapshots in memory and answers scoped table queries against
 * them. register validates a snapshot, round-trips it through the shared JSON codec, fingerprints
 * that encoding with SHA-256 and stores it under a single lock, keyed by tenant, company, id and
 * version. execute checks the message, access context, freshness and validation receipt in turn.
 * It then resolves each authorised cell from evidence or a receipt calculation, and filters,
 * sorts, pages and sums the rows. The outcome is a result carrying typed cells, page totals, an
 * accessible text rendering, CSV and the evidence actually used, or a contentless failure with a
 * status and code.
 */
package app.shared.contracts.richdata

import app.shared.contracts.http.RecommendationCalculationInputDto
import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationCalculationResultDto
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationRetrievalStatus
import app.shared.contracts.http.RichDataAccessContext
import app.shared.contracts.http.RichDataCellDto
import app.shared.contracts.http.RichDataCellReferenceDto
import app.shared.contracts.http.RichDataCellState
import app.shared.contracts.http.RichDataColumnDto
import app.shared.contracts.http.RichDataColumnType
import app.shared.contracts.http.RichDataFilterDto
import app.shared.contracts.http.RichDataFilterOperator
import app.shared.contracts.http.RichDataLineageDto
import app.shared.contracts.http.RichDataMessageDto
import app.shared.contracts.http.RichDataMode
import app.shared.contracts.http.RichDataQueryDto
import app.shared.contracts.http.RichDataReferenceDto
import app.shared.contracts.http.RichDataResultDto
import app.shared.contracts.http.RichDataResultRowDto
import app.shared.contracts.http.RichDataResultStatus
import app.shared.contracts.http.RichDataSnapshotDto
import app.shared.contracts.http.RichDataSortDirection

import java.math.BigDecimal
import java.security.MessageDigest
import java.util.Currency

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone

/**
 * Returns the lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters; masking with 0xff
 * stops negative bytes from formatting as sign-extended values.
 */
internal fun sha256(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val bytes = digest.digest(value.toByteArray(Charsets.UTF_8))
    return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

/**
 * One instance owns its registered snapshots. register and the lookup in execute synchronise on
 * lock, while the rest of execute reads the registered copy outside the lock.
 */
class RichDataEngine {
    /**
     * Snapshots are scoped by tenant and company as well as id and version, so the same id and
     * version under another company is a separate entry.
     */
    private data class DatasetKey(
        val tenantId: String,
        val companyId: String,
        val id: String,
        val version: String,
    )

    /**
     * Pairs the fingerprinted reference with the frozen snapshot; execute compares the caller's
     * reference against it, hash included.
     */
    private data class Registered(
        val reference: RichDataReferenceDto,
        val snapshot: RichDataSnapshotDto,
    )

    /**
     * Insertion-ordered map; this class only ever adds entries and never replaces or removes one,
     * so a registered version stays fixed for the engine's lifetime.
     */
    private val snapshots = LinkedHashMap<DatasetKey, Registered>()
    private val lock = Any()
    /**
     * Accepts an optional minus sign, an integer part of at most 20 digits without leading zeros,
     * and up to 6 fraction digits. For example -12.5 and 0.000001 match, while 01, 1. and 1e3 do
     * not.
     */
    private val decimal = Regex("-?(?:0|[1-9][0-9]{0,19})(?:\\.[0-9]{1,6})?")
    /**
     * Currency codes known to the JVM, minus XXX and XTS; resolve treats a NUMBER column whose
     * currency is outside this set as incompatible.
     */
    private val currencies = Currency.getAvailableCurrencies()
        .map { it.currencyCode }
        .toSet() - setOf("XXX", "XTS")

    /**
     * Idempotent for identical content: registering the same key again with the same hash returns
     * an equal reference, while different content under the same version fails with
     * IMMUTABLE_VERSION_CONFLICT.
     */
    fun register(authoritative: RichDataSnapshotDto): RichDataReferenceDto = synchronized(lock) {
        validateSnapshot(authoritative)
        val encoded = RichDataCodec.json.encodeToString(RichDataSnapshotDto.serializer(), authoritative)
        // The limit is 4 MiB of UTF-8 JSON, measured on the canonical encoding after structural
        // validation has passed.
        if (encoded.toByteArray(Charsets.UTF_8).size > 4_194_304) {
            RichDataCodec.fail("SNAPSHOT_BYTE_LIMIT")
        }
        // Store a detached copy decoded from the canonical encoding.
        val frozen = RichDataCodec.json.decodeFromString(RichDataSnapshotDto.serializer(), encoded)
        // The hash covers the canonical encoding, so two snapshots that encode to the same JSON
        // get equal references.
        val reference = RichDataReferenceDto(frozen.id, frozen.version, sha256(encoded))
        val key = DatasetKey(frozen.tenantId, frozen.companyId, frozen.id, frozen.version)
        val previous = snapshots[key]
        if (previous != null && previous.reference != reference) {
            RichDataCodec.fail("IMMUTABLE_VERSION_CONFLICT")
        }
        snapshots[key] = previous ?: Registered(reference, frozen)
        reference
    }

    /**
     * Returns failures as values rather than throwing; each early return carries a status and code
     * but no rows, columns or evidence. The checks run in this order: protocol validity,
     * conversation scope, dataset scope, registration, permission version, freshness, receipt and
     * then query shape.
     */
    fun execute(
        message: RichDataMessageDto,
        access: RichDataAccessContext,
        now: Instant,
    ): RichDataResultDto {
        try {
            // The encoded output is discarded; only the protocol exception it may throw is used,
            // and it becomes an INVALID result carrying the codec's code.
            RichDataCodec.encode(message)
        } catch (invalid: RichDataProtocolException) {
            return failure(RichDataResultStatus.INVALID, invalid.code)
        }
        if (message.conversationId !in access.conversationIds) {
            return failure(RichDataResultStatus.DENIED, "CONVERSATION_DENIED")
        }
        // A message without a dataset reference is answered with its own text, and no snapshot
        // lookup takes place.
        val reference = message.dataset
            ?: return RichDataResultDto(
                status = RichDataResultStatus.AVAILABLE,
                code = "TEXT_ONLY",
                accessibleText = message.text,
            )
        // The requested reference must equal the one the access context grants, including its
        // hash.
        if (reference != access.dataset) {
            return failure(RichDataResultStatus.DENIED, "DATASET_SCOPE_DENIED")
        }
        val registered = synchronized(lock) {
            // The key takes tenant and company from the access context, so a snapshot registered
            // under another company is reported as missing rather than denied.
            snapshots[DatasetKey(access.tenantId, access.companyId, reference.id, reference.version)]
        } ?: return failure(RichDataResultStatus.MISSING, "DATASET_UNAVAILABLE")
        // An entry under the same key with a different hash means the caller's reference names
        // content that was never registered.
        if (registered.reference != reference) {
            return failure(RichDataResultStatus.MISSING, "DATASET_VERSION_UNAVAILABLE")
        }
        val snapshot = registered.snapshot
        // Both the snapshot and the access context must list the conversation, and the permission
        // versions must match exactly, so any permission change makes the snapshot unusable for
        // that caller.
        if (message.conversationId !in snapshot.conversationIds || access.permissionVersion != snapshot.permissionVersion) {
            return failure(RichDataResultStatus.DENIED, "PERMISSION_CHANGED")
        }
        // The snapshot is usable only in the half-open window asOf <= now < validUntil; a
        // validUntil equal to now already counts as expired.
        if (snapshot.asOf > now || snapshot.validUntil <= now) {
            return failure(RichDataResultStatus.STALE, "SNAPSHOT_EXPIRED")
        }
        // A receipt dated after now is treated as stale. A receipt that does not permit delivery
        // returns HELD, with its outcome name and public text instead of data.
        snapshot.validation?.let { validation ->
            if (validation.validatedAt > now) return failure(RichDataResultStatus.STALE, "VALIDATION_FROM_FUTURE")
            if (!validation.permitsDelivery) {
                return RichDataResultDto(
                    status = RichDataResultStatus.HELD,
                    code = validation.outcome.name,
                    accessibleText = validation.publicText,
                )
            }
        }
        val columns = snapshot.columns.associateBy { it.id }
        // Every column named by filters, sorts, sums or views must exist, which lets the later
        // getValue calls on columns rely on the key being present.
        if ((message.query.filters.map { it.columnId } + message.query.sorts.map { it.columnId } +
                message.query.sumColumnIds + message.views.flatMap { it.columnIds }).any { it !in columns }) {
            return failure(RichDataResultStatus.INVALID, "UNKNOWN_COLUMN")
        }
        // Sums are limited to NUMBER columns, and validateSnapshot guarantees these carry a unit,
        // so the unit!! reads below hold.
        if (message.query.sumColumnIds.any { columns.getValue(it).type != RichDataColumnType.NUMBER }) {
            return failure(RichDataResultStatus.INVALID, "NUMERIC_COLUMN_REQUIRED")
        }
        if (!validFilters(message.query, columns)) {
            return failure(RichDataResultStatus.INVALID, "INVALID_FILTER_VALUE")
        }

        val evidence = snapshot.evidence.associateBy { it.id }
        // Rows are limited to ids in the access context. Each row gets a resolved cell for every
        // snapshot column, and a column absent from the source row resolves as MISSING, so
        // row.cells.getValue never misses.
        val authoritativeRows = snapshot.rows.filter { it.id in access.rowIds }.map { sourceRow ->
            RichDataResultRowDto(
                sourceRow.id,
                snapshot.columns.associate { column ->
                    column.id to resolve(sourceRow.cells[column.id], column, snapshot, evidence, access, now)
                },
            )
        }
        // Set when a filter is evaluated against a cell whose value is not known.
        var ambiguousMembership = false
        // selectedRowIds narrows the rows only when it is non-empty; an empty list keeps all
        // authorised rows.
        val filtered = authoritativeRows.filter { row ->
            if (message.query.selectedRowIds.isNotEmpty() && row.id !in message.query.selectedRowIds) return@filter false
            message.query.filters.all { filter ->
                val cell = row.cells.getValue(filter.columnId)
                // IS_KNOWN and IS_UNKNOWN test the state itself and never set the flag. Because
                // all stops at the first false filter, filters after it on the same row are not
                // evaluated.
                if (cell.state != RichDataCellState.KNOWN &&
                    filter.operator != RichDataFilterOperator.IS_KNOWN &&
                    filter.operator != RichDataFilterOperator.IS_UNKNOWN
                ) {
                    ambiguousMembership = true
                }
                matches(cell, columns.getValue(filter.columnId), filter)
            }
        }
        // Any such comparison fails the whole query as PARTIAL rather than returning a set whose
        // membership cannot be stated.
        if (ambiguousMembership) return failure(RichDataResultStatus.PARTIAL, "FILTER_MEMBERSHIP_UNKNOWN")
        // Unknown values sort last; ties fall back to the row id.
        val sorted = filtered.sortedWith { left, right ->
            message.query.sorts.firstNotNullOfOrNull { sort ->
                val leftCell = left.cells.getValue(sort.columnId)
                val rightCell = right.cells.getValue(sort.columnId)
                // Direction is applied only to KNOWN-versus-KNOWN comparisons, so non-KNOWN cells
                // stay last under DESC as well.
                val comparison = when {
                    leftCell.state != RichDataCellState.KNOWN && rightCell.state == RichDataCellState.KNOWN -> 1
                    leftCell.state == RichDataCellState.KNOWN && rightCell.state != RichDataCellState.KNOWN -> -1
                    leftCell.state != RichDataCellState.KNOWN && rightCell.state != RichDataCellState.KNOWN -> 0
                    else -> compareValues(leftCell.value!!, rightCell.value!!, columns.getValue(sort.columnId))
                        .let { if (sort.direction == RichDataSortDirection.DESC) -it else it }
                }
                // A tie yields null, which moves on to the next sort key. The row-id fallback
                // compares strings, so row-10 sorts before row-2.
                comparison.takeIf { it != 0 }
            } ?: left.id.compareTo(right.id)
        }
        // offset and limit apply after sorting. An offset past the end yields an empty page and
        // EMPTY status, while totalMatches still counts every filtered row.
        val page = sorted.drop(message.query.offset).take(message.query.limit)
        val calculations = message.query.sumColumnIds.map { columnId ->
            val column = columns.getValue(columnId)
            val inputs = page.map { row ->
                val cell = row.cells.getValue(columnId)
                // Each input cites its cell's evidence id or calculation id, or the literal
                // unavailable when the cell has no lineage.
                RecommendationCalculationInputDto(
                    name = row.id,
                    value = if (cell.state == RichDataCellState.KNOWN) cell.value else null,
                    unit = column.unit!!,
                    currency = column.currency,
                    evidenceId = cell.lineage?.evidenceId ?: cell.lineage?.calculationId ?: "unavailable",
                )
            }
            // The total is computed only when the page is non-empty and every input is KNOWN;
            // otherwise it stays null. For example, inputs 1.50 and 2.5 sum to 4.00, which is
            // canonicalised to 4.
            val total = inputs.takeIf { rows -> rows.isNotEmpty() && rows.all { it.value != null } }
                ?.fold(BigDecimal.ZERO) { sum, input -> sum + number(input.value!!) }
            // The sum covers only the displayed page, not all matches. Every input takes the
            // column's currency, so mixedCurrencyTotals has at most one group.
            RecommendationCalculationResultDto(
                calculationId = "displayed-sum:$columnId",
                inputs = inputs,
                formula = "SUM(displayed authorised rows.$columnId)",
                deterministicResult = total?.canonical(),
                unit = column.unit!!,
                currency = column.currency,
                mixedCurrencyTotals = inputs.filter { it.currency != null }.groupBy { it.currency!! },
                kind = RecommendationCalculationKind.INPUT_SUBTOTAL,
            )
        }
        val resultCells = page.flatMap { it.cells.values }
        // Precedence matters here. An empty page is EMPTY whatever the other rows hold, and a
        // single STALE cell outranks all other non-KNOWN states.
        val resultStatus = when {
            page.isEmpty() -> RichDataResultStatus.EMPTY
            resultCells.any { it.state == RichDataCellState.STALE } -> RichDataResultStatus.STALE
            resultCells.any { it.state != RichDataCellState.KNOWN } -> RichDataResultStatus.PARTIAL
            else -> RichDataResultStatus.AVAILABLE
        }
        // Only calculations behind KNOWN displayed cells are reported, and their input and FX
        // evidence ids count as used evidence.
        val claimLineages = resultCells.filter { it.state == RichDataCellState.KNOWN }.mapNotNull { it.lineage?.calculationId }.toSet()
        val receipt = snapshot.validation
        val usedCalculations = receipt?.calculations.orEmpty().filter { it.calculationId in claimLineages }
        val calculationEvidenceIds = usedCalculations
            .flatMap { calculation -> calculation.inputs.map { it.evidenceId } + calculation.fxEvidenceIds }
            .toSet()
        // evidenceIds also includes sources behind non-KNOWN cells so their lineage can be listed.
        // knownEvidenceIds marks the sources whose statement and value may be returned.
        val evidenceIds = resultCells.mapNotNull { it.lineage?.evidenceId }.toSet() + calculationEvidenceIds
        val knownEvidenceIds = resultCells.filter { it.state == RichDataCellState.KNOWN }.mapNotNull { it.lineage?.evidenceId }.toSet() +
            calculationEvidenceIds
        // Evidence outside the caller's access is dropped entirely. Sources not behind a KNOWN
        // value lose their statement and value, and contradiction links are pruned to ids the
        // caller may see.
        val usedEvidence = snapshot.evidence.filter { it.id in evidenceIds && it.id in access.evidenceIds }.map {
            it.copy(
                statement = if (it.id in knownEvidenceIds) it.statement else "Source not admitted to factual data.",
                value = if (it.id in knownEvidenceIds) it.value else null,
                contradictoryEvidenceIds = it.contradictoryEvidenceIds.filter { identifier -> identifier in access.evidenceIds },
            )
        }
        val accessibleText = accessible(snapshot, page, calculations)
        // derivedModes maps each sum's calculationId to the mode of its column.
        val dto = RichDataResultDto(
            status = resultStatus,
            code = resultStatus.name,
            accessibleText = accessibleText,
            dataset = registered.reference,
            asOf = snapshot.asOf,
            timeZone = snapshot.timeZone,
            columns = snapshot.columns.toList(),
            rows = page,
            totalMatches = filtered.size,
            displayedRows = page.size,
            derived = calculations,
            derivedModes = message.query.sumColumnIds.associate { "displayed-sum:$it" to columns.getValue(it).mode },
            csv = csv(snapshot.columns, page),
            evidence = usedEvidence,
            calculations = usedCalculations,
        )
        // The result is capped at 1 MiB of JSON, and the returned object is decoded fresh from
        // that encoding.
        val encoded = RichDataCodec.json.encodeToString(RichDataResultDto.serializer(), dto)
        if (encoded.toByteArray(Charsets.UTF_8).size > 1_048_576) {
            return failure(RichDataResultStatus.INVALID, "RESULT_BYTE_LIMIT")
        }
        return RichDataCodec.json.decodeFromString(RichDataResultDto.serializer(), encoded)
    }

    /**
     * Throws through RichDataCodec.fail on the first breach. It checks structure and limits, but
     * not that cell references point at existing evidence; resolve reports those as MISSING.
     */
    private fun validateSnapshot(snapshot: RichDataSnapshotDto) {
        listOf(snapshot.id, snapshot.version, snapshot.tenantId, snapshot.companyId, snapshot.permissionVersion)
            .forEach(RichDataCodec::requireId)
        // Up to 10,000 rows and 10,000 evidence items are allowed, and between 1 and 32 columns.
        if (snapshot.rows.size > 10_000 ||
            snapshot.columns.size !in 1..32 ||
            snapshot.evidence.size > 10_000
        ) {
            RichDataCodec.fail("SNAPSHOT_LIMIT")
        }
        if (snapshot.validUntil <= snapshot.asOf) RichDataCodec.fail("INVALID_FRESHNESS")
        // The time zone must be an id that kotlinx-datetime recognises.
        try {
            TimeZone.of(snapshot.timeZone)
        } catch (_: IllegalArgumentException) {
            RichDataCodec.fail("INVALID_TIME_ZONE")
        }
        if (snapshot.conversationIds.isEmpty()) RichDataCodec.fail("CONVERSATION_REQUIRED")
        snapshot.conversationIds.forEach(RichDataCodec::requireId)
        val columnIds = snapshot.columns.map { it.id }
        // Ids must be unique within each kind, because execute indexes columns and evidence with
        // associateBy, where a duplicate id would keep only the last entry.
        if (columnIds.distinct().size != columnIds.size ||
            snapshot.rows.map { it.id }.distinct().size != snapshot.rows.size ||
            snapshot.evidence.map { it.id }.distinct().size != snapshot.evidence.size
        ) {
            RichDataCodec.fail("DUPLICATE_SOURCE_ID")
        }
        snapshot.columns.forEach { column ->
            RichDataCodec.requireId(column.id)
            if (column.label.isBlank() || column.label.length > 256 || column.subject.isBlank() || column.subject.length > 256) {
                RichDataCodec.fail("INVALID_COLUMN")
            }
            // NUMBER columns must carry a non-blank unit, which execute relies on when it reads
            // unit with !!.
            if (column.type == RichDataColumnType.NUMBER && column.unit.isNullOrBlank()) RichDataCodec.fail("UNIT_REQUIRED")
            if ((column.unit?.length ?: 0) > 128 || (column.denominator?.length ?: 0) > 128) {
                RichDataCodec.fail("INVALID_UNIT")
            }
        }
        val knownColumns = columnIds.toSet()
        snapshot.rows.forEach { row ->
            RichDataCodec.requireId(row.id)
            if (row.cells.keys.any { it !in knownColumns }) RichDataCodec.fail("UNKNOWN_SOURCE_COLUMN")
            // Every cell must point at exactly one of evidence or calculation.
            row.cells.values.forEach { cell ->
                if ((cell.evidenceId == null) == (cell.calculationId == null)) {
                    RichDataCodec.fail("INVALID_SOURCE_REFERENCE")
                }
            }
        }
        // Evidence must belong to the snapshot's tenant and company, and its source timestamp
        // cannot be later than asOf.
        snapshot.evidence.forEach { evidence ->
            if (evidence.tenantId != snapshot.tenantId || evidence.companyId != snapshot.companyId) {
                RichDataCodec.fail("SOURCE_SCOPE_MISMATCH")
            }
            if (evidence.sourceType.isBlank() || evidence.sourceType.length > 128 || evidence.sourceVersion.isBlank() ||
                evidence.sourceVersion.length > 128 || evidence.sourceTimestamp > snapshot.asOf
            ) {
                RichDataCodec.fail("INVALID_SOURCE_LINEAGE")
            }
            if (evidence.id.length > 128 || evidence.statement.length > 4096 || (evidence.value?.length ?: 0) > 4096) {
                RichDataCodec.fail("SOURCE_VALUE_LIMIT")
            }
        }
        snapshot.validation?.let { receipt ->
            if (receipt.tenantId != snapshot.tenantId || receipt.companyId != snapshot.companyId) {
                RichDataCodec.fail("VALIDATION_SCOPE_MISMATCH")
            }
            if (receipt.contractVersion != "executive-recommendation-v2" ||
                receipt.publicText.length > 4096
            ) {
                RichDataCodec.fail("INVALID_VALIDATION_RECEIPT")
            }
        }
    }

    /**
     * Turns one source reference into a display cell. Direct evidence is checked for access,
     * freshness, subject, classification, unit and currency; a calculation reference must be
     * backed by the validation receipt. Each refusal returns a value-less cell whose state gives
     * the reason, and it keeps lineage once the evidence is known to be visible.
     */
    private fun resolve(
        reference: RichDataCellReferenceDto?,
        column: RichDataColumnDto,
        snapshot: RichDataSnapshotDto,
        evidence: Map<String, RecommendationEvidenceDto>,
        access: RichDataAccessContext,
        now: Instant,
    ): RichDataCellDto {
        if (reference == null) return unavailable(column, RichDataCellState.MISSING)
        // Columns in UNKNOWN mode never show a value, whatever their source.
        if (column.mode == RichDataMode.UNKNOWN) return unavailable(column, RichDataCellState.UNKNOWN)
        reference.evidenceId?.let { evidenceId ->
            if (evidenceId !in access.evidenceIds) return unavailable(column, RichDataCellState.REDACTED)
            val source = evidence[evidenceId] ?: return unavailable(column, RichDataCellState.MISSING)
            val lineage = RichDataLineageDto(
                evidenceId = source.id,
                sourceType = source.sourceType,
                sourceVersion = source.sourceVersion,
                sourceTimestamp = source.sourceTimestamp,
                classification = source.classification,
            )
            // resolvedState is checked before subject and classification, so a stale source
            // reports STALE even when it would also be incompatible.
            val sourceState = source.resolvedState(now)
            if (sourceState != RichDataCellState.KNOWN) return unavailable(column, sourceState, lineage)
            if (source.subject != column.subject || !classificationMatches(column.mode, source.classification)) {
                return unavailable(column, RichDataCellState.INCOMPATIBLE, lineage)
            }
            // Numeric evidence must match the column's unit and currency exactly, and any currency
            // must be in the known set.
            if (column.type == RichDataColumnType.NUMBER &&
                (source.unit != column.unit || source.currency != column.currency ||
                    (column.currency != null && column.currency !in currencies))
            ) {
                return unavailable(column, RichDataCellState.INCOMPATIBLE, lineage)
            }
            // A KNOWN source without a value is UNKNOWN. A value that fails typing, such as abc in
            // a NUMBER column, is INCOMPATIBLE.
            val value = source.value ?: return unavailable(column, RichDataCellState.UNKNOWN, lineage)
            val typed = typedValue(value, column) ?: return unavailable(column, RichDataCellState.INCOMPATIBLE, lineage)
            return RichDataCellDto(typed, RichDataCellState.KNOWN, column.mode, lineage)
        }
        // validateSnapshot guarantees that exactly one of evidenceId and calculationId is set, so
        // calculationId is present on this path.
        val calculationId = reference.calculationId
        val receipt = snapshot.validation ?: return unavailable(column, RichDataCellState.UNKNOWN)
        // singleOrNull also treats duplicate calculation ids in the receipt as MISSING.
        val calculation = receipt.calculations.singleOrNull { it.calculationId == calculationId }
            ?: return unavailable(column, RichDataCellState.MISSING)
        // A calculated value is only shown when every input and FX source is visible, current and matches the receipt.
        val receiptAllowsResult = receipt.permitsDelivery &&
            calculation.inputs.isNotEmpty() &&
            calculation.inputs.all { input ->
                val inputEvidence = evidence[input.evidenceId]
                // Matching means the evidence equals the receipt's single entry with that id, and
                // its value, unit and currency equal the input's. An empty input list or one
                // failing input hides the whole result.
                input.value != null &&
                    input.evidenceId in access.evidenceIds &&
                    inputEvidence != null &&
                    inputEvidence.resolvedState(now) == RichDataCellState.KNOWN &&
                    receipt.evidence.singleOrNull { it.id == inputEvidence.id } == inputEvidence &&
                    inputEvidence.value == input.value &&
                    inputEvidence.unit == input.unit &&
                    inputEvidence.currency == input.currency
            } &&
            calculation.fxEvidenceIds.all { fxId ->
                val fx = evidence[fxId]
                // FX sources get the same visibility, freshness and receipt-equality checks,
                // without the value comparison.
                fxId in access.evidenceIds && fx != null && fx.resolvedState(now) == RichDataCellState.KNOWN &&
                    receipt.evidence.singleOrNull { it.id == fx.id } == fx
            }
        if (!receiptAllowsResult) return unavailable(column, RichDataCellState.UNKNOWN)
        // Exactly one CALCULATED_RESULT claim must cite the calculation; none or several leave the
        // cell UNKNOWN.
        val claim = receipt.claims.singleOrNull {
            it.calculationId == calculation.calculationId &&
                it.classification == RecommendationClaimClassification.CALCULATED_RESULT
        } ?: return unavailable(column, RichDataCellState.UNKNOWN)
        // Calculated cells are allowed only in ACTUAL columns whose subject equals the claim id,
        // with matching unit and currency.
        if (column.mode != RichDataMode.ACTUAL || claim.id != column.subject ||
            calculation.unit != column.unit || calculation.currency != column.currency ||
            (column.currency != null && column.currency !in currencies)
        ) {
            return unavailable(column, RichDataCellState.INCOMPATIBLE)
        }
        val value = calculation.deterministicResult ?: return unavailable(column, RichDataCellState.UNKNOWN)
        val typed = typedValue(value, column) ?: return unavailable(column, RichDataCellState.UNKNOWN)
        // The lineage carries the calculation id and uses the receipt's validatedAt as its
        // timestamp.
        return RichDataCellDto(
            value = typed,
            state = RichDataCellState.KNOWN,
            mode = column.mode,
            lineage = RichDataLineageDto(
                calculationId = calculation.calculationId,
                sourceTimestamp = receipt.validatedAt,
                classification = RecommendationClaimClassification.CALCULATED_RESULT,
            ),
        )
    }

    /**
     * The order sets precedence: retrieval status first, then time-based staleness, then recorded
     * contradictions, then the evidence's own state, then an UNKNOWN classification. For example,
     * evidence with a future sourceTimestamp and contradictions resolves as STALE.
     */
    private fun RecommendationEvidenceDto.resolvedState(now: Instant): RichDataCellState = when {
        retrievalStatus != RecommendationRetrievalStatus.RETRIEVED -> RichDataCellState.MISSING
        sourceTimestamp > now || validUntil?.let { it <= now } == true -> RichDataCellState.STALE
        contradictoryEvidenceIds.isNotEmpty() -> RichDataCellState.CONTRADICTORY
        state == RecommendationEvidenceState.MISSING -> RichDataCellState.MISSING
        state == RecommendationEvidenceState.PARTIAL -> RichDataCellState.PARTIAL
        state == RecommendationEvidenceState.STALE -> RichDataCellState.STALE
        state == RecommendationEvidenceState.CONTRADICTORY -> RichDataCellState.CONTRADICTORY
        classification == RecommendationClaimClassification.UNKNOWN -> RichDataCellState.UNKNOWN
        else -> RichDataCellState.KNOWN
    }

    /**
     * Maps each column mode to the claim classifications that may fill it; UNKNOWN mode accepts
     * none.
     */
    private fun classificationMatches(
        mode: RichDataMode,
        classification: RecommendationClaimClassification,
    ): Boolean = when (mode) {
        RichDataMode.ACTUAL -> classification in setOf(
            RecommendationClaimClassification.VERIFIED_FACT,
            RecommendationClaimClassification.USER_SUPPLIED_FACT,
            RecommendationClaimClassification.CALCULATED_RESULT,
        )
        RichDataMode.FORECAST -> classification == RecommendationClaimClassification.ESTIMATE
        RichDataMode.WHAT_IF -> classification in setOf(
            RecommendationClaimClassification.ASSUMPTION,
            RecommendationClaimClassification.HYPOTHESIS,
        )
        RichDataMode.TARGET -> classification == RecommendationClaimClassification.RECOMMENDATION
        RichDataMode.UNKNOWN -> false
    }

    /**
     * Returns the canonical string for the column type, or null when the value does not fit. A
     * NUMBER value of 12.500 becomes 12.5, and an INSTANT is reprinted in ISO-8601 form.
     */
    private fun typedValue(value: String, column: RichDataColumnDto): String? = when (column.type) {
        RichDataColumnType.TEXT -> value.takeIf { it.length <= 4096 }
        RichDataColumnType.NUMBER -> value.takeIf { decimal.matches(it) }?.let { number(it).canonical() }
        RichDataColumnType.INSTANT -> try {
            Instant.parse(value).toString()
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * CONTAINS requires a TEXT column, and the remaining value operators need a value that
     * typedValue accepts for the column, so compareValues can later parse it.
     */
    private fun validFilters(query: RichDataQueryDto, columns: Map<String, RichDataColumnDto>): Boolean =
        query.filters.all { filter ->
            val column = columns.getValue(filter.columnId)
            when (filter.operator) {
                RichDataFilterOperator.IS_KNOWN,
                RichDataFilterOperator.IS_UNKNOWN,
                -> true
                RichDataFilterOperator.CONTAINS -> column.type == RichDataColumnType.TEXT
                else -> filter.value?.let { typedValue(it, column) != null } == true
            }
        }

    /**
     * State operators are decided first; any other operator applied to a non-KNOWN cell is false.
     */
    private fun matches(cell: RichDataCellDto, column: RichDataColumnDto, filter: RichDataFilterDto): Boolean = when {
        filter.operator == RichDataFilterOperator.IS_KNOWN -> cell.state == RichDataCellState.KNOWN
        filter.operator == RichDataFilterOperator.IS_UNKNOWN -> cell.state != RichDataCellState.KNOWN
        cell.state != RichDataCellState.KNOWN -> false
        else -> {
            val actual = cell.value!!
            val expected = filter.value!!
            when (filter.operator) {
                // Comparison is type-aware, so for NUMBER, EQ treats 1.0 and 1 as equal and 10 is
                // greater than 9.
                RichDataFilterOperator.EQ -> compareValues(actual, expected, column) == 0
                RichDataFilterOperator.GT -> compareValues(actual, expected, column) > 0
                RichDataFilterOperator.GTE -> compareValues(actual, expected, column) >= 0
                RichDataFilterOperator.LT -> compareValues(actual, expected, column) < 0
                RichDataFilterOperator.LTE -> compareValues(actual, expected, column) <= 0
                // CONTAINS is a case-sensitive substring test.
                RichDataFilterOperator.CONTAINS -> actual.contains(expected)
                RichDataFilterOperator.IS_KNOWN,
                RichDataFilterOperator.IS_UNKNOWN,
                -> false
            }
        }
    }

    /**
     * KNOWN cell values and validated filter values have both passed typedValue, so they parse
     * here. TEXT compares by UTF-16 code unit, so Z sorts before a.
     */
    private fun compareValues(left: String, right: String, column: RichDataColumnDto): Int = when (column.type) {
        RichDataColumnType.TEXT -> left.compareTo(right)
        RichDataColumnType.NUMBER -> number(left).compareTo(number(right))
        RichDataColumnType.INSTANT -> Instant.parse(left).compareTo(Instant.parse(right))
    }

    /**
     * Renders the page and its sums as plain text. Each cell shows its value or state name with
     * mode, unit or text, currency and denominator, for example Revenue=12.5 [ACTUAL; thousands;
     * EUR].
     */
    private fun accessible(
        snapshot: RichDataSnapshotDto,
        rows: List<RichDataResultRowDto>,
        calculations: List<RecommendationCalculationResultDto>,
    ): String = buildString {
        append("Data as of ").append(snapshot.asOf).append("; time zone ").append(snapshot.timeZone).append(". ")
        append("Derived values cover displayed authorised rows only.\n")
        if (rows.isEmpty()) append("No matching authorised rows.\n")
        rows.forEach { row ->
            append(row.id).append(": ")
            append(snapshot.columns.joinToString("; ") { column ->
                val cell = row.cells.getValue(column.id)
                "${column.label}=${cell.value ?: cell.state.name} [${cell.mode}; ${column.unit ?: "text"}" +
                    "${column.currency?.let { "; $it" } ?: ""}" +
                    "${column.denominator?.let { "; per $it" } ?: ""}]"
            })
            append('\n')
        }
        calculations.forEach { calculation ->
            val columnId = calculation.calculationId.removePrefix("displayed-sum:")
            val column = snapshot.columns.single { it.id == columnId }
            append(calculation.calculationId).append('=')
                .append(calculation.deterministicResult ?: "UNKNOWN")
                .append(" [").append(column.mode).append("; ").append(calculation.unit)
                .append("; ").append(calculation.currency ?: "").append("]\n")
        }
    }

    /**
     * Emits CRLF-separated lines with every field quoted, and each column contributes value, state
     * and mode fields. The boolean in each pair marks KNOWN NUMBER values, which skip the formula
     * prefix so negatives stay numeric.
     */
    private fun csv(columns: List<RichDataColumnDto>, rows: List<RichDataResultRowDto>): String {
        val header = buildList {
            add("row_id" to false)
            columns.forEach { column ->
                add(column.id to false)
                add("${column.id}_state" to false)
                add("${column.id}_mode" to false)
            }
        }
        val body = rows.map { row ->
            buildList {
                add(row.id to false)
                columns.forEach { column ->
                    val cell = row.cells.getValue(column.id)
                    add((cell.value ?: "") to (column.type == RichDataColumnType.NUMBER && cell.state == RichDataCellState.KNOWN))
                    add(cell.state.name to false)
                    add(cell.mode.name to false)
                }
            }
        }
        return (listOf(header) + body).joinToString("\r\n") { line ->
            line.joinToString(",") { (value, numeric) -> value.csvValue(numeric) }
        }
    }

    // Prefixes text that a spreadsheet would treat as a formula, then quotes the field.
    private fun String.csvValue(numeric: Boolean): String {
        // For example, a text value of -5 or =SUM(A1) becomes '-5 or '=SUM(A1), while a KNOWN
        // number -5 stays as it is; embedded quotes are then doubled.
        val neutralised = if (!numeric && trimStart().firstOrNull() in setOf('=', '+', '-', '@', '\t', '\r')) "'$this" else this
        return "\"${neutralised.replace("\"", "\"\"")}\""
    }

    private fun number(value: String): BigDecimal = BigDecimal(value)
    /**
     * Strips trailing zeros without exponent notation, so 1.20 becomes 1.2 and 100 stays 100
     * rather than 1E+2.
     */
    private fun BigDecimal.canonical(): String = stripTrailingZeros().toPlainString()

    /**
     * Builds a value-less cell that keeps the column's mode, so refused cells still report the
     * mode of their column.
     */
    private fun unavailable(column: RichDataColumnDto, state: RichDataCellState, lineage: RichDataLineageDto? = null) =
        RichDataCellDto(state = state, mode = column.mode, lineage = lineage)

    /**
     * Failure results carry only a status, a code and fixed text stating that no factual values
     * were supplied.
     */
    private fun failure(status: RichDataResultStatus, code: String) = RichDataResultDto(
        status = status,
        code = code,
        accessibleText = "Data unavailable: $code. No factual values were supplied.",
    )
}
