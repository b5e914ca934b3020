package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Tool output as stored: streams are redacted and fenced before they reach this type. */
@Serializable
data class ToolOutputDto(
    val exitCode: Int? = null,
    val stdoutRedacted: String? = null,
    val stderrRedacted: String? = null,
    val filesProduced: List<String> = emptyList(),
    val errorMessage: String? = null,
)
