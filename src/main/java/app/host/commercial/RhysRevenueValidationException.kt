/*
 * Unchecked validation error carrying a code, a message and an HTTP status that defaults to 400.
 */
package app.host.commercial

class RhysRevenueValidationException(
    val code: String,
    override val message: String,
    val httpStatus: Int = 400,
) : RuntimeException(message)
