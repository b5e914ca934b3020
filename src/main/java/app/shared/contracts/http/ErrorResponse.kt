package app.shared.contracts.http

import kotlinx.serialization.Serializable

/**
 * Error body of every failed HTTP call: a stable [code] and a readable [message]. A few callers
 * name the code or the message [error] instead; it is carried as given.
 */
@Serializable
data class ErrorResponse(
    val code: String = "",
    val message: String = "",
    val details: Map<String, String>? = null,
    val error: String? = null,
)
