/*
 * Audits a rich-data result against the message that renders it and returns findings named by rule
 * instead of throwing. `audit` runs its checks in a fixed order: result-level checks first, then
 * each cell against its column definition, then derived calculations against their source columns,
 * then pie and progress views against parsed cell values. Findings collect in one local list in
 * that order. `known` and `validValue` parse values through `RICH_DATA_DECIMAL` and
 * `Instant.parse`, and `RichOutputModes` maps classifications to modes.
 */
package app.host.executive.richoutput

import app.shared.contracts.http.RecommendationCalculationResultDto
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RichDataCellState
import app.shared.contracts.http.RichDataColumnDto
import app.shared.contracts.http.RichDataColumnType
import app.shared.contracts.http.RichDataMessageDto
import app.shared.contracts.http.RichDataMode
import app.shared.contracts.http.RichDataResultDto
import app.shared.contracts.http.RichDataResultStatus
import app.shared.contracts.http.RichDataViewKind

import java.math.BigDecimal

import kotlinx.datetime.Instant

/**
 * Checks that every rendered rich-output value carries explicit mode, state and lineage, that
 * derived results keep the mode of their source columns, that number columns declare a unit,
 * that pie and progress views only show representable values, and that evidence and calculation
 * lineage remain inspectable.
 */
