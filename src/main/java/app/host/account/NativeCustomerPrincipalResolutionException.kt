package app.host.account

/**
 * Failure to verify native customer authority, with an error code, a status and an optional customer-facing message.
 */
class NativeCustomerPrincipalResolutionException(
    val code: String,
    val status: Int,
    val customerMessage: String? = null,
) : IllegalStateException(customerMessage ?: "Native customer authority could not be verified: $code")
