/*
 * Checks a rich-data message's proposed views against column metadata and returns every broken
 * rule as a list of findings instead of throwing. check first looks at the message as a whole,
 * then indexes the columns by id and walks each view in order. For each view it resolves the
 * column ids and applies one rule chosen by the view's kind. Each finding pairs a rule code with a
 * label built from the view's index and kind.
 */
package app.host.executive.richoutput

import app.shared.contracts.http.RichDataColumnDto
import app.shared.contracts.http.RichDataColumnType
import app.shared.contracts.http.RichDataMessageDto
import app.shared.contracts.http.RichDataViewKind

/**
 * Checks proposed rich-output views against the columns they reference.
 */
object ExecutiveRichOutputPolicy {
    /** The most views one payload may carry. */
    const val MAX_VIEWS: Int = 6

    /** The most columns a bar view may show. */
    private const val MAX_BAR_SERIES: Int = 8

    /**
     * Check proposed views against their columns and return every rule broken.
     *
     * Number columns count as comparable only when they all share one unit and currency.
     */
    fun check(message: RichDataMessageDto, columns: List<RichDataColumnDto>): List<RichOutputFinding> {
        val findings = mutableListOf<RichOutputFinding>()
        // Views with no dataset to draw from are reported once for the whole message, and each
        // view is still checked afterwards.
        if (message.views.isNotEmpty() && message.dataset == null) {
            add(findings, "VIEW_WITHOUT_DATASET", "views")
        }
        // Exceeding the limit does not stop the loop, so every view is still checked.
        if (message.views.size > MAX_VIEWS) add(findings, "TOO_MANY_VIEWS", "views")
        val columnsById = columns.associateBy { it.id }
        message.views.forEachIndexed { index, view ->
            val viewName = "view $index (${view.kind.name})"
            if (view.columnIds.isEmpty()) {
                add(findings, "VIEW_WITHOUT_COLUMNS", viewName)
                // With no columns, the kind rules would only add misleading findings, so this view
                // stops here and the loop moves on.
                return@forEachIndexed
            }
            // Duplicate ids are reported, but checking continues, so they also count twice in the
            // size checks below.
            if (view.columnIds.distinct().size != view.columnIds.size) {
                add(findings, "VIEW_DUPLICATE_COLUMN", viewName)
            }
            // Ids with no matching column resolve to null and keep their position in the list.
            val resolved = view.columnIds.map(columnsById::get)
            if (resolved.any { it == null }) {
                add(findings, "VIEW_UNKNOWN_COLUMN", viewName)
                // Kind rules would otherwise run on a partial column list, so this view stops
                // here.
                return@forEachIndexed
            }
            val selected = resolved.filterNotNull()
            val numbers = selected.filter { it.type == RichDataColumnType.NUMBER }
            // True only when the number columns share exactly one (unit, currency) pair: with no
            // number columns the count is 0, so this is false. Pairs (null, "EUR") and (null,
            // "USD") give 2, also false.
            val sameUnit = numbers.map { it.unit to it.currency }.distinct().size == 1
            // This is true when no text, instant or other non-number column is selected.
            val allNumeric = numbers.size == selected.size
            when (view.kind) {
                RichDataViewKind.TABLE -> Unit
                RichDataViewKind.KPI -> if (selected.size != 1 || !allNumeric) {
                    add(findings, "KPI_NEEDS_ONE_NUMBER_COLUMN", viewName)
                }
                RichDataViewKind.BAR -> if (
                    selected.size > MAX_BAR_SERIES || !allNumeric || !sameUnit
                ) {
                    add(findings, "BAR_NEEDS_COMPARABLE_NUMBER_COLUMNS", viewName)
                }
                RichDataViewKind.LINE -> if (!allNumeric || !sameUnit) {
                    add(findings, "LINE_NEEDS_COMPARABLE_NUMBER_COLUMNS", viewName)
                }
                RichDataViewKind.PIE -> if (
                    selected.size != 1 || !allNumeric || !selected.single().additive()
                ) {
                    add(findings, "PIE_NEEDS_ONE_ADDITIVE_NUMBER_COLUMN", viewName)
                }
                RichDataViewKind.SCATTER -> if (selected.size != 2 || !allNumeric) {
                    add(findings, "SCATTER_NEEDS_TWO_NUMBER_COLUMNS", viewName)
                }
                // This code is also reported for fewer than two columns or for non-number columns,
                // not only for differing units.
                RichDataViewKind.COMPARISON -> if (!(selected.size >= 2 && allNumeric && sameUnit)) {
                    add(findings, "COMPARISON_UNIT_MISMATCH", viewName)
                }
                RichDataViewKind.TIMELINE -> if (
                    selected.none { it.type == RichDataColumnType.INSTANT }
                ) {
                    add(findings, "TIMELINE_NEEDS_INSTANT_COLUMN", viewName)
                }
                RichDataViewKind.MILESTONES -> if (
                    selected.none { it.type == RichDataColumnType.INSTANT }
                ) {
                    add(findings, "MILESTONES_NEEDS_INSTANT_COLUMN", viewName)
                }
                RichDataViewKind.PROGRESS -> if (!(selected.size == 2 && allNumeric && sameUnit)) {
                    add(findings, "PROGRESS_NEEDS_CURRENT_AND_TARGET", viewName)
                }
                RichDataViewKind.STATUS -> if (
                    selected.none { it.type == RichDataColumnType.TEXT }
                ) {
                    add(findings, "STATUS_NEEDS_TEXT_COLUMN", viewName)
                }
            }
        }
        return findings
    }

    /** Whether the column has a unit whose values can be summed. */
    private fun RichDataColumnDto.additive(): Boolean {
        val unit = unit ?: return false
        // A null unit returns false. "EUR" passes, but "%" and "EUR/h" fail. The set lookup is
        // exact and case-sensitive.
        return unit !in NON_ADDITIVE_UNITS && '/' !in unit
    }

    private fun add(list: MutableList<RichOutputFinding>, code: String, view: String) {
        list += RichOutputFinding(code, view)
    }

    private val NON_ADDITIVE_UNITS = setOf("%", "ratio", "rate")
}
