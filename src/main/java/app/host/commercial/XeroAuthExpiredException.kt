/*
 * RuntimeException subtype taking only a message, so this failure can be caught separately from
 * other runtime errors.
 */
package app.host.commercial

class XeroAuthExpiredException(message: String) : RuntimeException(message)
