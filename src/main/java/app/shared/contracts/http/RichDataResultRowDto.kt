/*
 * One result row: its id and its cells keyed by string.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RichDataResultRowDto(
    val id: String,
    val cells: Map<String, RichDataCellDto>,
)
