package app.shared.domain

import kotlinx.serialization.Serializable

/** A source a discovery run could not read, and why. */
@Serializable
data class AccessBlock(
    val reason: String,
)
