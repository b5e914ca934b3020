/*
 * Pairs a view kind with an ordered list of column ids; neither field has a default.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RichDataViewDto(
    val kind: RichDataViewKind,
    val columnIds: List<String>,
)
