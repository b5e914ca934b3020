package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Filters and sorts apply to authorised rows; offset and limit page the sorted result. */
@Serializable
data class RichDataQueryDto(
    val filters: List<RichDataFilterDto> = emptyList(),
    val sorts: List<RichDataSortDto> = emptyList(),
    val sumColumnIds: List<String> = emptyList(),
    val selectedRowIds: List<String> = emptyList(),
    val offset: Int = 0,
    val limit: Int = 100,
)
