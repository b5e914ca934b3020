/*
 * Signals an entitlement failure as an IllegalStateException carrying only a message.
 */
package app.host.commercial

class EntitlementException(message: String) : IllegalStateException(message)
