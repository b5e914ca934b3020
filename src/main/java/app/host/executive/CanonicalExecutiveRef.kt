/*
 * Immutable value pairing an executive id with a role string.
 */
package app.host.executive

data class CanonicalExecutiveRef(val id: String, val role: String)
