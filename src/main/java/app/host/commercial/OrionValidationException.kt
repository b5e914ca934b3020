/*
 * Unchecked exception carrying a message and a status code that defaults to 400; httpStatus
 * returns the same value as statusCode.
 */
package app.host.commercial

class OrionValidationException(
    override val message: String,
    val statusCode: Int = 400,
) : RuntimeException(message) {
    val httpStatus: Int
        get() = statusCode
}
