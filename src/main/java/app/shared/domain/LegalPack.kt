package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One version of a legal pack; every status change appends a new version. */
@Serializable
data class LegalPack(
    val packId: String,
    val version: Int,
    val topics: List<String>,
    val status: LegalPackStatus,
    val reviewEvidenceRef: String? = null,
    val createdAt: Instant,
    val recordedAt: Instant,
    val hash: String,
) {
    /**
     * Alias of recordedAt, not createdAt; it has no backing field, so it is never serialized.
     */
    val updatedAt: Instant get() = recordedAt
}
