/*
 * Carries an error code, which handleApi maps to an HTTP status by its text.
 */
package app.host.security

class SorenSecurityException(
    @JvmField val errorCode: String,
    override val message: String,
) : IllegalArgumentException(message)
