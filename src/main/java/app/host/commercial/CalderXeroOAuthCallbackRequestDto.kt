/*
 * Serializable OAuth callback body where code and state are required and redirectUri is optional,
 * defaulting to null.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class CalderXeroOAuthCallbackRequestDto(
    val code: String,
    val state: String,
    val redirectUri: String? = null
)
