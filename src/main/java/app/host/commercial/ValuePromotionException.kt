/*
 * IllegalStateException subtype taking only a message, so callers can catch it apart from other
 * state errors.
 */
package app.host.commercial

class ValuePromotionException(message: String) : IllegalStateException(message)
