package app.shared.domain

import kotlinx.serialization.Serializable

/** One note as seen at retrieval time: version, authority and effective freshness. */
@Serializable
data class RetrievedNoteRef(
    val noteId: String,
    val version: Int,
    val authoritativeStatus: AuthoritativeStatus,
    val freshnessState: FreshnessState,
    val ownerId: String,
)
