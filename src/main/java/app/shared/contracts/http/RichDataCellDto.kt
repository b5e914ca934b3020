package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** [value] is only present in KNOWN cells. */
@Serializable
data class RichDataCellDto(
    val value: String? = null,
    val state: RichDataCellState,
    val mode: RichDataMode,
    val lineage: RichDataLineageDto? = null,
)
