/*
 * Serializable OAuth start body in which every field has a default, so an empty JSON object
 * decodes to null, false, false.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class CalderXeroOAuthStartRequestDto(
    val redirectUri: String? = null,
    val reconnect: Boolean = false,
    val useDemoCompany: Boolean = false
)