object ExecutiveRichOutputAudit {

/**
 * Results with any other status are not audited at all and yield an empty list.
 */
private val DISPLAYABLE = setOf(RichDataResultStatus.AVAILABLE, RichDataResultStatus.PARTIAL, RichDataResultStatus.STALE)

fun audit(message: RichDataMessageDto, result: RichDataResultDto): List<RichOutputFinding> {
    // An empty result also short-circuits, so a missing asOf or unit is not reported when there
    // are no rows to show.
    if (result.status !in DISPLAYABLE || result.rows.isEmpty()) return emptyList()
    val findings = mutableListOf<RichOutputFinding>()
    fun finding(rule: String, where: String) {
        findings.add(RichOutputFinding(rule, where))
    }

    if (result.asOf == null) finding("AS_OF_MISSING", "result")
    // With duplicate column ids, `associateBy` keeps the last column, so cells are checked against
    // that definition.
    val columnsById = result.columns.associateBy(RichDataColumnDto::id)
    result.columns.filter { it.type == RichDataColumnType.NUMBER && it.unit.isNullOrBlank() }
        .forEach { finding("UNIT_MISSING", it.id) }
    val evidenceIds = result.evidence.map(RecommendationEvidenceDto::id).toSet()
    val calculationIds = result.calculations.map(RecommendationCalculationResultDto::calculationId).toSet()

    result.rows.forEach { row ->
        row.cells.forEach { (columnId, cell) ->
            val where = "${row.id}/$columnId"
            val column = columnsById[columnId]
            if (column == null) {
                finding("CELL_FOR_UNKNOWN_COLUMN", where)
                // This return acts like a continue: it skips the remaining checks for this cell
                // only.
                return@forEach
            }
            // A cell that is not KNOWN is only required to carry no value; its mode, value and
            // lineage are not checked.
            if (cell.state != RichDataCellState.KNOWN) {
                if (cell.value != null) finding("VALUE_WITHOUT_KNOWN_STATE", where)
                return@forEach
            }
            if (cell.mode != column.mode) finding("MODE_MISMATCH", where)
            // The mode and value checks both run, so one cell can produce several findings.
            if (!validValue(cell.value, column)) finding("VALUE_NOT_REPRESENTABLE", where)
            val lineage = cell.lineage
            if (lineage == null) {
                finding("LINEAGE_MISSING", where)
                return@forEach
            }
            when {
                // Evidence takes precedence: if both evidenceId and calculationId are set, only
                // this branch runs.
                lineage.evidenceId != null -> {
                    if (lineage.sourceType.isNullOrBlank() || lineage.sourceVersion.isNullOrBlank() ||
                        lineage.sourceTimestamp == null
                    ) {
                        finding("SOURCE_METADATA_MISSING", where)
                    }
                    val classification = lineage.classification
                    if (classification == null ||
                        RichOutputModes.modeOf(classification) != column.mode
                    ) {
                        finding("CLASSIFICATION_MODE_MISMATCH", where)
                    }
                    if (lineage.evidenceId !in evidenceIds) finding("EVIDENCE_NOT_INSPECTABLE", where)
                }
                // A calculated cell needs only a timestamp. It passes only with CALCULATED_RESULT
                // classification in an ACTUAL-mode column.
                lineage.calculationId != null -> {
                    if (lineage.sourceTimestamp == null) finding("SOURCE_METADATA_MISSING", where)
                    if (lineage.classification != RecommendationClaimClassification.CALCULATED_RESULT ||
                        column.mode != RichDataMode.ACTUAL
                    ) {
                        finding("CLASSIFICATION_MODE_MISMATCH", where)
                    }
                    if (lineage.calculationId !in calculationIds) {
                        finding("CALCULATION_NOT_INSPECTABLE", where)
                    }
                }
                else -> finding("LINEAGE_MISSING", where)
            }
        }
    }

    result.derived.forEach { calculation ->
        val modeDeclared = result.derivedModes[calculation.calculationId]
        // An id such as "displayed-sum:revenue" resolves to column "revenue". An id without the
        // prefix is looked up unchanged. When no column matches, only the missing-mode check can
        // fire.
        val sourceColumnId = calculation.calculationId.removePrefix("displayed-sum:")
        val sourceColumn = columnsById[sourceColumnId]
        when {
            modeDeclared == null -> finding("DERIVED_MODE_MISSING", calculation.calculationId)
            sourceColumn != null && sourceColumn.mode != modeDeclared ->
                finding("DERIVED_MODE_MISMATCH", calculation.calculationId)
        }
    }

    message.views.forEachIndexed { index, view ->
        val subject = "view $index (${view.kind.name})"
        when (view.kind) {
            // The first column id is treated as the pie measure, and a view with no columns is
            // skipped.
            RichDataViewKind.PIE -> view.columnIds.firstOrNull()?.let { measure ->
                // A pie slice cannot represent a negative value.
                if (known(result, measure).any { it.signum() < 0 }) {
                    finding("PIE_NEGATIVE_VALUE", subject)
                }
            }
            // The second column id is the progress target, and a target of 0 is flagged. Views
            // with fewer than two columns are skipped.
            RichDataViewKind.PROGRESS -> view.columnIds.getOrNull(1)?.let { target ->
                if (known(result, target).any { it.signum() <= 0 }) {
                    finding("PROGRESS_TARGET_NOT_POSITIVE", subject)
                }
            }
            else -> Unit
        }
    }
    return findings
}

/**
 * Missing cells, non-KNOWN cells and values that do not match the decimal pattern are dropped, so
 * view checks see only parseable numbers.
 */
private fun known(result: RichDataResultDto, columnId: String): List<BigDecimal> =
    result.rows.mapNotNull { it.cells[columnId] }
        .filter { it.state == RichDataCellState.KNOWN }
        .mapNotNull { cell ->
            cell.value?.takeIf(RICH_DATA_DECIMAL::matches)?.let(::BigDecimal)
        }

/**
 * A null value is never valid. Column types other than NUMBER and INSTANT accept any non-null
 * string.
 */
private fun validValue(value: String?, column: RichDataColumnDto): Boolean = when {
    value == null -> false
    column.type == RichDataColumnType.NUMBER -> RICH_DATA_DECIMAL.matches(value)
    // A value that `Instant.parse` rejects with an IllegalArgumentException counts as not
    // representable, and other exceptions propagate.
    column.type == RichDataColumnType.INSTANT -> try {
        Instant.parse(value)
        true
    } catch (_: IllegalArgumentException) {
        false
    }
    else -> true
}
}
