package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** One named tool input; [valueJson] is the raw JSON of its value. */
@Serializable
data class ToolInputDto(
    val name: String,
    val valueJson: String,
)
