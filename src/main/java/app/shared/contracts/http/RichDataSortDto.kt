/*
 * Sorts by one column id; an omitted direction decodes as ASC.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RichDataSortDto(
    val columnId: String,
    val direction: RichDataSortDirection = RichDataSortDirection.ASC,
)
