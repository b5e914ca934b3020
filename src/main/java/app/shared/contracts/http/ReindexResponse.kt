/*
 * Reindex outcome: the count of records indexed and the count of conflicts.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ReindexResponse(
    val recordsIndexed: Int,
    val conflicts: Int,
)
