/*
 * Signals invalid input as an IllegalArgumentException with an HTTP status that defaults to 400.
 */
package app.host.commercial

class JunoValidationException(
    override val message: String,
    val httpStatus: Int = 400,
) : IllegalArgumentException(message)
