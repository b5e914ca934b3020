package app.host.executive.richoutput

import app.shared.contracts.http.RichDataColumnType

/** Caller-declared column with an optional [type] and [denominator]. */
data class RichOutputColumnSpec(
    val id: String,
    val label: String,
    val type: RichDataColumnType? = null,
    val denominator: String? = null,
)
