/*
 * Serializable checkout outcome: a started flag plus optional checkout URL, session id and error
 * message, each defaulting to null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutResultDto(
    val started: Boolean,
    val checkoutUrl: String? = null,
    val sessionId: String? = null,
    val errorMessage: String? = null,
)
