package app.host.executive.richoutput

/**
 * Where a table cell's value comes from: an evidence record or a calculation,
 * referenced by id.
 */
sealed interface RichOutputCellSource {
    /**
     * The id refers to an evidence record; this type stores only the reference.
     */
    data class Evidence(val evidenceId: String) : RichOutputCellSource
    data class Calculation(val calculationId: String) : RichOutputCellSource
}
