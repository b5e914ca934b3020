package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** One charter line; kind is "responsibility" or "non_responsibility". */
@Serializable
data class HqCharterObjectiveDto(
    val text: String,
    val kind: String,
)
