/*
 * Pairs column specs with row specs for rich data output.
 */
package app.host.executive.richoutput

data class ExecutiveRichDataLayout(
    val columns: List<RichOutputColumnSpec>,
    val rows: List<RichOutputRowSpec>,
)
