package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Pins one registered snapshot: [sha256] is the hash of its canonical encoding. */
@Serializable
data class RichDataReferenceDto(
    val id: String,
    val version: String,
    val sha256: String,
)
