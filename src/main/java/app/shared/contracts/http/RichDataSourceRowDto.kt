/*
 * One row with an id and its cell references, keyed by string.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RichDataSourceRowDto(
    val id: String,
    val cells: Map<String, RichDataCellReferenceDto>,
)
