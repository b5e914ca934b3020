/*
 * Refers to one note by id and version, with its authoritative status, freshness state and path.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqRealityNoteRefDto(
    val noteId: String,
    val version: Int,
    val authoritativeStatus: String,
    val freshnessState: String,
    val path: String,
)
