package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Marks a message as Executive advice, whose saved copies are re-validated against the current message. */
@Serializable
data class ExecutiveProvenance(
    val executiveId: String,
)
