package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Parent-to-child link recorded when a mission cell mutates. */
@Serializable
data class CellGenealogy(
    val id: String,
    val parentCellId: String,
    val childCellId: String,
    val mutationReason: String,
    val evidenceTrigger: String,
    val createdAt: Instant,
) {
    /**
     * Alias of id with no backing field; only id is serialized.
     */
    val genealogyId: String get() = id
}
