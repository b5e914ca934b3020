package app.host.executive.richoutput

/** One table row: an id plus a cell source per column id. */
data class RichOutputRowSpec(val id: String, val cells: Map<String, RichOutputCellSource>)
