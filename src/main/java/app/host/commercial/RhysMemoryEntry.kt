package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * A recorded memory entry that points back to the evidence it was taken from.
 */
@Serializable
data class RhysMemoryEntry(
    val memoryId: String,
    val opportunityId: String? = null,
    val organisationId: String? = null,
    val category: String,
    /** Short summary of the entry. */
    val headline: String,
    val detail: String,
    /** Reference to the source evidence. */
    val evidenceRef: String,
    val recordedAt: String,
)
