/*
 * Subclasses IllegalArgumentException, so any handler catching that type also catches this one.
 */
package app.host.commercial

class TenantScopeException(message: String) : IllegalArgumentException(message)
