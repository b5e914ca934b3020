package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A marker written to durable storage; [sha256] lets a read-back prove it is intact. */
@Serializable
data class DurabilityMarkerDto(
    val id: String,
    val createdAt: Instant,
    val sha256: String,
)
