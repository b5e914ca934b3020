package app.shared.domain

import kotlinx.serialization.Serializable

/** One executive of the canonical roster; ids are lower-case. */
@Serializable
data class CanonicalExecutiveEntry(
    val id: String,
    val name: String,
    val title: String,
    val department: String,
)
