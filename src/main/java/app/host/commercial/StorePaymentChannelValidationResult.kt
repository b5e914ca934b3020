/*
 * Holds a resolved payment channel, an HTTP error status and an error body, and each one is null
 * unless set.
 */
package app.host.commercial

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode

internal data class StorePaymentChannelValidationResult(
    val resolvedPaymentChannel: String? = null,
    val errorStatus: HttpStatusCode? = null,
    val errorResponse: ErrorResponse? = null
)
